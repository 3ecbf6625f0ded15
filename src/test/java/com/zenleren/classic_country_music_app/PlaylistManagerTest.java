/*
 * Drives four playlist manager IntentServices through LOAD, EXPAND, SAVE and CANCEL intents, and
 * checks the broadcasts they send, their static status and their static current playlist. Each
 * table row gives the class's simple name, the package prefix its action and extra names start
 * with, and the names of its static setter, getter and status method, which are called by
 * reflection. handle() clears the recorded broadcasts, runs one request synchronously through
 * AndroidHost, idles the main looper so local broadcasts arrive, and returns the last one's name.
 */
package com.zenleren.classic_country_music_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The four PlaylistManagers, started by intent as Android starts an IntentService; they differ only
 * in names, listed in the table.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1595671113_8147607db4_PlaylistManager", "com.example.classic_country_music_app.",
                    "setCurrentPlaylist", "getCurrentPlaylist", "getStatus"},
            {"Audioplayer_1595671761_1eb15c4b5f_PlaylistManager", "com.exampledev.classic_country_music_app.",
                    "setCurrentPlaylist", "getCurrentPlaylist", "getStatus"},
            {"Audioplayer_1595736542_5cf98ff601_PlaylistManager", "com.samplecoder.classic_country_music_app.",
                    "setPlaylist", "getPlaylist", "getStatus"},
            {"Audioplayer_1595738216_4faeb05dea_PlaylistManager", "com.zenleren.classic_country_music_app.",
                    "setLoadedPlaylist", "getLoadedPlaylist", "readStatus"},
        });
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final String extra;
    private final String setter;
    private final String getter;
    private final String statusGetter;
    private AndroidHost host;
    private List<Intent> broadcasts;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name, String packagePrefix, String setter, String getter, String statusGetter)
            throws ClassNotFoundException {
        // Every class lives in this package; the package prefix only shapes the action and extra
        // names.
        this.manager = (Class<? extends Service>) Class.forName("com.zenleren.classic_country_music_app." + name);
        // For example, name "A_PlaylistManager" with prefix "p." gives actions under
        // "p.A.PlaylistManager.".
        this.prefix = packagePrefix + name.replace("_PlaylistManager", ".PlaylistManager.");
        // Extra names leave out the class name: "p.PlaylistManager.extra." for the same prefix.
        this.extra = packagePrefix + "PlaylistManager.extra.";
        this.setter = setter;
        this.getter = getter;
        this.statusGetter = statusGetter;
    }

    @Before
    public void setUp() {
        host = new AndroidHost();
        // The current playlist is static, so it is cleared to start each test with none.
        setCurrent(null);
        broadcasts = host.record(prefix + "broadcast.", "ERROR", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, setter, ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, getter);
    }

    private PlaylistStatus status() {
        // The status method takes a ContextWrapper, which the ClassParameter matches exactly.
        return ReflectionHelpers.callStaticMethod(manager, statusGetter, ClassParameter.from(ContextWrapper.class, host.app));
    }

    private Intent request(String action, String filename) {
        // FILENAME is always put, even when it is null, as for CANCEL.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(extra + "FILENAME", filename);
    }

    /** Delivers the request and returns the last broadcast's name. */
    private String handle(Intent request) {
        broadcasts.clear();
        host.deliver(request);
        // onHandleIntent has already run; idling delivers the broadcasts it posted.
        ShadowLooper.idleMainLooper();
        // Throws when no broadcast was sent. For example, the action prefix +
        // "broadcast.PLAYLIST_LOADED" yields "PLAYLIST_LOADED".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length() + "broadcast.".length());
    }

    private Intent expandRequest(String filename) {
        return request("EXPAND", filename)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private void savePlaylist(String filename) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/one.mp3", "first", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(host.app, filename);
    }

    @Test
    public void loadReadsASavedFileAsFresh() throws Exception {
        savePlaylist("fresh.playlist");

        // A max age of 0 still loads a file written just now as FRESH.
        assertEquals("PLAYLIST_LOADED", handle(request("LOAD", "fresh.playlist").putExtra(extra + "MAX_AGE_MILLISECS", 0L)));
        // The first broadcast carries the loaded playlist's id.
        assertEquals("saved", broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("One", current().tracks.get(0).title);
    }

    @Test
    public void loadRefusesStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        savePlaylist("old.playlist");
        // 90,000,000 ms is 25 hours, past the 86,400,000 ms of a day.
        host.app.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 90_000_000L);
        // Without the max age extra, a day is the limit.
        assertEquals("PLAYLIST_NOT_LOADED", handle(request("LOAD", "old.playlist")));
        // The first broadcast's STATUS extra gives the reason.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(extra + "STATUS"));

        assertEquals("PLAYLIST_NOT_LOADED", handle(request("LOAD", "missing.playlist")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Files.write(host.app.getFileStreamPath("bad.playlist").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", handle(request("LOAD", "bad.playlist")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty file name gives ERROR rather than PLAYLIST_NOT_LOADED, and leaves no current
        // playlist.
        assertEquals("ERROR", handle(request("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(current());
    }

    @Test
    public void expandBuildsTheBundledPlaylistAndSavesIt() {
        // Expansion fills this current playlist from the four bundled arrays and keeps its id.
        setCurrent(new Playlist("first", "First"));

        assertEquals("PLAYLIST_SAVED", handle(expandRequest("first.playlist")));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(prefix.length() + "broadcast.".length()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        // Expansion also hands the same playlist object to AudioService's static field.
        assertEquals(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(4, expanded.tracks.size());
        assertEquals("Wabash Cannonball", expanded.tracks.get(0).title);

        setCurrent(null);
        // The saved expansion loads back with the same id and track paths.
        assertEquals("PLAYLIST_LOADED", handle(request("LOAD", "first.playlist")));
        assertEquals(expanded.tracks.get(3).path, current().tracks.get(3).path);
        assertEquals("first", current().id);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // Without a current playlist, both requests fail with their own status and write no file.
        assertEquals("ERROR", handle(expandRequest("none.playlist")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        assertEquals("ERROR", handle(request("SAVE", "none.playlist")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertTrue(!host.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist("current", "Current");
        playlist.tracks.add(new AudioItem("Two", "http://127.0.0.1/two.mp3", "second", "audio/mpeg"));
        setCurrent(playlist);

        assertEquals("PLAYLIST_SAVED", handle(request("SAVE", "current.playlist")));
        File file = host.app.getFileStreamPath("current.playlist");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("two.mp3"));
    }

    @Test
    public void cancelTurnsLaterLoadsAndExpansionsIntoCancellations() throws Exception {
        savePlaylist("cancel.playlist");
        setCurrent(new Playlist("first", "First"));
        // CANCEL goes to onStartCommand on the same instance that deliver() uses later, with start
        // id 1, rather than through onHandleIntent.
        host.service(manager).onStartCommand(request("CANCEL", null), 0, 1);

        assertEquals("ERROR", handle(request("LOAD", "cancel.playlist")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        handle(expandRequest("cancel.playlist"));
        // Only one broadcast is sent, so the cancelled expansion does not go on to save.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
