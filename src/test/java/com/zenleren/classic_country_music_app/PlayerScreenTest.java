/*
 * Runs each of three player activities against an AndroidHost and a local TrackServer: tapping,
 * long-pressing and playing tracks from the list while the services do their work as the host
 * steps. Each parameter row gives the class, the field where the activity records a failed track's
 * path, the expected third info line, and whether the last info line is the path. Rows are reached
 * through the RecyclerView after a short looper idle. Playback state is read by reflection from
 * the host's AudioService instance. A playlist file can be written before start, so the screen
 * loads served tracks instead of the bundled ones.
 */
package com.zenleren.classic_country_music_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The three player screens, started as Android starts them; they differ only in names, listed in
 * the table, and in the third and last lines of the track info (year or genre, path or description).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * {0} names each run after its activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1595671761_1eb15c4b5f.class, "failedAudioId", "1936", true},
            {Audioplayer_1595736542_5cf98ff601.class, "lastErrorMessage", "1936", false},
            {Audioplayer_1595738216_4faeb05dea.class, "lastError", "Country", false},
        });
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String failureField;
    private final String yearOrGenre;
    private final boolean showsPath;
    private AndroidHost host;
    private TrackServer server;

    public PlayerScreenTest(Class<? extends AudioplayerActivity> screen, String failureField, String yearOrGenre,
            boolean showsPath) {
        this.screen = screen;
        this.failureField = failureField;
        this.yearOrGenre = yearOrGenre;
        this.showsPath = showsPath;
    }

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs create, start, post-create, resume and visible; settle then lets service starts
     * and file work finish.
     */
    private AudioplayerActivity start() {
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity;
    }

    private static View row(AudioplayerActivity activity, int position) {
        // 100 ms of looper time lets the list lay out. A row that is not laid out has no view
        // holder, and the lookup throws.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.track_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(activity, i)).getText().toString());
        return titles;
    }

    /** A playlist file of the screen whose tracks the local server serves; the last one fails. */
    private List<AudioItem> servedPlaylist() throws Exception {
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(new AudioItem("One", server.url("one.mp3"), "first track", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", server.url("two.mp3"), "second track", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Gone", server.url("gone.mp3x"), "missing track", "audio/mpeg"));
        // The activity is only built, not created, just to ask it for its playlist file name.
        String filename = ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(screen).get(), "playlistFilename");
        // Written before start, so the screen finds this file instead of expanding the bundled
        // list.
        new Playlist.PlaylistLoader(playlist).save(host.app, filename);
        return playlist.tracks;
    }

    private String playing() {
        // Null while nothing plays.
        return ReflectionHelpers.getField(host.service(AudioService.class), "currentUrl");
    }

    @Test
    public void theFirstStartExpandsTheBundledPlaylistAndTheNextLoadsIt() {
        List<String> bundled = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        ActivityController<? extends AudioplayerActivity> first = Robolectric.buildActivity(screen).setup();
        host.settle();
        assertEquals(bundled, titles(first.get()));
        assertEquals(PlaylistStatus.SAVED, first.get().playlistStatus());
        // Clears the current playlist, so the second activity must load the file the first one
        // saved; its status is then FRESH rather than SAVED.
        first.get().setCurrentPlaylist(null);
        first.destroy();

        AudioplayerActivity next = start();
        assertEquals(bundled, titles(next));
        assertEquals(PlaylistStatus.FRESH, next.playlistStatus());
    }

    @Test
    public void aTappedTrackIsDownloadedAndPlayedThenTheNextOne() throws Exception {
        List<AudioItem> tracks = servedPlaylist();
        AudioplayerActivity activity = start();
        assertEquals(Arrays.asList("One", "Two", "Gone"), titles(activity));

        row(activity, 0).performClick();
        // Waits until AudioService is playing the track's URL.
        host.runUntil(() -> tracks.get(0).path.equals(playing()));
        String path = activity.resolver.getCachedPath(tracks.get(0));
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        // The player's data source is the cached file, not the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Advancing looper time by the reported track length lets playback complete, after which
        // the next track is fetched and played.
        ShadowLooper.idleMainLooper(AndroidHost.TRACK_MILLIS, TimeUnit.MILLISECONDS);
        host.runUntil(() -> tracks.get(1).path.equals(playing()));
        assertTrue(activity.resolver.getCachedPath(tracks.get(1)) != null);
    }

    @Test
    public void aTrackThatCannotBeHadIsRecordedAndNotPlayed() throws Exception {
        List<AudioItem> tracks = servedPlaylist();
        AudioplayerActivity activity = start();

        row(activity, 2).performClick();
        // The failed track's path appears in the screen's failure field, whose name differs per
        // screen.
        host.runUntil(() -> tracks.get(2).path.equals(ReflectionHelpers.getField(activity, failureField)));

        // With storage unmounted, a track the server can deliver fails too, and nothing plays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        row(activity, 1).performClick();
        host.runUntil(() -> tracks.get(1).path.equals(ReflectionHelpers.getField(activity, failureField)));
        assertEquals(null, playing());
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        List<AudioItem> tracks = servedPlaylist();
        AudioplayerActivity activity = start();
        row(activity, 0).performClick();
        // Waits for the cache rather than for playback, because the metadata below is keyed by the
        // cached path.
        host.runUntil(() -> activity.resolver.getCachedPath(tracks.get(0)) != null);
        String path = activity.resolver.getCachedPath(tracks.get(0));
        // Metadata is added only for this path, so track Two has none.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1936");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Country");

        row(activity, 0).performLongClick();
        AlertDialog tagged = awaitInfoDialog();
        assertEquals("One", titleOf(tagged));
        // The lines are artist, album, year or genre, then path or description, joined by
        // newlines.
        assertEquals("Artist\nAlbum\n" + yearOrGenre + "\n" + (showsPath ? tracks.get(0).path : "first track"),
                shadowOf(tagged).getMessage());
        tagged.dismiss();
        // Robolectric calls onPrepareDialog only when it creates the dialog; Android does at every show.
        activity.removeDialog(2);

        row(activity, 1).performLongClick();
        AlertDialog untagged = awaitInfoDialog();
        assertEquals("Two", titleOf(untagged));
        // Without tags, only the last line remains.
        assertEquals(showsPath ? tracks.get(1).path : "second track", shadowOf(untagged).getMessage());
        // A long press also shows the pressed track's title in the track title view.
        assertEquals("Two", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        untagged.dismiss();

        // Makes metadata retrieval for the path throw, which the screen reports as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        row(activity, 0).performLongClick();
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String titleOf(AlertDialog dialog) {
        // The title is read from the dialog's internal AlertController.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mTitle").toString();
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly to keep the
     * loading dialog from being taken for the info dialog.
     */
    private AlertDialog awaitInfoDialog() {
        // Dialog 3, the loading dialog, is a ProgressDialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
