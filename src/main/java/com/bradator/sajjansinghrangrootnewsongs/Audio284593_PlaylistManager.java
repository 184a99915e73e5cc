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
 * IntentService that loads, expands and saves playlists, one intent at a time, on its worker
 * thread. Results go out as local broadcasts. The latest status is also stored in shared
 * preferences, so other components can read it without sending an intent.
 */
public class Audio284593_PlaylistManager extends IntentService {

    // class state
    private static Playlist currentPlaylist;

    // instance state
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    private volatile Playlist.Loader protocolHandler;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. It is only ever set
     * to true, so every later LOAD or EXPAND on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * This prefix builds the actions and broadcasts. With its trailing dot removed, it is also the
     * shared preferences file name.
     */
    static final String PREFIX = "com.bradator.sajjansinghrangrootnewsongs.Audio284593.PlaylistManager.";

    // the intent extras use a prefix without the activity name
    private static final String EXTRA_PREFIX = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.";

    /**
     * Create an intent for {@link Audio284593_PlaylistManager} which loads a
     * playlist file.
     * <p>
     * Note: a successful load <b>overwrites</b> the <i>current</i> {@link Playlist}
     * associated with this manager.
     *
     * @param context  for the intent
     * @param filename of the playlist to load
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent i = new Intent(PREFIX + "action.LOAD", null,
                context, Audio284593_PlaylistManager.class);

        i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 accepts a file of any age. An intent without this extra gets the one-day
        // default in onHandleIntent instead.
        i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    /**
     * Try to load the file named <em>filename</em> with a
     * {@link Playlist.Loader}.
     *
     * @param filename   of the playlist
     * @param maxAgeMsec how old the file can be (in milliseconds) to accept as still "fresh";
     *                   0 or less accepts any age.
     *
     * @return the {@link Playlist} or null if unable to load it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsec) {

        Playlist playlist = null;

        // start loading the file
        protocolHandler = new Playlist.Loader();

        if (protocolHandler != null) {

            try {
                // reference time for the age check
                long now = System.currentTimeMillis();

                // throws FileNotFoundException if not found
                protocolHandler.open(this, filename);

                // When opening was cancelled or failed, nothing is read and null is returned. A
                // failure is ERROR_LOADING; a cancel is reported by the caller.
                if (!(protocolHandler.isCancelled() || protocolHandler.hasFailed())) {

                    long ageMsec = now - protocolHandler.lastModified;

                    // Example: with a max age of 86400000 ms, a file 90000000 ms old ends as STALE
                    // and null.
                    if (maxAgeMsec > 0 && (ageMsec < 0 || ageMsec > maxAgeMsec)) {

                        // data is older than specified or we don't trust the
                        // time
                        setStatus(ManagerStatus.STALE);
                        return playlist;
                    }

                    // loads within intent service
                    playlist = protocolHandler.read(this);

                    setStatus(ManagerStatus.FRESH);

                    // notify the service of the playlist
                    AudioService.onPlaylistLoaded(playlist);

                } else if (protocolHandler.hasFailed()) {

                    setStatus(ManagerStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fne) {

                setStatus(ManagerStatus.NOT_FOUND);
                return playlist;

            } catch (IOException oe) {

                oe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    /**
     * Check the status of the playlist manager.
     * <p>
     * This allows clients to quickly determine the manager's status, without
     * having to send it an intent.
     *
     * @param context for the shared preferences
     * @return status, either stored previously or
     * {@link ManagerStatus#UNKNOWN} by default
     */
    static ManagerStatus readStatus(ContextWrapper context) {

        ManagerStatus status = ManagerStatus.UNKNOWN;

        // The file name must match the one in setStatus, or stored statuses are never seen.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a ManagerStatus
            // constant.
            status = ManagerStatus.valueOf(prefs.getString("STATUS", status.name()));
        }

