/*
 * Android service that holds the audio cache map for the current cache file and coordinates the
 * helper services around it. It starts AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater with intents. Four inner receivers take their local broadcasts, update the map
 * and the bookkeeping fields, and re-announce results as AudioCache broadcasts. The state they
 * share is currentFilename, loadingFile, savingFile, pendingFilename, activeDownloads,
 * pendingDownloads and the change and save timestamps. A static registry maps filenames to maps,
 * so a map can be found by name after the current file changes. onCreate must run before anything
 * else, because it assigns broadcastManager and registers the receivers.
 */
package com.bradator.sajjansinghrangrootnewsongs;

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
 * Keeps the audio cache map of the current cache file and coordinates loading,
 * saving, updating and downloading for it, reporting changes through local broadcasts.
 * <p/>
 * The service remembers the last time the cache's data changed and the last time
 * it was saved, so a save on destroy or after the last download only happens
 * if there was a change since the last save.
 */
public class AudioCacheService extends Service implements CacheLoader {
  /**
   * Used both to create the notification channel and to post download progress under the
   * foreground notification id.
   */
  private NotificationManager notificationManager;
  /**
   * Built once and then reused, so each progress update changes the same builder instead of
   * starting from scratch.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Each receiver field is non-null exactly while that receiver is registered with
   * broadcastManager; onDestroy unregisters it and sets it back to null.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Set on every status change reported by the map and after each applied load or merge;
   * hasChangedSinceSave compares it with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Only set when a matching SAVED broadcast arrives, and then it takes saveStartTime rather than
   * the arrival time.
   */
  private long lastSaveTime;
  // when the save in flight started
  private long saveStartTime;
  /**
   * Counts downloads this service started. startDownload adds one, and the receivers take one away
   * per finished, cancelled or failed URI, never going below zero. Reaching zero triggers a save
   * of a changed cache and drops the foreground notification.
   */
  private int activeDownloads;
  /**
   * URIs whose download is still in progress. The set is created lazily by addPending and set back
   * to null whenever it becomes empty, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  private StatusListener listener;
  /**
   * Name of the cache file whose load is in flight, or empty when none is. loadFile uses it to
   * drop a repeat request, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR
   * broadcasts for any other file.
   */
  private String loadingFile;
  /**
   * Name of the cache file whose save is in flight. startSaver drops a second save of the same
   * name, and the saver receiver only acts on broadcasts for this name.
   */
  private String savingFile;
  /**
   * Name of the file that cache belongs to; it stays empty until setCurrentFile picks a file, and
   * while it is empty saveCurrentCache starts nothing.
   */
  private String currentFilename = "";
  /**
   * When it is non-empty, the saver receiver loads this file as soon as the save in flight ends,
   * whether that save succeeded, was cancelled or failed.
   */
  private String pendingFilename = "";
  /**
   * Static, so it outlives any one service instance and is shared by all of them. It is created
   * lazily as a ConcurrentHashMap and holds maps by reference, so a change to a registered map
   * shows through the registry as well.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
   * message is unable_to_delete_file formatted with the path.
   */
  private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public final void onDeleteResult(String fromUri, String path, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, path);
      } else {
        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Map for currentFilename. onDestroy sets it to null, and the public accessors then fall back to
   * empty results instead of throwing.
   */
  AudioCacheMap cache = new AudioCacheMap(mapListener);
  /**
   * Assigned in onCreate; every broadcast helper and every receiver registration depends on it.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Stamping lastChangeTime here is what marks the cache as changed for hasChangedSinceSave. A
   * STATUS_CHANGE broadcast then carries the status name and key, and the change is also passed to
   * listener when one is set.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent statusIntent = new Intent();
      statusIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.STATUS_CHANGE");
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.STATUS", status.name());
      statusIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILE", key);
      broadcastManager.sendBroadcast(statusIntent);
      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Hands a new LocalBinder wrapping this service to each client that binds, so bound clients
    // can call the public methods directly.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must come before the receiver registrations below, which all go through broadcastManager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // getNotificationBuilder uses the channel id "audio_cache", so on Android O and later this
    // channel has to exist before any download notification. It has low importance, no lights,
    // vibration or badge, and is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notifyChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notifyChannel.setShowBadge(false);
      notifyChannel.enableLights(false);
      notifyChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notifyChannel);
    }
    // A fresh map with mapListener takes the place of a null map or AudioCacheMap.EMPTY, so the
    // statusListener set on the next line is never attached to AudioCacheMap.EMPTY.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(mapListener);
    }
    // From here on, every status change in the map stamps lastChangeTime and goes out as a
    // broadcast.
    cache.statusListener = statusListener;
    if (downloaderReceiver == null) {
      // One receiver covers all five FileDownloader results: DOWNLOADED, DOWNLOADING, PROGRESS,
      // CANCELLED and ERROR.
      IntentFilter downloaderIntentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
      }
    }
    if (saverReceiver == null) {
      // Only the AudioCacheSaver results SAVED, CANCELLED and ERROR reach the saver receiver.
      IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      // The loader receiver hears LOADED, FILE_NOT_FOUND, CANCELLED and ERROR, both for plain
      // loads and for merge loads.
      IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      // The updater reports under its own SAVED, CANCELLED and ERROR actions, which are separate
      // from the saver's.
      IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // All receivers are unregistered first, so no broadcast can touch the map once it is detached
    // and set to null below.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFile before saveCurrentCache keeps the final save from being dropped as a
      // repeat of a save still in flight for the same file.
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Saves only if the cache changed since the last completed save; with no current file,
    // startSaver refuses the empty name.
    saveCurrentCache();
    if (cache != null) {
      // The map can live on in the static registry, so its listeners are detached to stop it
      // calling back into this destroyed service.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start intent must carry an action, or the equals call below throws; START_NOT_STICKY
    // avoids the null-intent restarts that START_STICKY would bring.
    String action = intent.getAction();
    // START and SET_ITEM do nothing beyond making sure the service is running.
    if (action.equals("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.START")) {
    } else if (action.equals("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file. If both are empty, startSaver
      // receives the empty name and starts nothing.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // ONLY_IF_CHANGED defaults to false, and then the save is unconditional. With it set, the
      // save happens only if lastChangeTime is later than lastSaveTime.
      if (!intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
        requestSave(filename);
      }
    } else if (action.equals("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // Goes through loadFile, which drops the request when the same file is already loading.
      loadFile(filename);
    } else if (action.equals("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DOWNLOAD")) {
      // The boolean result of startDownload is ignored here; failures surface only through
      // broadcasts or status changes.
      startDownload(
        intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI"),
        intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.OVERWRITE", false),
        intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", false),
        intent.getParcelableExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DELETE")) {
      deleteFromCache(intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI"));
    }
    // A killed service is not restarted, so work in flight relies on the helper services and their
    // broadcasts.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind instead of onBind when clients bind again
    // after all have unbound.
    return true;
  }

  /**
   * Ongoing and alert-once, so the repeated progress updates posted under the same id refresh the
   * notification without alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
      notificationBuilder = builder;
    }
    return notificationBuilder;
  }

  private boolean hasChangedSinceSave() {
    // Strictly greater than. Example: a change at 1000 and a save started at 1200 give
    // lastSaveTime 1200, so the cache is clean; a change at 1300, during that save, makes it dirty
    // again.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Used by onDestroy and by the receivers when the last active download ends, so an unchanged
   * cache is never written again.
   */
  private void saveCurrentCache() {
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * filename must not be null. The same file does nothing. With no current file, the new file's
   * map absorbs entries recorded so far. Otherwise the old map is registered and saved under the
   * old name before the switch. If cache is null, the new file is selected directly.
   */
  public final void setCurrentFile(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          return; // We are already there.
        }
        if (currentFilename == null || currentFilename.length() <= 0) {
          // No previous file, so the current map is merged into the new one.
          selectFile(filename, true);
          return;
        }
        // Store the previous one back in the registry, then save it in the background.
        registerCache(currentFilename, cache);
        // requestSave always writes the map in cache, which still belongs to the old file at this
        // point, under the name it is given.
        requestSave(currentFilename);
      }
      selectFile(filename, false);
    }
  }

  /**
   * A request for the file already loading is dropped. loadingFile is cleared when the load
   * ends, applied or not, is cancelled or fails.
   */
  final void loadFile(String filename) {
    if ((filename != null && filename.length() > 0)
     && !filename.equals(loadingFile)) {
      // loadingFile is set before the loader starts, so a second request for this file during the
      // load is dropped; the result comes back through AudioCacheLoaderReceiver.
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME", filename);
      loadingFile = filename;
      startService(loadIntent);
      // The file no longer waits for a save to finish before loading.
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * An empty or null name is ignored, and a null map removes the entry for that name; otherwise
   * the entry is replaced.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cacheRegistry == null) {
      cacheRegistry = new ConcurrentHashMap<>();
    }
    if (cacheRegistry != null) {
      if (map != null) {
        cacheRegistry.put(filename, map);
      } else {
        cacheRegistry.remove(filename);
      }
    }
  }

  /**
   * The map in cache is saved under the given name even when that name is not currentFilename.
   */
  private void requestSave(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Returns null for a null or empty name, or when no map was ever registered.
   */
  public static AudioCacheMap getRegisteredCache(String filename) {
    if (filename != null && filename.length() > 0) {
      return (cacheRegistry != null ? cacheRegistry.get(filename) : null);
    }
    return null;
  }

  /**
   * Sets "notfound_" plus the filename to true in the private "AudioCacheService" preferences;
   * loadAndMerge reads this flag and skips flagged files. apply writes in the background.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(("notfound_" + filename), true);
          editor.apply();
        }
      }
    }
  }

  /**
   * With no registered map, a new empty map is registered and a load from disk is requested; the
   * loaded data arrives later through the LOADED branch, which calls this method again with merge
   * set. With a registered map, this service's listeners are attached to it and it becomes cache.
   */
  private void selectFile(String filename, boolean merge) {
    AudioCacheMap selected = getRegisteredCache(filename);
    if (selected == null) {
      cache = new AudioCacheMap(mapListener);
      cache.statusListener = statusListener;
      registerCache(filename, cache);
      loadFile(filename);
    } else {
      selected.deleteListener = mapListener;
      selected.statusListener = statusListener;
      // When the registry holds a different map for this file, the entries of the map in use are
      // merged into it; with merge false, the registered map simply replaces cache.
      if (merge && cache != null && selected != cache) {
        selected.mergeFrom(cache);
      }
      cache = selected;
    }
    // Set in both branches, and only after cache has been replaced.
    currentFilename = filename;
  }

  /**
   * Starts nothing for an empty name, a null map, or a name already being saved.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0
     && map != null
     && !filename.equals(savingFile)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      // The intent carries only the filename; registering the map first means
      // getRegisteredCache(filename) returns this map by the time the saver starts.
      registerCache(filename, map);
      saverIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME", filename);
      savingFile = filename;
      // Becomes lastSaveTime when SAVED arrives, so changes made after this moment still count as
      // unsaved.
      saveStartTime = System.currentTimeMillis();
      // Started as a foreground service, which on Android O and later lets it start while the app
      // is in the background, provided the service itself goes foreground soon after.
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * filename must not be null. It skips files flagged not found and the current file.
   * MERGE_AND_DELETE makes the LOADED branch fold the loaded map into the current one and delete
   * the file. loadingFile is not set, so merge loads are not deduplicated.
   */
  public final void loadAndMerge(String filename) {
    if (filename.length() <= 0) {
      return;
    }
    // We don't submit a load request if it's flagged not found.
    boolean notFound = false;
    SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs != null) {
      notFound = prefs.getBoolean("notfound_" + filename, false);
    }
    if (!notFound) {
      // If it turns out that this is the current file, don't bother.
      if (!filename.equals(currentFilename)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME", filename);
        loadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
      }
    }
  }

  /**
   * Returns true when the URI is already downloading, already on disk, or a download was started.
   * Returns false for a null map, an empty URI, or caching turned off. The pending check comes
   * first, so a pending URI returns true even when cache is null.
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isDownloadPending(fromUri)) {
      return true;
    }
    if (cache == null || fromUri == null || fromUri.length() <= 0) {
      return false;
    }
    // A URI whose recorded file is gone from disk falls through and is downloaded again; overwrite
    // only decides whether this check runs.
    if (!overwrite && cache.hasFile(fromUri)) {
      String toPath = cache.getPath(fromUri);
      if (new File(toPath).exists()) {
        cache.setStatus(fromUri, CacheItem.Status.READY);
        Intent availableIntent = new Intent();
        availableIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
        availableIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", fromUri);
        availableIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(availableIntent);
        return true;
      }
    }
    if (CachePrefs.isEnabled()) {
      Notification notification = getNotificationBuilder().setContentText("").build();
      // Each increment here must be matched by one decrement in a receiver for the foreground
      // notification to be removed.
      ++activeDownloads;
      // Uses the same id as the progress updates, so those updates replace this notification.
      startForeground(R.id.audio_download_notification, notification);
      cache.setStatus(fromUri, CacheItem.Status.QUEUED);
      // mkdirs returns false when the directory already exists, and its result is ignored.
      new File(cache.getCacheDirectory()).mkdirs();
      String tempPath = cache.makeTempPath(fromUri);
      // The map records the temporary path before the downloader starts, and that recorded path is
      // what TO_PATH carries.
      cache.setPath(fromUri, tempPath);
      Intent downloadIntent = new Intent(this, FileDownloader.class);
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", fromUri);
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH", cache.getPath(fromUri));
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", autoplay);
      // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each broadcast with
      // currentFilename to decide whether the result belongs to the current cache.
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // The downloader is always told not to overwrite, whatever the overwrite argument was.
      downloadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.OVERWRITE", false);
      ArrayList<String> unacceptable = new ArrayList<>();
      unacceptable.add("text/html");
      downloadIntent.putStringArrayListExtra("com.bradator.sajjansinghrangrootnewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
      startService(downloadIntent);
      // Marked pending only after the downloader is started; the DOWNLOADING broadcast adds it
      // again, which the set ignores.
      addPending(fromUri);
      return true;
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. Bookkeeping waits for the downloader's
   * CANCELLED broadcast instead of happening here.
   */
  public final void cancelDownload(String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.Status status = cache.getStatus(fromUri);
      if (status == CacheItem.Status.QUEUED
       || status == CacheItem.Status.DOWNLOADING) {
        Intent cancelIntent = new Intent("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", fromUri);
        cancelIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancelIntent);
      }
    }
  }

  public final boolean download(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Returns false when caching is off, there is no map, or the name is not in the map. For a
   * tracked name it returns true, even when the recorded path is empty and nothing changes.
   */
  public final boolean deleteFromCache(String filename) {
    if (cache != null && filename != null && filename.length() > 0 && CachePrefs.isEnabled()) {
      if (cache.hasFile(filename)) {
        // Go ahead and delete this from the cache.
        String path = cache.getPath(filename);
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            // The result goes to this map, which outlives the service if it is destroyed first.
            final AudioCacheMap map = cache;
            // Runs after the delete finishes and updates the captured map, which may no longer be
            // cache by then.
            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public final void onDeleteComplete(boolean success) {
                if (success) {
                  map.setFlag(filename, false);
                  map.setStatus(filename, CacheItem.Status.READY);
                  broadcastDeleted(filename, path);
                } else {
                  broadcastError(filename, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            deleter.execute(path);
            return true;
          } else {
            // The file is already gone, so the entry is reset at once without a delete task.
            cache.setFlag(filename, false);
            cache.setStatus(filename, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Falls back to CacheItem.empty() once onDestroy has cleared cache.
   */
  public final CacheItem getCacheItem(String filename) {
    return (cache != null ? cache.getItem(filename) : CacheItem.empty());
  }
  public final boolean isTracked(String filename) {
    return (cache != null && cache.isTracked(filename));
  }
  public final boolean hasCacheFile(String filename) {
    return (cache != null && cache.hasFile(filename));
  }
  public final String getCachePath(String filename) {
    // An empty string stands for "no path" when cache is null.
    return (cache != null ? cache.getPath(filename) : "");
  }
  /**
   * Like the other mutators, does nothing when cache is null.
   */
  public final void setFlag(String key, boolean isCached) {
    if (cache != null) {
      cache.setFlag(key, isCached);
    }
  }
  public final void setStatus(String key, CacheItem.Status newStatus) {
    if (cache != null) {
      cache.setStatus(key, newStatus);
    }
  }
  public final void updateProgress(String filename, int progress) {
    if (cache != null) {
      cache.setProgress(filename, progress);
    }
  }

  /**
   * Carries an empty FILE and no ERROR_MESSAGE, so receivers must handle a missing message.
   */
  final void broadcastGenericError() {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILE", "");
    broadcastManager.sendBroadcast(errorIntent);
  }
  /**
   * Uses FILENAME, while ERROR broadcasts use FILE for the same kind of value.
   */
  final void broadcastCancelled(String filename) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(cancelledIntent);
  }
  /**
   * Safe to call with a null URI or while the set is null.
   */
  final boolean isDownloadPending(String fromUri) {
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
  }
  /**
   * ArraySet suits the small number of downloads in flight; adding a URI twice keeps one entry.
   */
  private void addPending(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  final void broadcastDownloaded(String fromUri, String path) {
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", fromUri);
    downloadedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(downloadedIntent);
  }
  final void broadcastDeleted(String fromUri, String path) {
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", fromUri);
    deletedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(deletedIntent);
  }
  final void broadcastError(String fromUri, String error) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ERROR_MESSAGE", error);
    errorIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(errorIntent);
  }
  final void broadcastLoaded(String filename) {
    Intent loadedIntent = new Intent();
    loadedIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(loadedIntent);
  }

  /**
   * Handles results from AudioCacheUpdater, which the DOWNLOADED branch starts for downloads tied
   * to a file other than the current one. SAVED fires autoplay, clears pending and broadcasts
   * DOWNLOADED. CANCELLED and ERROR only do the pending and counter bookkeeping.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String path = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PATH");
          if (intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", false)) {
            PendingIntent followup = intent.getParcelableExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT");
            if (followup != null) {
              try {
                followup.send();
              } catch (PendingIntent.CanceledException e) {
                // Nothing to do if the intent was cancelled.
              }
            }
          }
          // Each URI is counted down once. If the current map tracked the URI, the DOWNLOADED
          // branch already removed it from pending, so here only DOWNLOADED is broadcast again.
          // Otherwise the decrement happens here.
          if (isDownloadPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, path);
            --activeDownloads;
            // Clamping absorbs decrements for URIs this instance never counted. At zero, a changed
            // cache is saved and the notification is removed.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, path);
          }
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * isCurrent is true when the broadcast names the current cache file. Results for other files are
   * still applied if the current map tracks the URI. cache is dereferenced without a check,
   * because onDestroy unregisters this receiver before setting cache to null.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String saveFilename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = saveFilename != null && saveFilename.equals(currentFilename);
      if ("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI");
        // The URI is re-marked pending, so downloads started elsewhere are tracked too;
        // activeDownloads is not incremented here, and the clamp to zero covers their later
        // decrement.
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
          String path = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          addPending(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.isTracked(fromUri)) {
            String path = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH");
            // Flag and status change before the broadcasts, so listeners see the item as cached
            // when DOWNLOADED arrives.
            cache.setFlag(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", false)) {
              PendingIntent followup = intent.getParcelableExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT");
              if (followup != null) {
                try {
                  followup.send();
                } catch (PendingIntent.CanceledException e) {
                  // Nothing to do if the intent was cancelled.
                }
              }
            }
            // Decremented for any current-file result, or for a URI still pending; pending is
            // cleared either way.
            boolean decrement = false;
            if (isCurrent || isDownloadPending(fromUri)) {
              decrement = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, path);
            if (decrement) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // Runs for every download tied to another cache file, whether or not the current map
          // tracks the URI.
          if (!isCurrent) {
            // Not for the current cache: have the updater record the download in its cache file.
            String path = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH");
            if (saveFilename != null && saveFilename.length() > 0
             && fromUri != null && fromUri.length() > 0
             && path != null && path.length() > 0) {
              Intent updaterIntent = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All incoming extras are copied first, then the filename, key and path are set
                // over them.
                updaterIntent.putExtras(intent.getExtras());
              }
              // We put the extras first so that they don't override the rest.
              updaterIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUDIO_CACHE_FILENAME", saveFilename);
              updaterIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.KEY", fromUri);
              updaterIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PATH", path);
              // Started in the foreground, like the saver; its result comes back to
              // AudioCacheUpdaterReceiver.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      // Shows the file name after the last '/' or, failing that, the last '\'. For example,
      // "/cache/a1.tmp" shows as "a1.tmp", and a path with neither separator is shown whole.
      if ("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
          long downloadedBytes = intent.getLongExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TO_PATH");
          String fromFile = "";
          if (path != null) {
            fromFile = path;
            int slashIndex = path.lastIndexOf('/');
            if (slashIndex < 0) {
              slashIndex = path.lastIndexOf('\\');
            }
            if (slashIndex >= 0) {
              fromFile = path.substring(slashIndex + 1);
            }
          }
          // Total and downloaded bytes are used as the progress maximum and value; 500000 of
          // 2000000 bytes fills a quarter of the bar.
          Notification notification = getNotificationBuilder()
            .setContentText(fromFile)
            .setProgress((int)totalBytes, (int)downloadedBytes, false)
            .build();
          // Posting under the foreground id updates the notification shown by startForeground.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      // Sets CANCELLED and counts the download down under the same rule as DOWNLOADED; listeners
      // learn of it only through the status-change broadcast.
      if ("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
          cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
          boolean decrement = false;
          if (isCurrent || isDownloadPending(fromUri)) {
            decrement = true;
          }
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          if (decrement) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
      // Sets ERROR, passes on the downloader's message, or sends the generic error when the
      // message is missing, then does the same pending and counter bookkeeping.
      if ("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
          cache.setStatus(fromUri, CacheItem.Status.ERROR);
          String log = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ERROR_MESSAGE");
          if (log != null && log.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ERROR_MESSAGE", log);
            errorIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(errorIntent);
          } else {
            // Just in case there's a null/empty error message.
            broadcastGenericError();
          }
          boolean decrement = false;
          if (isCurrent || isDownloadPending(fromUri)) {
            decrement = true;
          }
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          if (decrement) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Applies load results. Merge loads fold another file's map into the current one, while a plain
   * load is applied only when it is for the current file. Only the broadcasts for the load being
   * awaited clear loadingFile or report an error.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.MERGE_AND_DELETE", false)) {
            // Merge the loaded map with the current one and drop the file it came from.
            if (filename.length() <= 0 || filename.equals(currentFilename)) {
              return;
            }
            // The loaded map is looked up in the registry; if none is there, the file is neither
            // deleted nor flagged.
            AudioCacheMap merge = getRegisteredCache(filename);
            if (merge == null) {
              return;
            }
            if (merge != null) {
              merge.deleteListener = mapListener;
              merge.statusListener = statusListener;
              // The loaded map receives the current map's entries, then takes its place as cache
              // and is registered under the current name.
              if (merge != cache && cache != null) {
                merge.mergeFrom(cache);
              }
              cache = merge;
              registerCache(currentFilename, cache);
            }
            // The file is looked up by name in the app's private files directory; the delete
            // result is ignored.
            File file = getFileStreamPath(filename);
            // And we clean up the file.
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
              FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteComplete(boolean success) {
                }
              });
              deleter.execute(filePath);
            }
            // Flag it so it isn't loaded for merging again.
            markNotFound(AudioCacheService.this, filename);
            // Leaves the merged map registered only under the current file's name.
            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
              cacheRegistry.remove(filename);
            }
            // Marks the cache changed, so the merged result is written on the next save; the
            // LOADED broadcast names the merged file, not the current one.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            return;
          }
          // Only a load of the current file is applied.
          if (filename.equals(currentFilename)) {
            // Picks up the registered map for the file and merges in entries recorded while the
            // load ran.
            selectFile(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // loadingFile is cleared when the load of the current file is applied.
            loadingFile = "";
          } else if (filename.equals(loadingFile)) {
            // The load of a file that is no longer current has ended too, and is not applied.
            loadingFile = "";
          }
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // A cancellation for any file other than loadingFile is ignored.
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        // Ignore it if it isn't for the load we're waiting on.
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // For a merge load, the file is flagged so loadAndMerge does not ask for it again; for the
        // awaited load, a generic error is sent.
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        if (intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.MERGE_AND_DELETE", false)) {
          // Remember that there is nothing to merge from this file.
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFile)) {
          broadcastGenericError();
          loadingFile = "";
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Merge-load errors are dropped silently and the file is not flagged, so a later
        // loadAndMerge can try it again.
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        if (!intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.extra.MERGE_AND_DELETE", false)
         && filename != null && filename.equals(loadingFile)) {
          broadcastGenericError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Acts only on broadcasts for savingFile. Whatever the outcome, it clears savingFile first and
   * then loads pendingFilename if one is waiting.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // The save counts from when it started, so changes made while it ran stay unsaved.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFile = "";
          // loadFile would clear pendingFilename itself only when the file is not already loading,
          // so it is cleared here in every case.
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // lastSaveTime is left alone, so a cancelled save leaves the cache marked changed.
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // As with cancellation, a failed save keeps the cache marked changed, so the next
        // saveCurrentCache tries again.
        String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastGenericError();
          savingFile = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }
}
