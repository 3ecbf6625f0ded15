/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each outcome through local broadcasts and through a status name stored in private shared
 * preferences. onHandleIntent dispatches on the intent's action: loadPlaylist and savePlaylist
 * drive a Playlist.PlaylistLoader, and expansion uses a Playlist.PlaylistExpander filled from
 * string-array resources. The static currentPlaylist is shared across service instances;
 * successful loads and expansions store it, and expand and save requests read it, so a load, an
 * expansion or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on
 * the main thread, which flags the busy worker through volatile fields.
 */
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

public class Audioplayer_1595671113_8147607db4_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built on PACKAGE_PREFIX, which getPackagePrefix exposes,
	 * while extra keys use the separate EXTRA_PREFIX, so a receiver matching on the package prefix
	 * sees actions and broadcasts but not extra keys.
	 */
	private static final String PACKAGE_PREFIX = "com.example.classic_country_music_app.Audioplayer_1595671113_8147607db4.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.classic_country_music_app.PlaylistManager.";
	/**
	 * Private preferences file holding the status under PREFERENCE_STATUS, which lets the static
	 * getStatus read it without a running service.
	 */
	private static final String PREFERENCES_NAME = "com.example.classic_country_music_app.Audioplayer_1595671113_8147607db4.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Shared by every instance and by the static accessors, and written from the worker thread and
	 * setCurrentPlaylist without synchronization.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts copy its name
	 * when they are sent, so the status must be set before they go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared, so later load and expand requests handled by this
	 * instance report cancellation, while save requests do not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1595671113_8147607db4_PlaylistManager()
	{
		super("Audioplayer_1595671113_8147607db4_PlaylistManager");
	}


	/**
	 * Builds a load request that skips the age check, because loadPlaylist treats a maximum age of
	 * 0 as no limit.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1595671113_8147607db4_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}


	/**
	 * Returns the read playlist, or null when the open is cancelled or fails or the file is stale,
	 * missing or unreadable; the status field records which case occurred. A successful read is
	 * passed to AudioService at once, before the caller checks for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before opening, so the time spent opening adds nothing to the
				// file's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// Loading was cancelled or failed, so there is nothing to read. A failure is
					// recorded here; the caller records a cancellation.
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long fileAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
				// A limit of 0 or less disables the check. With the one-day default, a file
				// written 25 hours ago is 90,000,000 ms old, which is over 86,400,000, so it is
				// STALE; a timestamp in the future gives a negative age and is STALE as well.
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
        		{
					// The file is too old.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException must be caught before its superclass IOException, which
				// gives a missing file a status of its own.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Reads the status persisted by setStatus, so any component with a context can call it.
	 * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;	
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREFERENCE_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}


	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}


	/**
	 * Supplies the playlist that expand and save requests read, without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Saves only a non-null playlist to a non-empty filename. A rejected argument or an
	 * IOException ends in ERROR_SAVING plus an error broadcast carrying the filename; success sets
	 * SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * Each change goes to both the field and preferences, which keeps the worker's view and
	 * getStatus in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPreference(PREFERENCE_STATUS, status);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		// Broadcast the fact that we saved the playlist.
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}


	private void putStatusPreference(String prefKey, PlaylistStatus playlistStatus)
	{
		SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(prefKey, playlistStatus.name());
				// commit writes synchronously, and this runs on the worker thread.
				editor.commit();
			}
		}
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading as well, so callers waiting for a load also wait through an
		// expansion.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is taken from the field at send time; a null filename or playlist id is
		// left out of the intent.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Stop an unfinished loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING)
		{
			// Only a pending or running loader or expander is cancelled; finished ones keep their
			// state.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Null intents are ignored.
		if (intent == null)
		{ 
			return; 
		}
		Playlist playlist;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before the filename is validated, so isLoading reports true for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent. buildLoadIntent always
			// passes 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast,
			// and no loader is created.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Only report the result if neither the service, the loader nor the expander was cancelled.
				boolean notCancelled = !cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled());

				// A cancelled load sends an error broadcast with CANCELLED_LOADING instead of
				// either load broadcast. currentPlaylist then keeps its previous value, because
				// only broadcastPlaylistLoaded stores it.
				if(notCancelled)
				{
					if(playlist != null)
					{
						// Broadcast the fact that we loaded the playlist.
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// Broadcast the fact that the playlist could not be loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why loading failed.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The source is read once into a local, and all later steps use that copy.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// Each resource id defaults to 0, which names no resource, so the caller must supply
			// all four arrays.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean savePlaylistAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			playlist = null;
			// A cancel that arrived before expansion starts stops here; one that arrives during
			// expand is detected through the expander below.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// Expand playlist using the gathered information and the arrays from the active resources.
					this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null)
					{
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.artwork = sourcePlaylist.artwork;
						playlistExpander.category = sourcePlaylist.category;
						playlistExpander.shuffle = sourcePlaylist.shuffle;
						// The expander takes the source's id, name, description, artwork, category
						// and shuffle, so the expanded playlist keeps them.
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked before the result, so a playlist built by a cancelled
			// expander is discarded.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// Success
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast the fact that we expanded the playlist.
				broadcastPlaylistExpanded(playlist);

				// The save runs on the same worker call after the expanded broadcast; a failed
				// save sets ERROR_SAVING, but the expanded broadcast has already been sent.
				if (savePlaylistAfterExpanding)
				{
					savePlaylist(playlist, filename);
					// Broadcasting playlist saved is done by savePlaylist() if successful.
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load, expansion or setCurrentPlaylist left in
			// currentPlaylist; null ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand().
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can flag a worker busy with
		// an earlier request. super still queues the cancel intent, which reaches onHandleIntent
		// and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel the operation.  Note that the executing thread may or may not be cancelled
			// depending on where in the code it was at when this is called.
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// stopSelf without a start id ends the service regardless of later start ids, which
			// leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			// Broadcast the fact that we loaded the playlist.
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here ties currentPlaylist to a reported success, and later
			// expand and save requests read it.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}
	}


	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			// Broadcast the fact that we expanded the playlist.
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces its source, so a later save request writes the
			// expanded version.
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(expandedIntent);
		}
	}

}
