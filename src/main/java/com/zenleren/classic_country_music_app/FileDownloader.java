/*
 * Each start request runs download on a pooled worker. A CANCEL request marks its URL in cancelled
 * and disconnects the open connection held in connections; both are keyed by FROM_URI. The worker
 * checks cancelled between buffer reads and again after the copy or an IOException, so a cancel
 * ends as CANCELLED whether it stops the loop or breaks the socket. Every outcome except
 * DOWNLOADED deletes whatever is at TO_PATH. Each broadcast copies the request's extras so
 * receivers can match it to their request.
 */
package com.zenleren.classic_country_music_app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH on a worker thread and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String EXTRA_PREFIX = "com.zenleren.classic_country_music_app.extra.";

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<String, HttpURLConnection>();
    /**
     * A concurrent set is used because onStartCommand writes it on the main thread while workers
     * read it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if ("com.zenleren.classic_country_music_app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(url);
            HttpURLConnection connection = connections.get(url);
            if (connection != null)
                connection.disconnect();
        }
        else {
            // A new request clears an earlier cancel for the same URL; otherwise it would stop
            // before writing anything and end as CANCELLED.
            cancelled.remove(url);
            executor.execute(() -> download(intent));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String url = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        Intent result = new Intent();
        String outcome = "DOWNLOADED";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection is registered before the request is sent, so a CANCEL that arrives
            // now can disconnect it.
            connections.put(url, connection);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            // getResponseCode sends the request. Any 4xx or 5xx status becomes an IOException, for
            // example "HTTP 404 Not Found", and that message reaches ERROR_MESSAGE.
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // Only the media type is kept: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing
            // header gives the string "null" through String.valueOf.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type + " from " + url);

            // This is -1 when the server sends no length, and that -1 is then broadcast as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            send("DOWNLOADING", request, new Intent());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                // read returns -1 at the end of the stream, which ends the loop. A cancel between
                // reads also ends it and drops the chunk just read.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(url); ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    send("PROGRESS", request, new Intent()
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            if (cancelled.contains(url))
                outcome = "CANCELLED";
        }
        catch (IOException e) {
            // A disconnect from CANCEL surfaces here as an IOException, so the cancelled set
            // decides between the two outcomes.
            outcome = cancelled.contains(url) ? "CANCELLED" : "ERROR";
            result.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        finally {
            connections.remove(url);
        }
        if (!"DOWNLOADED".equals(outcome))
            file.delete();
        send(outcome, request, result);
    }

    private void send(String broadcast, Intent request, Intent intent) {
        intent.setAction("com.zenleren.classic_country_music_app.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
