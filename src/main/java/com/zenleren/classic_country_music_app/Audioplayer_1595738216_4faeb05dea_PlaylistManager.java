package com.zenleren.classic_country_music_app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings("JavadocReference")
public class Audioplayer_1595738216_4faeb05dea_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read or change these fields.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    private static final String ACTION_PREFIX = "com.zenleren.classic_country_music_app.Audioplayer_1595738216_4faeb05dea.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.zenleren.classic_country_music_app." + "PlaylistManager.extra.";

    //-- Intent action strings for incoming intents
    // Load a playlist from a local file
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Expand the currently loaded playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Save the currently loaded playlist to a local file
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Cancel an ongoing load or expansion operation
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //-- Intent action strings for outgoing broadcast intents
    // Broadcast that a playlist has been loaded from a file
    private static final String BC_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast that a playlist has been expanded
    private static final String BC_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast that a playlist has been saved to a file
    private static final String BC_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast that there was an error associated with a playlist
    private static final String BC_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Sent when loading ends without a playlist and without cancellation; EXTRA_STATUS carries
     * whatever status loadPlaylist left.
     */
    private static final String BC_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    //-- Keys for extra values required with incoming intents
    // Max age (in milliseconds) of a playlist file before it is considered stale
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Resource id of the string array with the filenames for the playlist tracks
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // Resource id of the string array with the titles for the playlist tracks
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // Resource id of the string array with the descriptions for the playlist tracks
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // Resource id for the array of File types for the playlist tracks
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    //-- Keys for extra values provided with incoming and outgoing intents
    // Name of the playlist file to load or save
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // ID of a playlist that has been broadcast
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Status of the playlist (an entry from the PlaylistStatus enum class)
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Flag indicating whether we should save a playlist to a file
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Name of SharedPreferences file where we'll store playlist stored status
    public static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    // SharedPreferences key for playlist status
    public static final String PREF_KEY_STATUS = "STATUS";

    // Playlist that was most recently loaded or expanded
    private static Playlist loadedPlaylist;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1595738216_4faeb05dea_PlaylistManager() {
        super("Audioplayer_1595738216_4faeb05dea_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Creates an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595738216_4faeb05dea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so callers see the outcome even after this service has stopped.
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusFile = cw.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (statusFile != null && statusFile.contains(PREF_KEY_STATUS)) {
            String statusName = statusFile.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Kept in a static field so the playlist outlives the service instance, which stops once its
     * queue is empty.
     */
    static Playlist getLoadedPlaylist() {
        return Audioplayer_1595738216_4faeb05dea_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1595738216_4faeb05dea_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance's status field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save loader, so it is not cancelled while a save is in
        // progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||
                loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() ||
                expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day count as stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            final Playlist playlist;

            if (filename == null || "".equals(filename)) {
                // Broadcast an invalid file name
                updateStatus(PlaylistStatus.ERROR_LOADING);
                // A null filename is left out of the error broadcast; only the status extra is
                // sent.
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins even if a playlist was read, and loadedPlaylist keeps its previous
            // value.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                // Create the broadcast intent
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BC_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Save the loaded playlist so we can layout the UI, then broadcast it
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the loaded playlist
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Read the static field once so this request works on one playlist, even if
            // setLoadedPlaylist replaces it from another thread.
            Playlist loadedPlaylist = Audioplayer_1595738216_4faeb05dea_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist != null) {
                String playlistId = loadedPlaylist.id;
                // Ids default to 0, and getStringArray(0) throws Resources.NotFoundException, so
                // the caller must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                boolean shouldSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        String[] paths = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // Stored in the field so that onStartCommand and onDestroy can cancel this
                        // expansion.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            paths = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titleResId);
                            descriptions = resources.getStringArray(descriptionResId);
                            trackTypes = resources.getStringArray(typeResId);
                            // The expander takes its source settings from the loaded playlist
                            // before expand runs.
                            expander.pathnames = loadedPlaylist.pathnames;
                            expander.types = loadedPlaylist.types;
                            expander.subfolders = loadedPlaylist.subfolders;
                            expander.includeTypes = loadedPlaylist.includeTypes;
                            newPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();

                        }
                    }
                }
                // Checked before the result, so a cancelled expansion is never published, even if
                // it returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the static field is replaced and is given
                    // the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        // Create the broadcast intent
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the expanded playlist so we can layout the UI, then broadcast it
                        Audioplayer_1595738216_4faeb05dea_PlaylistManager.loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                    }

                    // Save the new playlist if requested
                    if (shouldSave) {
                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing is loaded or the filename is missing, this broadcasts ERROR_SAVING.
            savePlaylist(Audioplayer_1595738216_4faeb05dea_PlaylistManager.loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // ACTION_CANCEL is currently handled in the onStartCommand method, not here
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that is already running. The flag stays set for the rest of this service
        // instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the IntentService discards intents still queued; the current onHandleIntent
            // call runs to completion.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, and records
     * the matching status where one applies.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is taken before opening, so time spent opening does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // For example, with a max age of 86400000 a file written 90000000 ms ago is stale.
                // A timestamp in the future (negative age) is also stale.
                if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // Only fresh reads are reported to AudioService.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // This catch must stay before IOException because FileNotFoundException is a subclass
            // of it.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Replaces the loader field with a save loader. Any outcome other than a completed save
     * broadcasts ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isFailed = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // The status is set before the loader field is replaced, so onDestroy does not cancel
            // this save loader.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                isFailed = false;
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (isFailed) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcast extras; the persisted copy feeds readStatus in other
     * components.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    private void storeStatus(String prefKey, PlaylistStatus status) {
        final SharedPreferences statusFile = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (statusFile != null) {
            final SharedPreferences.Editor editor = statusFile.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit is synchronous, so readStatus sees the new value as soon as updateStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so updateStatus must be called before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        // Set up an intent to broadcast the outcome
        // Create the broadcast intent
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add an extra with the status constant so we know what broadcast it was for
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            // Include the extra with the name of the playlist file attempted, if any
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Set up an intent to broadcast the outcome
        final Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include an extra with the name of the playlist file saved
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the intent
        broadcaster.sendBroadcast(intent);
    }


}
