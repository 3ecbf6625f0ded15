/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Progress is kept as a PlaylistStatus that setStatus writes to private
 * SharedPreferences, so the static is/getStatus helpers can read it without a service instance. A
 * load opens a file through a Playlist.PlaylistLoader, rejects it when it is older than a max age,
 * and stores the result in the static current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, then may save it. A cancel is
 * caught in onStartCommand on the main thread, where it flags the loader and expander;
 * onHandleIntent checks those flags once the work returns.
 */
package com.zenleren.classic_country_music_app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595671761_1eb15c4b5f_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent dispatches on these actions, but CANCEL does its work only in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.exampledev.classic_country_music_app.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less accepts any age; if the extra is absent, onHandleIntent defaults it to
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.classic_country_music_app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.exampledev.classic_country_music_app.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.exampledev.classic_country_music_app.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.classic_country_music_app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.classic_country_music_app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.classic_country_music_app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.exampledev.classic_country_music_app.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.exampledev.classic_country_music_app.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them; the ERROR and NOT_LOADED broadcasts carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Holds the status under PLAYLIST_STATUS, so the static helpers can read it from any
	 * ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager";
	public static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Static, so it outlives a single service instance: load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist = null;

    // this is initialized in onCreate() because it needs a context.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the status; setStatus keeps it matched with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset, so any load or expand this instance finishes
	 * afterwards reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	public static String getPrefix() {
		return "com.exampledev.classic_country_music_app.Audioplayer_1595671761_1eb15c4b5f.PlaylistManager.";
	}
	
	/**
	 * Passes 0 so the load accepts any age, unlike an intent without the extra, which is limited
	 * to one day.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.class);	
		intent.putExtra(EXTRA_FILENAME,filename); 
		//0 means the loaded playlist may be of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;			
	}
	
	/**
	 * commit() writes synchronously, so the stored status is already current when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PLAYLIST_STATUS,status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);	
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * The status name lets receivers tell failures apart, e.g. CANCELLED_LOADING from
	 * ERROR_LOADING; a null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);	
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
			
		broadcastManager.sendBroadcast(intent);
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1595671761_1eb15c4b5f_PlaylistManager() {
		super("Audioplayer_1595671761_1eb15c4b5f_PlaylistManager");
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here as well.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}	

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}	

	/**
	 * Returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}	
		return playlistStatus;
	}
	
	
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferenceseditor = sharedPreferences.edit();

			if (sharedPreferenceseditor != null) {
				// Stores the enum name, which getStatus turns back into the value with valueOf.
				sharedPreferenceseditor.putString(key,value.name());
				sharedPreferenceseditor.commit();
			}
		} 	       			
		
	}
	
	@Override
    public void onCreate() {
        super.onCreate();        
        // Needs a Context, which is not available while the constructor runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() {
    	//A running save is not cancelled
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	// Sets the state field directly; the worker sees it through loader.isCancelled() in
        	// loadPlaylist and onHandleIntent.
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        // Runs on the worker thread, one queued intent at a time.
        if (intent!= null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	
	        	this.setStatus(PlaylistStatus.LOADING);
	        	//Returns null if no value found:
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);  
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        	
	        	// A missing or empty filename fails before any loader is created, and the error
	        	// broadcast then has no filename.
	        	if (filename == null || "".equals(filename)) {
	    			this.setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	        	} else {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    			
	    	    	// Checked after loadPlaylist returns, so a cancel that came in mid-load wins
	    	    	// even when a playlist was read. The expander test also catches an expander
	    	    	// left cancelled by an earlier EXPAND in this instance.
	    	    	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
	    	    		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename, null);
	    	    	} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.EXTRA_FILENAME,filename);
							broadcastIntent.putExtra(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
	            			broadcastManager.sendBroadcast(broadcastIntent);
						}	    	    		
	    	    		
	    	    	} else {
	    	    		// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
	    	    		// ERROR_LOADING.
	    	    		Intent broadcastIntent = new Intent();
	    	    		broadcastIntent.setAction(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    	    		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    	    		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
	    	    		broadcastIntent.putExtra(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.EXTRA_FILENAME,filename);
	    	    		broadcastManager.sendBroadcast(broadcastIntent);    	    		
	    	    	}
	        	}
	
	        } else if (ACTION_EXPAND.equals(action)) {	        	
				
	        	this.setStatus(PlaylistStatus.EXPANDING);
	    		Playlist currentPlaylist = getCurrentPlaylist();
				Resources resources = null;
					
	    		// Expanding needs a playlist from an earlier load or expand; without one it
	    		// reports ERROR_EXPANDING with neither filename nor id.
	    		if (currentPlaylist != null) {
		        	String playlistId = currentPlaylist.id;
		        	boolean saveAfterExpand = false;
		        	// Each id falls back to 0 when its extra is missing, and all four are passed
		        	// to getStringArray below.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	Playlist playlist = null;
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename also passes this test; savePlaylist then rejects it and
		        	// reports ERROR_SAVING.
		        	if (!"".equals(filename)) {
		        		saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
		        	}
					
	    			// Catches a cancel that arrived before the expand started, so no resources are
	    			// read.
	    			if (cancelled) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
	    			} else if (currentPlaylist != null) {
	    				resources = this.getResources();
	    				if (resources != null) {
	    					// The new expander replaces the field, so a later cancel or onDestroy
	    					// acts on this one. It starts from the current playlist's id and name,
	    					// and the fields copied below keep the rest of the metadata.
	    					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	    	    			if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;
								playlist =  expander.expand(filenames, titles, descriptions, trackTypes).build();
	    	    			}
	    				}
	    			}
					
	    		
	        		// Checked after expand() returns, because a cancel from the main thread can
	        		// arrive while it runs.
	        		if (expander != null && (expander.isCancelled())) {  		
	        	    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	broadcastError(null, playlistId);
	        		} else if (playlist != null) {
	        	    	this.setStatus(PlaylistStatus.EXPANDED);	        	    	
        		
						//Tell the AudioService about the playlist that has been expanded
	        	    	AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a following SAVE
							// writes it.
							Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
						}	    		

						if (saveAfterExpand) {
							// savePlaylist sets SAVED or ERROR_SAVING, which overwrites EXPANDED.
							savePlaylist(playlist, filename);
		        		}
		        	} else {
		        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
	    		} else {
	    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);	
	    		}
	        	
	        } else if (ACTION_SAVE.equals(action)) {	        	        	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist uses the static current playlist; a null playlist or empty filename
				// ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),filename);
				
	        } else if (ACTION_CANCEL.equals(action)) {	        	
	        	//Cancelling is handled in onStartCommand()
	        } 	        
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
    	// Runs on the main thread before the intent is queued, so a cancel can reach a load or
    	// expand that is still running on the worker. The intent is still handed to super below
    	// and later reaches the empty CANCEL branch.
    	if (intent != null) {
	        final String action = intent.getAction();
	
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	//Since we're cancelling this service, might as well go ahead and shut it down
	        	stopSelf();
	        }
    	}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success this sets SAVED and sends the saved broadcast. Bad arguments or an IOException
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);

	        // Replaces the field, so onDestroy can see this save through the SAVING status and
	        // leave it running.
	        this.loader = new Playlist.PlaylistLoader(playlist);
	        
	        if (this.loader == null) {
	        	return;
	        }	
	        
			try {
				this.loader.save(this,fileName);
				this.setStatus(PlaylistStatus.SAVED);	        	    		
		        broadcastSaved(fileName);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets STALE, NOT_FOUND
	 * or ERROR_LOADING to match. A cancel leaves the status at LOADING, and the caller changes it
	 * to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        
		Playlist playlist = null;

        if (this.loader == null) {
        	return playlist;
        }

		try {
			// The time is read before open, so time spent opening does not count toward the age.
			long currentTimeMillis = System.currentTimeMillis();
			this.loader.open(this,filename);

			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				// Example: a timestamp 3,600,000 ms old with a limit of 86,400,000 passes. A
				// timestamp in the future gives a negative age and counts as stale.
				long ageMillisecs = currentTimeMillis - this.loader.timestamp;
				//A max age of 0 or less accepts a playlist of any age
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
		    	// The full read happens only after the age check, so a stale file is never parsed.
		    	playlist = loader.read(this);
		    	this.setStatus(PlaylistStatus.FRESH);
		    	AudioService.onPlaylistLoaded(playlist);
			} else if (this.loader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;

		} catch (FileNotFoundException e) {
    		// This catch comes before the IOException one because FileNotFoundException is a
    		// subclass of it.
    		this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
}
