/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static query methods can read
 * progress from any context. The current playlist sits in a static field: LOAD and EXPAND replace
 * it, and SAVE writes it to a file. Cancel intents are caught in onStartCommand on the main
 * thread. There a flag is set and the live loader or expander is cancelled, and the worker thread
 * checks these after its step finishes.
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

public class Audioplayer_1595736542_5cf98ff601_PlaylistManager
  extends IntentService
{
  /**
   * Last status set on the worker thread. It is volatile because onDestroy reads it on the main
   * thread. The error and not-loaded broadcasts send its name, so callers must set it first.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Shared by every instance of the service and kept for as long as the process lives. EXPAND
   * reads it as its source playlist and SAVE writes it out.
   */
  private static Playlist playlist;
  /**
   * Holds the loader for both loading and saving, whichever ran last. The main thread reads it to
   * mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent, and nothing here resets it. Once it is true, later LOAD results
   * from this instance take the cancelled branch and EXPAND stops before expanding.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1595736542_5cf98ff601_PlaylistManager()
  {
    super("Audioplayer_1595736542_5cf98ff601_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent aimed at this service, carrying the playlist file name.
   */
  static Intent newLoadIntent(Context ctx, String playlistName)
  {
    Intent intent = new Intent("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.action.LOAD", null, ctx, 
      Audioplayer_1595736542_5cf98ff601_PlaylistManager.class);
    intent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME", playlistName);
    // A max age of 0 turns off the staleness check, so a cached copy of any age is accepted.
    // Without this extra, onHandleIntent falls back to one day.
    intent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the data is stale, the load is cancelled or fails, or an exception is
   * caught. A cancelled load without an exception leaves the status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    
    // Stored in the field before open is called, so a CANCEL arriving during open can mark this
    // loader.
    this.loader = new Playlist.PlaylistLoader();
    PlaylistStatus errorStatus = null;
    if (this.loader != null) {
      try
      {
        // The time is taken before open, so the age is measured from the start of the load.
        // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old, the age is
        // 172,800,000, which exceeds the limit, so the status is STALE and null is returned. A
        // negative age (a timestamp later than now) is also treated as stale.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long cacheAgeMillisecs = now - this.loader.timestamp;
          // A max age of 0 or less disables the staleness check
          if ((maxAgeMillisecs > 0L) && ((cacheAgeMillisecs < 0L) || (cacheAgeMillisecs > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // The file body is read only after the age check passes. FRESH is recorded before
            // AudioService is handed the playlist.
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed()) {
          errorStatus = PlaylistStatus.ERROR_LOADING;
        }
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, or UNKNOWN when no status has ever been saved. valueOf throws if
   * the stored text matches no enum constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The file name here must match the one used in saveStatus.
    SharedPreferences settings = context.getSharedPreferences("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager", 
      Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Returns the preferences file name with a trailing dot.
   */
  public static String getPrefix()
  {
    return "com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager" + '.';
  }
  
  /**
   * Replaces the shared playlist that EXPAND and SAVE later use.
   */
  static void setPlaylist(Playlist playlist)
  {
    Audioplayer_1595736542_5cf98ff601_PlaylistManager.playlist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING
   * plus an error broadcast with the filename. On success, the early return skips that error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a later onDestroy sees this saving loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    
    broadcastError(filename, null);
  }
  
  /**
   * Updates the field first and then the stored copy, so both readers agree once it returns.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    
    saveStatus("STATUS", playlistStatus);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.broadcast.PLAYLIST_SAVED");
    
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager", 
      Context.MODE_PRIVATE);
    if (settings != null)
    {
      // commit writes synchronously on the calling thread, so a getStatus call right after sees
      // the new value. Its boolean result is ignored.
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name, so every caller sets the status just before calling this.
   * filename and playlistId are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.broadcast.ERROR");
    
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getPlaylist()
  {
    return playlist;
  }
  
  /**
   * True only while EXPANDING is the stored status.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Treats EXPANDING as loading as well as LOADING.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns true for SAVING and also for EXPANDING.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // IntentService runs onCreate before any onHandleIntent, so every broadcast method can rely on
    // this being set.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING. Otherwise a pending or running loader is
    // marked CANCELLED by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Called on the worker thread for each queued intent in turn. Null intents and unknown actions
   * are ignored.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME");
        // An absent extra means a one-day limit. newLoadIntent always sends 0 instead.
        long maxAgeMillisecs = intent.getLongExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // The result counts as cancelled if the flag is set or if the loader or expander reports
          // cancelled. The expander may be left over from an earlier EXPAND handled by this
          // instance.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The shared playlist is replaced before sending, so receivers that call
                // getPlaylist see the new one.
                Audioplayer_1595736542_5cf98ff601_PlaylistManager.playlist = playlist;
                broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // The status tells receivers why nothing loaded, for example STALE or NOT_FOUND as
              // set in loadPlaylist.
              broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.STATUS", this.status.name());
              broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // Reached when the filename is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // EXPAND always starts from the shared playlist. Without one, it ends in ERROR_EXPANDING
        // with no id in the broadcast.
        Playlist originalPlaylist = Audioplayer_1595736542_5cf98ff601_PlaylistManager.playlist;
        if (originalPlaylist != null)
        {
          // These four ids are passed unchecked to getStringArray. Each extra defaults to 0 when
          // absent.
          int filesResId = intent.getIntExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME");
          
          // "".equals(null) is false, so a null filename with the flag set still leads to
          // savePlaylist, which then records ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          Playlist playlist = null;
          // Checks the flag once before any work starts. A CANCEL that arrives later is caught
          // through the expander check below.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          }
          else if (originalPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // Stored in the field before expanding, so onStartCommand and onDestroy can cancel
              // it mid-run. The metadata of the source playlist is copied onto it.
              this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                
                this.expander.description = originalPlaylist.description;
                this.expander.author = originalPlaylist.author;
                this.expander.artwork = originalPlaylist.artwork;
                this.expander.category = originalPlaylist.category;
                
                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation wins even if build produced a playlist, so a cancelled expansion is never
          // published or saved.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService gets the playlist before the shared field changes and before the
            // broadcast is sent.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              Audioplayer_1595736542_5cf98ff601_PlaylistManager.playlist = playlist;
              broadcastIntent.putExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status goes from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.action.SAVE".equals(action))
      {
        String filename = intent.getStringExtra("com.samplecoder.classic_country_music_app.PlaylistManager.extra.FILENAME");
        
        // SAVING is recorded even when savePlaylist then rejects a null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(Audioplayer_1595736542_5cf98ff601_PlaylistManager.playlist, filename);
      }
      else if ("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * while a job is still running on the worker thread. The CANCEL intent is still passed to super
   * and reaches onHandleIntent, where it does nothing.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.samplecoder.classic_country_music_app.Audioplayer_1595736542_5cf98ff601.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // Setting the state directly is how cancellation is signalled to the loader, matching
        // onDestroy.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the system to stop the service, which leads to onDestroy and its own cancellation
      // checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