        return status;
    }

    public static String getActionPrefix() {

        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Try to save the {@link Playlist} to a file named
     * <em>filename</em>.
     *
     * @param playlist for the file
     * @param filename where to save it
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {

            setStatus(ManagerStatus.SAVING);

            protocolHandler = new Playlist.Loader(playlist);

            if (protocolHandler == null) {
                return;
            }

            try {
                protocolHandler.write(this, filename);

                setStatus(ManagerStatus.SAVED);

                Intent i = new Intent();
                i.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                broadcastManager.sendBroadcast(i);
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Store status for future use in the shared preferences, not in an intent's extra.
     *
     * @param status for the manager
     */
    private void setStatus(ManagerStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // this returns.
                edit.commit();
            }
        }
    }

    /**
     * Broadcast the latest status, with the filename and/or playlist id
     * if supplied.
     *
     * @param filename from which to load/expand the file
     * @param id       the {@link Playlist}'s identifier
     */
    private void broadcastError(String filename, String id) {

        Intent i = new Intent();

        i.setAction(PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the latest value passed to setStatus, so callers must set the status first.
        i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }

        if (id != null) {
            i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Check whether the stored status says the manager is expanding a playlist.
     *
     * @param context for the shared preferences
     * @return whether the manager is expanding or not
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == ManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
    }

    public Audio284593_PlaylistManager() {

        super("Audio284593_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // create a local broadcast manager so broadcast messages don't leave the process
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish. A running or pending load is marked cancelled.
        if (status != ManagerStatus.SAVING
                && protocolHandler != null && (protocolHandler.isRunning() || protocolHandler.isPending())) {
            protocolHandler.state = Playlist.Loader.FileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves playlists on the {@link IntentService}'s worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((PREFIX + "action.LOAD").equals(action)) {

                // store the loading status
                setStatus(ManagerStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                // 86400000 ms is one day, used only when the extra is missing.
                long maxAgeMsec = intent.getLongExtra(EXTRA_PREFIX
                        + "extra.MAX_AGE_MILLISECS", 86400000); // 1 day

                if ((filename == null) || "".equals(filename)) {

                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMsec);

                // This is checked after loading, so a cancel that arrives during the load wins
                // even if a playlist was read, and that playlist never becomes current.
                if (cancelled
                        || (protocolHandler != null && protocolHandler.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(ManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {

                    final Intent i = new Intent();

                    i.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // store the current status
                    i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(i);
                    return;
                }

                if (playlist != null) {

                    final Intent i = new Intent();

                    i.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // store the newly created playlist
                    setCurrentPlaylist(playlist);

                    i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(i);
                }

            } else if ((PREFIX + "action.EXPAND").equals(action)) {

                setStatus(ManagerStatus.EXPANDING);

                // the playlist must have been loaded into memory already
                Playlist current = getCurrentPlaylist();

                if (current == null) {

                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = current.id;

                // All four array ids default to 0, which is not a valid resource id.
                // getStringArray then throws Resources.NotFoundException, so callers must supply
                // every id.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX
                        + "extra.FILES_RES_ID", 0);

                int titlesResId = intent.getIntExtra(EXTRA_PREFIX
                        + "extra.TITLES_RES_ID", 0);

                int descriptionsResId = intent
                        .getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);

                int trackTypesResId = intent
                        .getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // A null filename passes this check. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean shouldSave = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_PREFIX
                        + "extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist;

                if (cancelled) {

                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                    return;

                } else if (current != null) {

                    Resources res = getResources();

                    if (res != null) {

                        playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);

                        if (playlistExpander != null) {

                            // read resources
                            String[] files = res.getStringArray(filesResId);

                            String[] titles = res.getStringArray(titlesResId);

                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);

                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);

                            // copy the settings of the loaded playlist
                            playlistExpander.tickerText = current.tickerText;

                            playlistExpander.tickerUrl = current.tickerUrl;

                            playlistExpander.htmlTags = current.htmlTags;

                            playlistExpander.extras = current.extras;

                            // do the expansion
                            playlist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();

                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }

                } else {
                    playlist = null;
                }

                // Cancellation is checked before the result, so a cancelled expansion never
                // becomes current.
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if (playlist != null) {

                    setStatus(ManagerStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which also becomes current.
                    AudioService.onPlaylistExpanded(playlist);

                    final Intent i = new Intent();

                    i.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // store the newly created playlist
                    setCurrentPlaylist(playlist);

                    i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING, SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }

                } else {

                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ((PREFIX + "action.SAVE").equals(action)) {

                setStatus(ManagerStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));

            } else if ((PREFIX + "action.CANCEL").equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Overrides {@link IntentService} to support cancellation of
     * background intent handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // flag the cancellation for the worker thread
            if ((PREFIX + "action.CANCEL").equals(action)) {

                // onStartCommand runs on the main thread as soon as the intent arrives, so the
                // worker sees this flag while it is still handling an earlier intent.
                cancelled = true;

                // instruct running work to cancel as soon as possible
                if (protocolHandler != null) {
                    protocolHandler.state = Playlist.Loader.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // cause service to destroy itself ASAP
                stopSelf();
            }
        }

        // This queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
