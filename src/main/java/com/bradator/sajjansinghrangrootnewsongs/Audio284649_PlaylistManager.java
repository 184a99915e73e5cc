/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through Playlist.Loader, EXPAND rebuilds the current playlist from
 * four string-array resources with Playlist.PlaylistExpander, and SAVE writes it back to a file.
 * The result of LOAD and EXPAND is kept in the static loadedPlaylist, which EXPAND and SAVE read,
 * so those two only have work to do after a playlist has been loaded or set. Each step records a
 * ManagerStatus in shared preferences so the static is* checks can read it from any component. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the loader or expander in
 * use.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio284649_PlaylistManager extends IntentService {
    public Audio284649_PlaylistManager() {
        super("Audio284649_PlaylistManager");
    }

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked after a load and before an
     * expand; nothing here clears it once set.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.Loader loader;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist; it is replaced after each successful load or
     * expand.
     */
    private static Playlist loadedPlaylist;

    /**
     * Every action and broadcast name used in this class starts with this prefix; the extra keys
     * do not.
     */
    public static String getActionPrefix(){
        return "com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.";
    }


    static Intent createLoadIntent(Context ctx, String filename){
        Intent i = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.LOAD",
            null, ctx, Audio284649_PlaylistManager.class);
        i.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Always load on
        // start-up.
        return i;
    }

    /**
     * Opens the file with a new Loader, kept in the field so a CANCEL can mark it, and reads it
     * only when it is fresh enough. Returns null after setting NOT_FOUND, STALE or ERROR_LOADING;
     * after a cancelled open that did not fail, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed())
                        setStatus(ManagerStatus.ERROR_LOADING);
                } else {
                    // Example: with the default limit of 86400000 ms, a file last modified two
                    // days ago has an age of 172800000, above the limit, so the status becomes
                    // STALE and null is returned. A zero or negative limit, as createLoadIntent
                    // passes, reads the file whatever its age, while a negative age counts as
                    // stale whenever a limit is set.
                    long age = now - this.loader.lastModified;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = this.loader.read(this);
                        setStatus(ManagerStatus.FRESH);
                        // AudioService is told about the playlist before this method returns, so
                        // before the PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(ManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws if the stored name no longer
     * matches a constant, so renaming a ManagerStatus constant breaks values already saved.
     */
    static ManagerStatus readStatus(ContextWrapper activity) {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences statusPrefs = activity.getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager",
            Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            String statusVal = statusPrefs.getString("STATUS", ManagerStatus.UNKNOWN.name());
            status = ManagerStatus.valueOf(statusVal);
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist){
        Audio284649_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist(){
        return Audio284649_PlaylistManager.loadedPlaylist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename, or sets ERROR_SAVING
     * and sends the error broadcast when the playlist is null, the filename is null or empty, or
     * the write throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(ManagerStatus.SAVING);

            this.loader = new Playlist.Loader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                setStatus(ManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and stores its name under STATUS. commit() writes synchronously
     * on this thread, so a readStatus call made after it returns sees the new value.
     */
    private void setStatus(ManagerStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = this.getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager",
            Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must set the failing status before
     * calling this; the filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        ManagerStatus status = Audio284649_PlaylistManager.readStatus(ctx);
        return (status == ManagerStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, and an expand can itself end by
     * calling savePlaylist.
     */
    static boolean isLoading(ContextWrapper ctx) {
        ManagerStatus status = Audio284649_PlaylistManager.readStatus(ctx);
        return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        ManagerStatus status = Audio284649_PlaylistManager.readStatus(ctx);
        return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left alone, so destroying the service does not mark a write
        // as cancelled; a running or pending load or expand is cancelled.
        if (this.status != ManagerStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.Loader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; each branch sets its in-progress
     * status first, so the is* checks report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(ManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and when it was
                // null the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A CANCEL that arrived during the load, whether on the service, the loader or
                    // the expander, turns the result into CANCELLED_LOADING even if a playlist was
                    // read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, so receivers that call
                            // getLoadedPlaylist get the new playlist.
                            Audio284649_PlaylistManager.setLoadedPlaylist(playlist);
                            loadedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            // A null playlist leaves the status loadPlaylist set, such as
                            // NOT_FOUND, STALE or ERROR_LOADING, and the STATUS extra tells
                            // receivers which.
                            Intent notFoundIntent = new Intent();
                            notFoundIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notFoundIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS", status.name());
                            notFoundIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(notFoundIntent);
                        }
                    } else {
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the current static playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast that has no filename or id.
                Playlist playlistToExpand = Audio284649_PlaylistManager.loadedPlaylist;
                String oldPlaylistId = null;
                if (playlistToExpand != null) {
                    oldPlaylistId = playlistToExpand.id;
                    Resources res;
                    String[] itemFiles = null;
                    String[] itemTitles = null;
                    String[] itemDescriptions = null;
                    String[] itemTypes = null;
                    boolean alsoSaveExpandedPlaylist = false;
                    String filename = null;

                    // Each resource id defaults to 0 when its extra is absent, so the caller has
                    // to supply real string-array ids: getStringArray throws
                    // Resources.NotFoundException for an unknown id, and nothing here catches it.
                    int files_res_id = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int types_res_id = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads
                    // SAVE_AFTER_EXPANDING, and if that is true, savePlaylist rejects it with
                    // ERROR_SAVING after the expand has succeeded.
                    if ("".equals(filename))
                        alsoSaveExpandedPlaylist = false;
                    else
                        alsoSaveExpandedPlaylist = intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before the expand starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null && (res = getResources()) != null) {
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            itemFiles = res.getStringArray(files_res_id);
                            itemTitles = res.getStringArray(titles_res_id);
                            itemDescriptions = res.getStringArray(descriptions_res_id);
                            itemTypes = res.getStringArray(types_res_id);

                            // The expanded playlist keeps the author, version, description and
                            // revision of the one it replaces; its id and title go to the
                            // expander's constructor.
                            expander.author = playlistToExpand.author;
                            expander.version = playlistToExpand.version;
                            expander.description = playlistToExpand.description;
                            expander.revision = playlistToExpand.revision;
                            playlist = expander.expand(itemFiles, itemTitles, itemDescriptions, itemTypes).build();
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(ManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio284649_PlaylistManager.setLoadedPlaylist(playlist);
                            loadedIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // The expanded playlist is stored and broadcast before saving, so a failed
                        // save changes the status to ERROR_SAVING without undoing the expand.
                        if (alsoSaveExpandedPlaylist)
                            savePlaylist(playlist, filename);

                    } else {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(ManagerStatus.SAVING);
                final String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME");
                // SAVE writes whichever playlist is currently loaded; if there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio284649_PlaylistManager.loadedPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
        // expander while onHandleIntent is still busy with an earlier intent. The intent is still
        // passed to super, which queues it for onHandleIntent as well.
        if (intent != null && "com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
