/*
 * An Android IntentService that loads a playlist file, expands the loaded playlist with track data
 * from string-array resources, and saves it, handling one queued intent at a time on its worker
 * thread. onHandleIntent dispatches each action to loadPlaylist, the expand branch or
 * savePlaylist. Every step records a ManagerStatus through setStatus, which also writes it to
 * SharedPreferences so the static status queries can read it from another context. Results go out
 * as local broadcasts carrying the filename, the playlist id or the status name. The static
 * loadedPlaylist links the steps: a load sets it, an expand reads and replaces it, and a save
 * writes it out.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static com.bradator.sajjansinghrangrootnewsongs.ManagerStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists one intent at a time on a worker
 * thread. Its status is kept in SharedPreferences, so the static isExpanding/isLoadingOrExpanding
 * helpers can query it from any context.
 */
public class Audio284657_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names all start with the string returned by getActionPrefix; the extra
   * keys use a shorter prefix without the Audio284657 segment.
   */
  static final String ACTION_LOAD = "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED =
      "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED =
      "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =
      "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the preferences file in which setStatus stores the current status under the key
   * STATUS.
   */
  private static final String SHARED_PREFS =
      "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager";
  /**
   * Static, so it outlives a single intent and a single service instance; getLoadedPlaylist,
   * setLoadedPlaylist, a successful load and a successful expand read or replace it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and the main thread reaches the current loader or expander through these
   * fields to cancel it.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last value passed to setStatus; onDestroy and broadcastError read it.
   */
  private volatile ManagerStatus status = UNKNOWN;

  public Audio284657_PlaylistManager() {
    super("Audio284657_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so the
   * file is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD, null, context, Audio284657_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Opens the file, gives up if the loader was cancelled or failed or the file is stale, and
   * otherwise reads it and tells AudioService. Any outcome other than success returns null and
   * leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.Loader();
    if (loader == null) {
      return null;
    }
    try {
      long now = System.currentTimeMillis();
      loader.open(this, filename);
      // Don't build if the task was cancelled or loading failed.
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) {
          setStatus(ERROR_LOADING);
        }
        return null;
      }
      // Check if loaded Playlist is stale.
      long loadedAge = now - loader.lastModified;
      // With maxAge 86,400,000 (one day) and lastModified 90,000,000 ms before now, loadedAge is
      // 90,000,000 > maxAge, so the result is STALE. A lastModified in the future gives a negative
      // age, which also counts as stale.
      if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge)) {
        setStatus(STALE);
        return null;
      }
      // Build Playlist and return it.
      playlist = loader.read(this);
      setStatus(FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN until a status has been written, otherwise the stored enum name parsed back
   * with valueOf.
   */
  static ManagerStatus readStatus(ContextWrapper context) {
    ManagerStatus status = UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = ManagerStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.bradator.sajjansinghrangrootnewsongs.Audio284657.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
   * otherwise the playlist is wrapped in a new Loader and written.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Set before the loader is created, so that onDestroy, which skips cancelling while the status
    // is SAVING, leaves the write running.
    setStatus(SAVING);
    loader = new Playlist.Loader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.write(this, filename);
      setStatus(SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the in-memory status and persists it for the static queries.
   */
  private void setStatus(ManagerStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so the static isExpanding/isLoadingOrExpanding queries see
        // the new status as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current status, so each caller sets the status first; filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    ManagerStatus status = readStatus(context);
    return status == LOADING || status == EXPANDING;
  }

  /**
   * EXPANDING counts here because an expand ends with a save when EXTRA_SAVE_AFTER_EXPANDING is
   * set.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    ManagerStatus status = readStatus(context);
    return status == SAVING || status == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so it exists before the first onHandleIntent; every broadcast stays inside the
    // app.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any work that is still going on, unless a save is in progress.
    if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.Loader.FileState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread for each queued intent in turn; an unrecognised action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set first so isLoadingOrExpanding reports true for the whole load.
      setStatus(LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent;
      // createLoadIntent sets it to 0.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
      if (filename != null && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // If the task was cancelled, return now.
        if (cancelled || (loader != null && loader.isCancelled())
           || (expander != null && expander.isCancelled())) {
          // Cancellation outranks the result: even a successfully read playlist is discarded and
          // reported as an error.
          setStatus(CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Broadcast the result of loading.
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is replaced only on success, so a failed load keeps the previous
            // playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Usually STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, letting receivers
          // tell why nothing was loaded.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else {
        // Reached when the filename extra is null or empty.
        setStatus(ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(EXPANDING);
      // Expanding works on the playlist from an earlier load or setLoadedPlaylist; with none, it
      // fails with ERROR_EXPANDING.
      final Playlist intermediatePlaylist = loadedPlaylist;
      Playlist expandedPlaylist = null;
      String playlistId = null;
      if (intermediatePlaylist != null) {
        playlistId = intermediatePlaylist.id;
      }
      // Ids of the string arrays that supply the files, titles, descriptions and track types
      // passed to expand; a missing extra gives 0.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // False for an empty filename; a null filename still passes here and savePlaylist then
      // reports ERROR_SAVING.
      final boolean saveAfterExpanding =
          !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Resources resources = null;
      if (intermediatePlaylist == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // If the task was cancelled, don't expand.
      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, intermediatePlaylist.id);
        return;
      } else if ((resources = getResources()) != null) {
        expander = new Playlist.PlaylistExpander(intermediatePlaylist.id, intermediatePlaylist.title);
        if (expander != null) {
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          // Copies the header fields of the loaded playlist onto the expander so the built
          // playlist keeps them.
          expander.title = intermediatePlaylist.title;
          expander.description = intermediatePlaylist.description;
          expander.author = intermediatePlaylist.author;
          expander.image = intermediatePlaylist.image;
          expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // Stop if the expander was cancelled.
      if (expander != null && expander.isCancelled()) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(EXPANDED);
        // AudioService is told first; replacing loadedPlaylist makes a later SAVE write the
        // expanded version.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        // Save the expanded playlist if requested.
        if (saveAfterExpanding) {
          // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING, so after
          // expand-and-save the final status is a save status, not EXPANDED.
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(SAVING);
      // Writes whatever loadedPlaylist holds when this intent is handled.
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  /**
   * Called on the main thread as each intent arrives, before it is queued, so a CANCEL takes
   * effect while the worker is busy. The cancelled flag stays set for this instance, so later LOAD
   * or EXPAND intents it handles report cancellation; stopSelf then leads to onDestroy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Loader.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }

    // The superclass queues the intent for onHandleIntent, including a CANCEL, which is then
    // ignored there.
    return super.onStartCommand(intent, flags, startId);
  }
}
