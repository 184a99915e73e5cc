/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a ManagerStatus both in a field
 * and in private SharedPreferences, so the static getStatus and is… helpers can read progress from
 * any context. A loaded or expanded playlist is kept in a static field that the expand and save
 * jobs take as their input, so a load or setCurrentPlaylist must come first. Cancel requests skip
 * the queue through onStartCommand and set flags that the running job checks.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284638_PlaylistManager extends IntentService {

  /**
   * Returned by getActionPrefix; each ACTION_ constant below starts with it.
   */
  private static final String ACTION_PREFIX = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.";
  private static final String ACTION_LOAD = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_ERROR = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String APP_KEY_PREFIX = "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager";
  private static final String STATUS_PREF_KEY = "STATUS";
  /**
   * 86400000 ms is 24 hours, used only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
   * main thread read and cancel them.
   */
  private volatile Playlist.Loader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
  /**
   * Static, so it outlives one service instance and is shared with AudioService-side callers
   * through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 switches the age test in loadPlaylist off, so a load started from this intent
   * never ends as STALE.
   */
  static Intent createLoadIntent(Context context, String filename) {
    return new Intent(ACTION_LOAD, null, context, Audio284638_PlaylistManager.class)
        .putExtra(EXTRA_FILENAME, filename)
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  }

  /**
   * Returns null unless the file opened cleanly and passed the age test. FRESH is the only status
   * that comes with a playlist. A loader that was cancelled but did not fail leaves the status at
   * LOADING, and onHandleIntent decides the outcome from the cancel flags.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    Playlist playlist = null;
    
    playlistLoader = new Playlist.Loader();
    if (playlistLoader == null)
      return (playlist);
    try {
      long loadTimeMS = System.currentTimeMillis();
      playlistLoader.open(this, filename);
      if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        // Example: with max_age 86400000 and a file modified 90000000 ms before loadTimeMS, age is
        // 90000000, which is over the limit, so the result is STALE and null.
        long age_millisecs = loadTimeMS - playlistLoader.lastModified;
        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > max_age_millisecs))) {
          setStatus(ManagerStatus.STALE);
        }
        else {
          // Read only after open succeeded, and AudioService is told before the caller broadcasts.
          playlist = playlistLoader.read(this);
          setStatus(ManagerStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else if (playlistLoader.hasFailed()) {
        setStatus(ManagerStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e) {
      setStatus(ManagerStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(ManagerStatus.ERROR_LOADING);
    }
    return (playlist);
  }

  /**
   * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored name matches no ManagerStatus constant.
   */
  static ManagerStatus getStatus(ContextWrapper context) {
    ManagerStatus status = ManagerStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(APP_KEY_PREFIX, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(STATUS_PREF_KEY)) {
      String statusName = preferences.getString(STATUS_PREF_KEY, status.name());
      status = ManagerStatus.valueOf(statusName);
    }
    return (status);
  }

  public static String getActionPrefix() {
    return (ACTION_PREFIX);
  }

  public Audio284638_PlaylistManager() {
    super("Audio284638_PlaylistManager");
  }

  /**
   * Lets other code set the input for later expand and save jobs without loading a file.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails before any write and gets ERROR_SAVING plus
   * an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename))
      setStatus(ManagerStatus.ERROR_SAVING);
    else {
      setStatus(ManagerStatus.SAVING);
      playlistLoader = new Playlist.Loader(playlist);
      if (playlistLoader == null)
        return;
      try {
        playlistLoader.write(this, filename);
        // Success returns straight after the SAVED broadcast; only the failure paths reach
        // broadcastError at the end.
        setStatus(ManagerStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(ManagerStatus.ERROR_SAVING);
      }
    }
    broadcastError(filename, null);
  }

  /**
   * The field feeds broadcastError, and the preference feeds getStatus. commit() writes
   * synchronously, so a getStatus call right after this sees the new value.
   */
  private void setStatus(ManagerStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(APP_KEY_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS always carries the current status name; filename and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return (currentPlaylist);
  }

  /**
   * These helpers read the persisted status, not the field, so they work without a reference to
   * the running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == ManagerStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    ManagerStatus status = getStatus(context);
    return ((status == ManagerStatus.LOADING) || (status == ManagerStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    ManagerStatus status = getStatus(context);
    return ((status == ManagerStatus.SAVING) || (status == ManagerStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any job runs, since every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while status is SAVING. Otherwise a running or pending loader is
    // marked CANCELLED, and a running or pending expander is cancelled.
    if ((status != ManagerStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.Loader.FileState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the single worker thread, so jobs never overlap.
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(ManagerStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An explicit 0 from createLoadIntent overrides this default.
      final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
      if ((filename == null) || "".equals(filename)) {
        setStatus(ManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else {
        final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
        // If any cancel flag is set, the status becomes CANCELLED_LOADING and control falls
        // through to the error broadcast below rather than the loaded or not-loaded broadcasts.
        if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || (playlistExpander != null) && playlistExpander.isCancelled())
          setStatus(ManagerStatus.CANCELLED_LOADING);
        else {
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so that receivers calling getCurrentPlaylist get this
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          }
          else { 
            // Covers STALE, NOT_FOUND, ERROR_LOADING and a cancel that left the status at LOADING;
            // EXTRA_STATUS tells them apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
        }
        // Reached only from the cancelled branch, so the error carries CANCELLED_LOADING.
        broadcastError(filename, null);
        return;
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(ManagerStatus.EXPANDING);
      // A local copy, so later changes to the static field do not affect this job.
      final Playlist compressedPlaylist = currentPlaylist;
      if (compressedPlaylist == null) {
        setStatus(ManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String compressedPlaylistID = compressedPlaylist.id;
      final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty check, so the flag alone decides; savePlaylist then
      // rejects null with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist expandedPlaylist = null;
      // Checked before any resource work, so a cancel received before this job started ends it at
      // once.
      if (cancelled) {
        setStatus(ManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, compressedPlaylist.id);
        return;
      }
      else if (compressedPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          playlistExpander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
          if (playlistExpander != null) {
            // All four ids must come from the intent. The extras default to 0, and getStringArray
            // throws Resources.NotFoundException for an id with no array resource.
            String files[] = resources.getStringArray(files_res_id);
            String titles[] = resources.getStringArray(titles_res_id);
            String descriptions[] = resources.getStringArray(descriptions_res_id);
            String trackTypes[] = resources.getStringArray(track_types_res_id);
            playlistExpander.description = compressedPlaylist.description;
            playlistExpander.artworkUrl = compressedPlaylist.artworkUrl;
            playlistExpander.author = compressedPlaylist.author;
            playlistExpander.language = compressedPlaylist.language;
            // The expanded playlist keeps the compressed playlist's id, title, description,
            // artwork, author and language.
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Cancelling the expander during expand wins over a built result.
      if ((playlistExpander != null) && playlistExpander.isCancelled()) {
        setStatus(ManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, compressedPlaylistID);
      }
      else if (expandedPlaylist != null) {
        setStatus(ManagerStatus.EXPANDED);
        // Receives the expanded playlist. currentPlaylist switches to it just below.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Runs only after the EXPANDED broadcast and the currentPlaylist switch, so a save failure
        // still leaves the expanded playlist current.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else {
        setStatus(ManagerStatus.ERROR_EXPANDING);
        broadcastError(null, compressedPlaylistID);
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      // Saves whatever playlist is current, and a null current playlist ends as ERROR_SAVING.
      setStatus(ManagerStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
    }
    else if (ACTION_CANCEL.equals(intent.getAction())) {
      // onStartCommand runs on the main thread, so this flag and the loader and expander states
      // reach a job already running on the worker thread. The flag is not cleared anywhere in this
      // class.
      cancelled = true; 
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.Loader.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf lets the service stop once queued work is done.
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return (super.onStartCommand(intent, flags, startId));
  }

}
