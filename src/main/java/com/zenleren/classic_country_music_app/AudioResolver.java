/*
 * Turns tracks into local files. resolve answers at once with a cached file that still exists on
 * disk; otherwise it asks the bound service to download the URL and keeps the listener in pending
 * until a broadcast reports the outcome. Requests made before binding finishes wait in waiting and
 * are replayed after the screen's cache file is made current. Each listener is answered at most
 * once and then dropped.
 */
package com.zenleren.classic_country_music_app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves tracks to local audio files through {@link AudioCacheService}, whose cache file it makes
 * current once bound: a cached track at once, any other after its download.
 */
public class AudioResolver implements ServiceConnection {
    public interface AudioListener {
        void onResolved(ResolvedAudio audio);

        /**
         * code -1: the download could not start; -3: the download failed.
         */
        void onError(String id, int code);
    }

    private final Context context;
    private final String cacheFilename;
    /**
     * Null until the service is bound and again after it disconnects; resolve checks it to decide
     * whether to queue.
     */
    private AudioCacheApi cache;
    // Requests made before the service was connected
    private final List<Runnable> waiting = new ArrayList<Runnable>();
    // Listeners of the downloads under way, by URL
    private final Map<String, AudioListener> pending = new HashMap<String, AudioListener>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE matters only as a failure of a pending URL; statuses other than ERROR
            // are ignored.
            if ("com.zenleren.classic_country_music_app.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                String url = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILE");
                // Removing before calling means a later broadcast for the same URL finds nothing,
                // so each listener is answered at most once.
                if (CacheItem.Status.ERROR.name().equals(intent.getStringExtra("com.zenleren.classic_country_music_app.extra.STATUS"))
                        && pending.containsKey(url))
                    pending.remove(url).onError(url, -3);
            }
            else {
                // DOWNLOADED and ALREADY_IN_CACHE carry the source URL in FROM_URI and the local
                // file in TO_PATH; broadcasts for URLs that no one here asked for are ignored.
                String url = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
                if (pending.containsKey(url))
                    pending.remove(url).onResolved(new ResolvedAudio(url,
                            intent.getStringExtra("com.zenleren.classic_country_music_app.extra.TO_PATH")));
            }
        }
    };

    public AudioResolver(Context context, String cacheFilename) {
        this.context = context;
        this.cacheFilename = cacheFilename;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before binding, so the receiver is in place before any answer to a request
        // can arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection stays until
        // release.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        cache = ((LocalBinder<AudioCacheApi>) binder).getService();
        // The file is made current before the queued requests run, so they resolve against this
        // screen's cache.
        cache.setCurrentFile(cacheFilename);
        for (Runnable request : waiting)
            request.run();
        // Each replayed request now sees a bound cache and does not queue itself again.
        waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later resolve calls queue again until the service reconnects.
        cache = null;
    }

    public void resolve(final AudioItem item, final AudioListener listener) {
        String url = item.path;
        // This is null while unbound, since getCachedPath needs the cache.
        String path = getCachedPath(item);
        if (cache == null) {
            // Runs resolve again in full once bound, so the cached-path check happens then.
            waiting.add(() -> resolve(item, listener));
        }
        else if (path != null) {
            listener.onResolved(new ResolvedAudio(url, path));
        }
        else {
            // Stored before the request so an answer broadcast can find it; a second request for
            // the same URL before the first answer replaces the earlier listener.
            pending.put(url, listener);
            if (!cache.requestDownload(url, false, false, null)) {
                pending.remove(url);
                // -1 means the service refused to start the download.
                listener.onError(url, -1);
            }
        }
    }

    /**
     * The path of the track's cached audio file, or null when it has none.
     */
    public String getCachedPath(AudioItem item) {
        String path = (cache != null && cache.isCached(item.path)) ? cache.getFilePath(item.path) : null;
        // A file the cache still lists but that is gone from disk counts as not cached, so resolve
        // downloads it again.
        return (path != null && new File(path).exists()) ? path : null;
    }

    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Once the receiver is unregistered, listeners still in pending get no answer.
        context.unbindService(this);
    }
}
