/*
 * Keeps one in-memory audio cache map as the current cache and manages downloading, loading,
 * merging, saving and deleting its files by starting the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services with intents. Their results come back as local
 * broadcasts to four inner receivers, which update the shared state and re-broadcast AudioCache
 * events to clients. The static registry of live caches lets those services find a map by its
 * cache filename. The loadingFilename and savingFilename fields keep one load and one save per
 * filename in flight, pendingUrls and activeDownloads decide when the foreground download
 * notification is dropped, and lastChangeTime against lastSaveTime decides whether a save is
 * needed. onCreate must run before any other method, because it sets localBroadcastManager and
 * registers the receivers.
 */
package com.zenleren.classic_country_music_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  <p>Service that downloads audio files and keeps track of them in an
 *  {@link AudioCacheMap}.</p>
 *  <p>Several cache maps can be registered, but only one of them is active at a time.</p>
 *  <p>State changes are reported to clients as local broadcasts.</p>
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles the outcome of a save started by startSaving. A result is acted on only when its
     * filename equals savingFilename, so results for any other filename are ignored. All three
     * outcomes clear savingFilename and then start a load that was left in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            // A successful save records lastSaveTime, so hasChangedSinceSave turns false until the
            // next change; for example, with lastChangeTime 1000 and the save finishing at 1500,
            // 1000 > 1500 is false and saveIfChanged does nothing.
            if ("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename;

                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
                if (filename != null &&
                    filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // startSaving refuses a filename equal to savingFilename, so clearing it here
                    // is what lets the same file be saved again later.
                    savingFilename = "";
                    if (queuedFilename != null &&
                        queuedFilename.length() > 0) {
                        // startLoader itself clears queuedFilename when it matches, and the
                        // explicit reset after it also covers the case where startLoader skipped
                        // the file because it is already loading.
                        AudioCacheService.this.startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename;

                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
                if (filename != null &&
                    filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChangedSinceSave stays
                    // true and the next saveIfChanged starts the save again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null &&
                        queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename;
                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
                if (filename != null &&
                    filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, and clients get an ERROR
                    // broadcast whose FILE extra is empty.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null &&
                        queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader results of two kinds. With MERGE_AND_DELETE set, the result comes from
     * loadIfNotMissing: another cache file is folded into the current cache, and that file is then
     * deleted. Without it, the result comes from startLoader, and the loaded file becomes the
     * current cache. A normal result is applied only when it names the current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename;

                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    //  Merge the loaded cache into the current one and delete its file
                    if (intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded;

                        loaded = false;
                        // The equality check stops the current file from being merged into itself
                        // and then deleted.
                        if (filename.length() > 0 &&
                            !filename.equals(currentFilename)) {

                            AudioCacheMap cache;
                            // Only a map that is registered under this filename can be merged.
                            // When none is found, loaded stays false and clients get no LOADED
                            // broadcast.
                            cache = findCache(filename);

                            if (cache != null) {
                                File partialFile;
                                String doomedPath;

                                // The listeners are attached before the map becomes current, so
                                // its deletions and status changes reach this service's broadcasts
                                // and bump lastChangeTime.
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = statusListener;

                                // Merge the current cache into the loaded one and make it current
                                if (cache != currentCache &&
                                    currentCache != null)
                                    cache.merge(currentCache);
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);

                                // Delete the merged cache file
                                partialFile = getFileStreamPath(filename);
                                doomedPath = partialFile.getAbsolutePath();
                                if (partialFile.exists())
                                {
                                    // The delete result is ignored here. The notfound mark that
                                    // follows stops any later attempt to merge this file, whether
                                    // or not the delete succeeds.
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onComplete(boolean isDeleted) {
                                            //Do nothing
                                        }
                                    }).execute(doomedPath);
                                }

                                // Don't try to merge this file again
                                markNotFound(AudioCacheService.this, filename);
                                // Unregister the merged cache
                                if (caches != null) {
                                    // Only the registry entry under the merged file's name goes
                                    // away; the same map object stays registered under
                                    // currentFilename as currentCache.
                                    caches.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Bumping lastChangeTime makes the next saveIfChanged write the merged
                            // contents to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    //  Normal response is meant for the current file only
                    else if (filename.equals(currentFilename)) {
                        // If the registry holds a different map under this filename than
                        // currentCache, switchCache merges the current items into it and makes it
                        // current. If the registry still holds currentCache itself, only the
                        // listeners are reattached and no merge happens.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // loadingFilename is cleared last, so a later startLoader call for the
                        // same file is accepted again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename;

                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
                // Only the load this service started last, as recorded in loadingFilename, is
                // reported as cancelled to clients.
                if (filename != null &&
                    filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename;

                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");

                // A missing merge file is recorded and not reported. loadingFilename is untouched
                // because merge loads never set it.
                if (intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.MERGE_AND_DELETE", false)) {
                    //Mark that we've checked and didn't find it
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    //  Normal response is meant for the current file only
                    if (filename != null &&
                        filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename;

                filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");

                // Merge loads that fail are neither reported nor marked not found, so a later
                // loadIfNotMissing call for the same file starts another merge load.
                if (intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.MERGE_AND_DELETE", false)) {
                    //Merge failures are ignored
                }
                else {
                    //  Normal response is meant for the current file only
                    if (filename != null &&
                        filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from the updater, which records downloads that belong to a cache other than
     * the current one. For a key tracked in pendingUrls, each outcome removes the key and counts
     * down activeDownloads, just as the FileDownloader receiver does. Only SAVED is re-broadcast
     * to clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key;

                key = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath;

                    toPath = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.PATH");

                    // Autoplay
                    if (intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent;

                        autoplayIntent = intent.getParcelableExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Post-download tracking
                    if (isPendingDownload(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        broadcastDownloaded(key, toPath);

                        // For example, two started downloads give activeDownloads 2. The first
                        // result brings it to 1 and nothing more happens; the second brings it to
                        // 0, which saves the cache if it changed and removes the foreground
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Clamping at zero keeps an extra result from leaving a negative
                            // count. A negative count would make the next
                            // showForegroundNotification start from below one.
                            activeDownloads = 0;

                            saveIfChanged();

                            //  Allow service to be killed when no downloads are running
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, toPath);
                }
            } else if ("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key;

                // Updater cancellations only release download tracking; clients hear nothing.
                key = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        // No broadcast for updater cancellations

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            //  Allow service to be killed when no downloads are running
                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key;

                // Updater errors are handled like cancellations: tracking is released and no
                // broadcast goes out.
                key = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        // No broadcast for updater errors

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            //  Allow service to be killed when no downloads are running
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles every FileDownloader broadcast. isForeground is true when the download was tagged
     * with the filename that is current now, since requestDownload and cancelDownload put
     * currentFilename into AUDIO_CACHE_FILENAME. Results that are not foreground still update the
     * current map when it has an item for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String intentFilename;
            boolean isForeground;

            action = intent.getAction();

            // Was the message sent from the cache we're currently using?
            intentFilename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.AUDIO_CACHE_FILENAME");
            isForeground = (intentFilename != null) &&
                           intentFilename.equals(currentFilename);

            // DOWNLOADING
            if ("com.zenleren.classic_country_music_app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri;

                // Save state (if we have the cache in memory)
                fromUri = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
                // The current map is updated only when the download belongs to the current file or
                // the map already knows the URL.
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    (isForeground ||
                     currentCache.hasItem(fromUri))) {
                    String toPath;

                    toPath = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.TO_PATH");

                    currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URL is added to pendingUrls again even if requestDownload already added
                    // it; adding to the set is then a no-op.
                    addPendingUrl(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            // DOWNLOADED
            if ("com.zenleren.classic_country_music_app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0)
                {
                    // Save state only if we have the cache in memory
                    if (isForeground ||
                        currentCache.hasItem(fromUri))
                    {
                        String toPath;
                        boolean wasPending;

                        // The TO_PATH extra is the destination path that requestDownload took from
                        // the cache map.
                        toPath = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.TO_PATH");

                        // setDownloaded is called before the status changes to DOWNLOADED, so any
                        // listener that runs on the status change already sees the flag set.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay
                        if (intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent;

                            autoplayIntent = intent.getParcelableExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // This must be computed before fromUri is removed from pendingUrls,
                        // because afterwards isPendingDownload would always return false and the
                        // counter would never be decremented.
                        if (isForeground ||
                            isPendingDownload(fromUri))
                            wasPending = true;
                        else
                            wasPending = false;

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Release the notification if all downloads are done
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                //  Allow service to be killed when no downloads are running
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache are handed to the cache updater
                    if (!isForeground) {
                        String toPath;
                        toPath = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            Intent updater;
                            // The intent is built from an action, null data, the application
                            // context and the explicit AudioCacheUpdater class.
                            updater = new Intent("com.zenleren.classic_country_music_app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Forward relevant information to the updater
                            if (intent != null)
                                updater.putExtras(intent.getExtras());

                            // The updater needs these to find the cache and the item to update
                            updater.putExtra("com.zenleren.classic_country_music_app.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updater.putExtra("com.zenleren.classic_country_music_app.extra.KEY", fromUri);
                            updater.putExtra("com.zenleren.classic_country_music_app.extra.PATH", toPath);

                            // ContextCompat calls startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }

            // PROGRESS
            if ("com.zenleren.classic_country_music_app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    (isForeground ||
                     currentCache.hasItem(fromUri))) {
                    long total;
                    long progress;
                    String filename;

                    // Both byte counts default to 0 when the extra is missing.
                    progress = intent.getLongExtra("com.zenleren.classic_country_music_app.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.zenleren.classic_country_music_app.extra.TOTAL_BYTES", 0);

                    // Show only the last path segment
                    filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/a/b/song.mp3" has its
                    // last '/' at index 4, i++ gives 5, and the result is "song.mp3". A backslash
                    // is searched for only when the path has no forward slash, and a name with
                    // neither separator is shown whole.
                    filename = (filename != null) ? filename : "";
                    int i;
                    i = filename.lastIndexOf('/');
                    if (i < 0)
                        i = filename.lastIndexOf('\\');
                    if (i >= 0) {
                        i++;
                        filename = filename.substring(i);
                    }

                    // Update the download notification
                    Notification notification;
                    // The shared builder keeps the title, icon and flags, and only the text and
                    // progress change on each update.
                    notification = getDownloadNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Notifying with the same id that startForeground used replaces the foreground
                    // notification in place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED
            if ("com.zenleren.classic_country_music_app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri;

                fromUri = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    (isForeground ||
                     currentCache.hasItem(fromUri))) {
                    // The status is set for any URL the current map holds, but the counter is
                    // decremented only for downloads of the current file or ones in pendingUrls.
                    currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isForeground ||
                        isPendingDownload(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            //  Allow service to be killed when no downloads are running
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR
            if ("com.zenleren.classic_country_music_app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri;

                fromUri = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isForeground ||
                                currentCache.hasItem(fromUri)))
                {
                    String message;
                    currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    // A non-empty downloader message goes out through broadcastError(String),
                    // which sends it in the FILE extra; otherwise FILE is empty.
                    message = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastError(message);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (isForeground ||
                        isPendingDownload(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            //  Allow service to be killed when no downloads are running
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receives callbacks from FileDownloader in order to manage
    // downloads and state changes, and rebroadcasts as
    // local broadcasts used by AudioCache clients.
    private FileDownloaderReceiver downloaderReceiver;
    // Receives results from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    // Receives results from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;
    // Receives results from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created lazily by getDownloadNotificationBuilder and reused for every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used to post progress updates under the foreground notification id.
     */
    private NotificationManager notificationManager;

    //  Reports file deletions of the current cache
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        // Turns a map deletion report into a DELETED broadcast or into an ERROR broadcast that
        // carries a localized message naming the path.
        @Override
        public void onFileDeleted(final String key, final String filePath, boolean isDeleted) {
            if (isDeleted)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Replaced by switchCache, the merge branch of the loader receiver and onCreate, and set to
     * null in onDestroy.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
    // Optional listener, notified after the local handling of a status change
    private AudioCacheApi.StatusListener externalListener;
    // Local callback to be called by cache itself from within
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // Each status change reported by the map bumps lastChangeTime, which is how saveIfChanged
        // detects unsaved work. Clients are then notified before externalListener.
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            // Send remaining local status updates out
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    //  The filename of the cache (on disk) currently in this instance of the app.
    private String currentFilename = "", loadingFilename, savingFilename, queuedFilename = "";

    //  Times of the last change and of the last save of the current cache.
    private long lastChangeTime, lastSaveTime;

    // Downloads currently running and thus causing foreground service state and
    // notifications
    private Set<String> pendingUrls;
    /**
     * Increments once per started download in showForegroundNotification and decrements once per
     * finished, cancelled or failed tracked download; reaching zero triggers a save and
     * stopForeground.
     */
    private int activeDownloads;

    // Statics **************************************************************************************

    //region CURRENTLY LIVE CACHES
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty key does nothing, and a null cache removes the entry. The registry is
     * static, so it outlives a single service instance within the process. The null checks also
     * keep nulls out of ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                }
                else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap findCache(String key) {
        AudioCacheMap cache;
        cache = null;

        if (key != null && key.length() > 0) {
            if (caches != null)
                cache = caches.get(key);
        }
        return cache;
    }
    //endregion

    private static void markNotFound(Context context, String filename) {
        // Flags are kept in a private preferences file named after this class, under keys such as
        // "notfound_library.dat". apply writes them asynchronously, and a null or empty filename
        // is ignored.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (filename != null && filename.length() > 0) {
            prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024;}

    // Operations **********************************************************************************+

    // Local broadcasts to clients

    final void broadcastDeleted(String url, String filePath) {
        // Every client broadcast is sent through LocalBroadcastManager, so it stays within this
        // process, and each carries CATEGORY_DEFAULT.
        Intent intent;
        intent = new Intent();
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zenleren.classic_country_music_app.extra.FROM_URI", url);
        intent.putExtra("com.zenleren.classic_country_music_app.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels as its enum constant name, which receivers can turn back into a
        // CacheItem.Status with valueOf. The item key is sent in the FILE extra.
        intent.putExtra("com.zenleren.classic_country_music_app.extra.STATUS", status.name());
        intent.putExtra("com.zenleren.classic_country_music_app.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String lastPath) {
        Intent intent;

        intent = new Intent();
        // Sent when a requested URL already has its file on disk, so clients get the path without
        // a download.
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include requested URL
        intent.putExtra("com.zenleren.classic_country_music_app.extra.FROM_URI", fromUri);

        // Include the whole path as we have it, without user presentation processing.
        intent.putExtra("com.zenleren.classic_country_music_app.extra.TO_PATH", lastPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();
        // Relays the downloader's DOWNLOADING phase for a URL to clients.
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include requested URL that this download phase was for
        intent.putExtra("com.zenleren.classic_country_music_app.extra.FROM_URI", fromUri);

        // Include the whole path as we have it, without user presentation processing.
        intent.putExtra("com.zenleren.classic_country_music_app.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String lastPath) {
        Intent intent;

        intent = new Intent();
        // Sent both for current-cache downloads and for updater results, with the same two extras.
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include requested URL that this download phase was for
        intent.putExtra("com.zenleren.classic_country_music_app.extra.FROM_URI", fromUri);

        // Include the whole path as we have it, without user presentation processing.
        intent.putExtra("com.zenleren.classic_country_music_app.extra.TO_PATH", lastPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent;

        intent = new Intent();
        // Used for cancelled saves and loads, and carries the cache filename.
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        // Sends ERROR with an empty FILE extra.
        broadcastError("");
    }
    /**
     * The given text goes into the FILE extra, not ERROR_MESSAGE, so clients receive downloader
     * messages under FILE.
     */
    private void broadcastError(String code) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zenleren.classic_country_music_app.extra.FILE", code);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Same action as broadcastError, but the message and the item key travel in separate extras.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zenleren.classic_country_music_app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenleren.classic_country_music_app.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zenleren.classic_country_music_app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Internal helpers

    //  Return true if the current cache has changed since it was last saved.
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so nothing counts as changed until a status change, load or merge
        // sets lastChangeTime.
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Saves under currentFilename; startSaving ignores the call while that name is still empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, currentCache);
        }
    }


    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate for the notification to
            // show on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each started download calls this once, pairing with exactly one decrement when that download
     * is tracked until it ends.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Bump download count
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Tracks a download url as pending.
     *
     * @param key The download url
     */
    private void addPendingUrl(String key) {
        // The set is created on first use because the result handlers set it back to null once it
        // empties.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();

        pendingUrls.add(key);
    }
    /**
     * Returns false for a null key or when nothing is tracked.
     */
    final boolean isPendingDownload(String key)
    {
        //  Download has been started and has not finished yet.
        return (pendingUrls != null) &&
                (key != null) &&
                (pendingUrls.contains(key));
    }

    final void startLoader(String filename)
    {
        // A second request for the file that is already loading is ignored, so one loader run is
        // active per filename.
        if (filename != null &&
            filename.length() > 0 &&
            !filename.equals(loadingFilename))
        {
            Intent loader;

            loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);

            // loadingFilename is set before the service starts, so the loader's CANCELLED,
            // FILE_NOT_FOUND and ERROR results can be matched against it.
            loadingFilename = filename;

            startService(loader);

            // Clear the queued load if it is this one
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * When no cache is registered under filename, a new one is registered, holding the current
     * items when shouldPullItems is true, and the loader is started. The loader's LOADED result
     * then calls this method again with shouldPullItems true.
     * When a cache is registered, it gets this service's listeners and becomes current.
     */
    private void switchCache(String filename, boolean shouldPullItems)
    {
        // For example, switching to "b" with nothing registered under it builds a fresh map,
        // merges the old current items into it when shouldPullItems is true, registers it under
        // "b" and starts loading "b"; the LOADED result for "b" comes back through switchCache.
        AudioCacheMap cache;

        cache = findCache(filename);

        if (cache == null)
            {
            AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            if (shouldPullItems && gathered != null)
                currentCache.merge(gathered);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);

            startLoader(filename);
        }
        else
        {
            // The listeners are reattached because a map taken from the registry may still carry
            // none or another instance's.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusListener;

            // If the chosen cache is a different object
            // and we are expecting to pull items...
            if (shouldPullItems &&
                currentCache != null &&
                cache != currentCache)
            {
                //  ...then merge the current items into the loaded cache
                cache.merge(currentCache);
            }

            currentCache = cache;
        }
        // currentFilename is updated in both branches, so later downloads are tagged with the new
        // file and results for the old file are no longer foreground.
        currentFilename = filename;
    }
    private void startSaving(String filename, AudioCacheMap cache)
    {
        // Nothing happens for an empty filename or a null cache.
        if (filename != null &&
            filename.length() > 0 &&
            cache != null)
            {
            Intent saver;

            // Only if this file is not already being saved
            if (!filename.equals(savingFilename)) {
                // Register the cache so the saver can find it
                registerCache(filename, cache);

                saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                saver.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);

                // Setting savingFilename before starting the saver stops a second save of the same
                // file until the saver reports back.
                savingFilename = filename;

                //  Start the saving foreground service up
                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }
    private void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    }


    // *********************************************************************************************

    public final void setItemState(String url, CacheItem.Status status)
    {
        // Each setter below does nothing while currentCache is null, for example after onDestroy.
        if (currentCache != null)
            currentCache.setItemStatus(url, status);
    }
    public final void setItemStateAt(String url, int oldSize, CacheItem.Status status)
    {
        // Forwards the previous size together with the status to the map.
        if (currentCache != null)
            currentCache.setItemStatusAt(url, oldSize, status);
    }
    public final void setItemInt(String url, int value)
    {
        if (currentCache != null)
            currentCache.setItemInt(url, value);
    }
    public final void setItemFlag(String url, boolean b)
    {
        // Sets only the map's downloaded flag for the URL.
        if (currentCache != null)
            currentCache.setDownloaded(url, b);
    }

    //  Loads and merges the given cache file unless it was already found missing
    public final void loadIfNotMissing(String filename)
    {
        // Merge loads carry MERGE_AND_DELETE, so the loader receiver merges the result into the
        // current cache and deletes the file instead of switching to it.
        if (filename.length() > 0)
        {
            Intent loader;
            boolean notfound;

            notfound = false;

            //  Check the prefs to see if the file was found missing before
            if (filename.length() > 0) {
                SharedPreferences prefs;

                prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {

                    // A file flagged earlier by markNotFound, either because it was missing or
                    // because it was already merged, is never loaded again.
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // The current file is skipped, because merging it would copy the cache into itself and
            // then delete its own file.
            if (!notfound &&
                !filename.equals(currentFilename))
            {
                loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);
                loader.putExtra("com.zenleren.classic_country_music_app.extra.MERGE_AND_DELETE", true);


                startService(loader);
            }
        }
    }


    /**
     * There are three cases. The same file does nothing. With no current file yet, switchCache
     * pulls the items gathered so far into the new file. Otherwise the old cache is saved under
     * its own name first, then switched away from without carrying its items over.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null ||
                    currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Save the current cache before switching away from it
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }
    public final String getItemFileName(String key)
    {
        return (currentCache != null) ? currentCache.getFileName(key) : "";
    }
    public final String getFilePath(String key)
    {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }
    public final boolean isCached(String key)
    {
        return (currentCache != null) && currentCache.isCached(key);
    }
    public final boolean hasCacheEntry(String key)
    {
        return (currentCache != null) && currentCache.hasItem(key);
    }

    public final CacheItem getCacheItem(String key)
    {
        return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns true once the item is cached and storage is writable, before the asynchronous delete
     * finishes; clients learn the outcome from the DELETED or ERROR broadcast. When the stored
     * path is empty, it returns true without changing the item.
     */
    public final boolean deleteCachedFile(final String filename)
    {
        if (currentCache != null &&
            filename != null &&
            filename.length() > 0 &&
            StorageUtils.isWritable() &&
            currentCache.isCached(filename)) {
            final String path;

            path = currentCache.getFilePath(filename);
            if (path != null &&
                path.length() > 0) {

                if (new File(path).exists()) {
                    final DeleteFileTask trash;

                    //  Delete the file, then update the cache.
                    trash = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onComplete(boolean isSucceeded) {
                            // On success the item goes back to not downloaded with status READY,
                            // so a later requestDownload downloads it again.
                            if (isSucceeded) {
                                currentCache.setDownloaded(filename, false);
                                currentCache.setItemStatus(filename, CacheItem.Status.READY);

                                broadcastDeleted(filename, path);
                            }
                            else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    trash.execute(path);
                }
                else {
                    // Update the cache even if the file is already gone.
                    currentCache.setDownloaded(filename, false);
                    currentCache.setItemStatus(filename, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }
    public final String getCacheDirectory()
    {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }
    public final boolean download(String url)
    {
        // Plain download with no overwrite, no autoplay and no intent to send when the file is
        // found.
        return requestDownload(url, false, false, null);
    }
    /**
     * Returns true when the URL is already pending, already on disk, or its download was started.
     * It returns false for a missing URL or cache, or for storage that is not writable. The
     * foreground notification is shown only when a download is started.
     */
    public final boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent whenFoundIntent)
    {
        boolean started;

        started = false;

        // Don't resend the same one over and over.
        if (isPendingDownload(url)) {
            // A URL already in pendingUrls counts as started, so no second downloader or
            // notification is started.
            started = true;
        }
        else {

            if (currentCache != null &&
                    url != null &&
                    url.length() > 0) {

                //  Use the existing file unless asked to overwrite it
                if (!overwrite && currentCache.isCached(url)) {
                    String unchangedFilePath;
                    File file;

                    unchangedFilePath = currentCache.getFilePath(url);
                    file = new File(unchangedFilePath);
                    // If the map says cached but the file is missing, the code falls through and
                    // downloads it again.
                    if (file.exists()) {
                        currentCache.setItemStatus(url, CacheItem.Status.READY);

                        broadcastAlreadyInCache(url, unchangedFilePath);

                        // We're satisfied because it's here.
                        return true;
                    }
                }

                if (StorageUtils.isWritable()) {

                    // The notification is shown, and activeDownloads is incremented, before the
                    // downloader starts, so the service is foreground while the download runs.
                    showForegroundNotification(getDownloadNotificationBuilder().setContentText("")
                            .build());

                    currentCache.setItemStatus(url, CacheItem.Status.QUEUED);

                    String newFileName;
                    File newDir;

                    // Ensure cache directory present even if this is a first download
                    newDir = new File(currentCache.getDirectory());
                    // mkdirs returns false when the directory already exists, which is why its
                    // result is not checked.
                    newDir.mkdirs();

                    // A new file name is created and stored for the URL before getFilePath is
                    // read, so TO_PATH points to the new file.
                    newFileName = currentCache.createFileName(url);

                    currentCache.setFileName(url, newFileName);

                    Intent downloader;
                    ArrayList<String> unacceptableMimeTypes;

                    // HTML responses are rejected
                    unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");

                    downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.FROM_URI", url);
                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.TO_PATH", currentCache.getFilePath(url));
                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY", autoplay);
                    // Include our cache filename so the result can be matched to its cache
                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.TIMESTAMP", System.currentTimeMillis());
                    if (whenFoundIntent != null)
                        downloader.putExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY_INTENT", whenFoundIntent);

                    downloader.putExtra("com.zenleren.classic_country_music_app.extra.OVERWRITE", false);

                    downloader.putStringArrayListExtra("com.zenleren.classic_country_music_app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(downloader);

                    // The URL is tracked right away, so a repeat request arriving before the
                    // DOWNLOADING broadcast returns true without starting again.
                    addPendingUrl(url);

                    started = true;
                }
            }
        }
        return started;
    }
    // Cancels a queued or running download
    public final void cancelDownload(String url)
    {
        if (currentCache != null &&
            url != null &&
            url.length() > 0) {

            CacheItem.Status status;

            status = currentCache.getStatus(url);

            // Only items in the QUEUED or DOWNLOADING status are cancelled; other statuses do
            // nothing. The result arrives as the downloader's CANCELLED broadcast.
            if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
                Intent intent;

                intent = new Intent("com.zenleren.classic_country_music_app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.zenleren.classic_country_music_app.extra.FROM_URI", url);
                intent.putExtra("com.zenleren.classic_country_music_app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenleren.classic_country_music_app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

	// Local broadcaster manager itself
	LocalBroadcastManager localBroadcastManager;


    //Service class overrides

    // Clients bind to get our ability
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that holds this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationChannel channel;

		// This must be set before the receivers are registered below and before any broadcast
		// method runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance posts without sound, and secret visibility hides the notification on
            // the lock screen.
            channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map left as null or AudioCacheMap.EMPTY is replaced, and the status listener is
        // attached in every case.
        if (currentCache == null ||
            currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter();
            filter.addAction("com.zenleren.classic_country_music_app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenleren.classic_country_music_app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenleren.classic_country_music_app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenleren.classic_country_music_app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenleren.classic_country_music_app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter();
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight marker is reset because this instance has no save started yet.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter();
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The in-flight marker is reset because this instance has no load started yet.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter();
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts after saverReceiver is unregistered, so this instance does not receive
        // its result.
        saveIfChanged();

        // Detach our listeners from the cache
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, the public accessors return their defaults, because they check currentCache
        // for null.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        action = intent.getAction();

        if (action.equals("com.zenleren.classic_country_music_app.AudioCache.action.START")) {

        }
        else if (action.equals("com.zenleren.classic_country_music_app.AudioCache.action.SAVE_CACHE")) {
            String filenameFromExtra;
            String filenameToSave;


            filenameFromExtra = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");

            // Fall back to the current cache file
            filenameToSave = ((filenameFromExtra != null) && (filenameFromExtra.length() != 0)) ?
                             filenameFromExtra :
                             (currentFilename != null) && (currentFilename.length() > 0) ? currentFilename : "";

            // If asked and no change since last save
            if (intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.ONLY_IF_CHANGED", false) &&
                !hasChangedSinceSave())
                return START_NOT_STICKY;

            saveCache(filenameToSave);
        }
        else if (action.equals("com.zenleren.classic_country_music_app.AudioCache.action.LOAD_CACHE")) {
            String filenameFromExtra;
            String filenameToLoad;

            filenameFromExtra = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
            filenameToLoad = ((filenameFromExtra != null) && (filenameFromExtra.length() != 0)) ?
                             filenameFromExtra :
                             (currentFilename != null) && (currentFilename.length() > 0) ? currentFilename : "";

            // The same fallback applies, and startLoader ignores an empty name or a file that is
            // already loading.
            startLoader(filenameToLoad);
        }
        else if (action.equals("com.zenleren.classic_country_music_app.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.zenleren.classic_country_music_app.AudioCache.action.DOWNLOAD")) {
            String url;
            boolean overwrite, autoplay;
            PendingIntent autoplayIntent;

            url = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra("com.zenleren.classic_country_music_app.extra.AUTOPLAY_INTENT");

            // Runs the same checks and tracking as a bound-client call to requestDownload.
            requestDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.zenleren.classic_country_music_app.AudioCache.action.DELETE")) {
            String url;

            url = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FROM_URI");

            // Takes the item's URL key from FROM_URI.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
