/*
 * Exercises AudioCacheService through intents, its LocalBinder API and its local broadcasts,
 * downloading from a local TrackServer. setUp builds an AndroidHost, takes the service instance
 * the host bound, and records the cache's broadcasts into a list. received() searches that list,
 * and await() steps the host until a match shows up. Tests check results on three sides: the
 * broadcasts, the service's item state and the files on storage. The server is stopped after each
 * test.
 */
package com.zenleren.classic_country_music_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven as Android drives it: intents, and clients bound through LocalBinder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names.
     */
    private static final String P = "com.zenleren.classic_country_music_app.";

    private AndroidHost host;
    private AudioCacheService cache;
    private AudioCacheApi api;
    private TrackServer server;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        host = new AndroidHost();
        // This is the same instance the host registered for binding, so bound clients and these
        // tests see one state.
        cache = host.service(AudioCacheService.class);
        api = ((LocalBinder<AudioCacheApi>) cache.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        server = new TrackServer();
        // Recording starts before any request, so even a test's first broadcasts are kept.
        broadcasts = host.record(P + "AudioCache.broadcast.", "DELETED", "STATUS_CHANGE", "ALREADY_IN_CACHE",
                "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR", "LOADED", "SAVED");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first recorded broadcast of that name whose extra equals value. A null extra
     * matches any broadcast of the name, and value must be non-null whenever extra is not. It
     * iterates over a copy of the list.
     */
    private Intent received(String name, String extra, String value) {
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra))))
                return intent;
        }
        return null;
    }

    private Intent await(String name, String extra, String value) {
        // Searched again after the wait, because runUntil returns nothing.
        host.runUntil(() -> received(name, extra, value) != null);
        return received(name, extra, value);
    }

    /** Downloads the track through the binder and returns its cached path. */
    private String download(String url) {
        // requestDownload returns false when no download can start, as the unmounted-storage test
        // shows.
        assertTrue(api.requestDownload(url, false, false, null));
        return await("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
    }

    private Intent cacheIntent(String action) {
        // Explicit intent carrying the action and the service's component, so AndroidHost.deliver
        // can find the class.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void downloadIntentFetchesTheTrackAndSendsTheAutoplayIntent() throws Exception {
        String url = server.url("one.mp3");
        List<Intent> autoplayed = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("autoplay"), Context.RECEIVER_EXPORTED);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        cache.setCurrentFile("one.cache");

        // Delivered by hand as onStartCommand. The autoplay PendingIntent is a broadcast on the
        // app context, not through LocalBroadcastManager, so it gets its own receiver above.
        host.deliver(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        String path = await("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
        // The autoplay broadcast can come after DOWNLOADED, so it is waited for separately.
        host.runUntil(() -> !autoplayed.isEmpty());

        assertArrayEquals(TrackServer.audio("one.mp3"), Files.readAllBytes(new File(path).toPath()));
        // The cached path is the cache directory joined with the item's file name.
        assertEquals(new File(cache.getCacheDirectory(), cache.getItemFileName(url)).getPath(), path);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        // Only the presence of each status broadcast is checked, not their order.
        for (String status : new String[] {"QUEUED", "DOWNLOADING", "DOWNLOADED"})
            assertTrue(status, received("STATUS_CHANGE", "STATUS", status) != null);
    }

    @Test
    public void aCachedTrackIsNotFetchedAgain() {
        String url = server.url("two.mp3");
        String path = download(url);
        // Drains what the first download left pending, so the peek below sees only what the second
        // request starts.
        host.step();

        assertTrue(api.requestDownload(url, false, false, null));
        // The cached track needs no service start; the answer comes as an ALREADY_IN_CACHE
        // broadcast carrying the same path.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        String url = server.url("slow.mp3");
        assertTrue(api.requestDownload(url, false, false, null));
        // The foreground notification is already set when requestDownload returns.
        assertEquals("Downloading", shadowOf(shadowOf(cache).getLastForegroundNotification()).getContentTitle());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // slow.mp3 does not finish until the server is released, so the download stays running.
        // The notification whose text is the item's file name shows that it has started.
        host.runUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText()
                        .equals(cache.getItemFileName(url)));
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url).status);

        cache.cancelDownload(url);
        host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        // No partial file remains after cancelling.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void htmlAnswersAndHttpErrorsAreRefused() {
        for (String name : new String[] {"page.html", "missing.mp3x"}) {
            String url = server.url(name);
            assertTrue(api.requestDownload(url, false, false, null));
            // Each URL is awaited before the next is requested, so the first ERROR broadcast
            // belongs to page.html.
            host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.ERROR);
            assertFalse(cache.isCached(url));
        }
        // The FILE extra carries the error text: the refused text/html type here, and the HTTP
        // status line for the missing file.
        assertTrue(received("ERROR", null, null).getStringExtra(P + "extra.FILE").contains("text/html"));
        host.runUntil(() -> received("ERROR", "FILE", "HTTP 404 Not Found") != null);
    }

    @Test
    public void unwritableStorageStartsNoDownload() {
        // Set after setUp, so only the calls below see unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(api.requestDownload(server.url("three.mp3"), false, false, null));
        assertFalse(cache.deleteCachedFile(server.url("three.mp3")));
        // Neither call started a service or put the cache in the foreground.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = server.url("four.mp3");
        String path = download(url);

        host.deliver(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", url));
        assertEquals(path, await("DELETED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // A deleted item stays known, back at READY.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void aSavedCacheLoadsIntoANewServiceInstance() {
        String url = server.url("five.mp3");
        cache.setCurrentFile("five.cache");
        String path = download(url);
        // A finished download saves the cache when it has changed.
        await("SAVED", "FILENAME", "five.cache");
        // Cleared so that the await below can only match a SAVED broadcast sent after this point.
        broadcasts.clear();
        // With ONLY_IF_CHANGED and no change since the save above, the request starts nothing;
        // without the extra, a SAVED broadcast follows.
        host.deliver(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.deliver(cacheIntent("SAVE_CACHE"));
        await("SAVED", "FILENAME", "five.cache");

        // The old instance is destroyed; the next service() call creates a new one.
        host.stop(AudioCacheService.class);
        // Registers null for the file before the new instance exists; the new instance then
        // reports LOADED for it and knows the same path.
        AudioCacheService.registerCache("five.cache", null);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.setCurrentFile("five.cache");
        await("LOADED", "FILENAME", "five.cache");
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getFilePath(url));

        // A missing cache file yields an ERROR broadcast.
        host.deliver(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.cache"));
        await("ERROR", null, null);
    }

    @Test
    public void switchingFilesSavesTheOldCache() throws Exception {
        String url = server.url("six.mp3");
        // Items gathered before the first file is set stay in its cache.
        cache.setItemState(url, CacheItem.Status.QUEUED);
        cache.setCurrentFile("old.cache");
        assertTrue(cache.hasCacheEntry(url));

        cache.setCurrentFile("new.cache");
        // Switching files saves the old cache: the saved file holds the item, while the current
        // cache no longer does.
        await("SAVED", "FILENAME", "old.cache");
        assertTrue(AudioCacheLoader.read(host.app, "old.cache").hasItem(url));
        assertFalse(cache.hasCacheEntry(url));
    }

    @Test
    public void loadIfNotMissingMergesAnotherCacheFileAndRemembersMissingOnes() {
        String url = server.url("seven.mp3");
        cache.setCurrentFile("other.cache");
        String path = download(url);
        cache.setCurrentFile("main.cache");
        // The download went into other.cache, and switching to main.cache saved it.
        await("SAVED", "FILENAME", "other.cache");

        // Merges other.cache into the current cache: the path is found afterwards, and the merged
        // file is then removed from storage.
        cache.loadIfNotMissing("other.cache");
        await("LOADED", "FILENAME", "other.cache");
        assertEquals(path, cache.getFilePath(url));
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());

        cache.loadIfNotMissing("gone.cache");
        // A missing file is remembered in the AudioCacheService preferences under "notfound_"
        // followed by its name.
        host.runUntil(() -> host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.cache", false));
        cache.loadIfNotMissing("gone.cache");
        // Once the file is remembered as missing, a second call starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        String url = server.url("slow.mp3");
        cache.setCurrentFile("first.cache");
        assertTrue(api.requestDownload(url, false, false, null));
        host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        // Switched while the download is still running.
        cache.setCurrentFile("second.cache");

        server.release();
        await("DOWNLOADED", "FROM_URI", url);
        // The finished download is marked in the file it was started under, not in the current
        // one.
        assertTrue(AudioCacheLoader.read(host.app, "first.cache").isCached(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aFullCacheDeletesItsOldestFile() {
        String url = server.url("eight.mp3");
        String path = download(url);

        // With capacity N, the downloaded item plus N new READY items make N+1 entries, one past
        // capacity, so the oldest entry, the downloaded one, is deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++)
            cache.setItemState(url + i, CacheItem.Status.READY);
        // A single idle of the main looper is enough for the DELETED broadcast to arrive, with no
        // wait for background work.
        ShadowLooper.idleMainLooper();
        assertEquals(path, received("DELETED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCacheEntry(url));
    }

    @Test
    public void setItemStateAtChangesTheStatusOnlyAtTheGivenValue() {
        String url = server.url("nine.mp3");
        cache.setItemInt(url, 5);
        // The status changes only when the item's int equals the given value: 4 against 5 leaves
        // READY, and 5 sets ERROR.
        cache.setItemStateAt(url, 4, CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
        cache.setItemStateAt(url, 5, CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
        // Setting the flag makes isCached true even with status ERROR.
        cache.setItemFlag(url, true);
        assertTrue(cache.isCached(url));
    }
}
