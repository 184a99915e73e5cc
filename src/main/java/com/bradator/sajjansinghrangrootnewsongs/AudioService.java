/*
 * Owns one MediaPlayer at a time together with a Playlist, and turns play, pause, stop, next and
 * previous intents into playback. Every track goes through startCurrent, which releases the old
 * player, builds a new one and prepares it in the background; onPrepared, onCompletion and onError
 * then move the state on and ignore callbacks from players already replaced. setState is the one
 * place that copies the state into the playlist, turns the foreground on or off, and broadcasts
 * STATE_CHANGED. A static reference to the running instance lets managers on worker threads hand
 * in new playlists, which adopt applies on the main thread.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a {@link Playlist} with {@link MediaPlayer}: bundled tracks from the assets
 * ("folder/file"), downloaded files from the cache, remote files and live streams by URL. Screens bind it through
 * {@link LocalBinder} and drive it with intents; it reports through local broadcasts and keeps
 * playing in the foreground after they unbind. The playlist managers tell it of fresh playlists
 * from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.bradator.sajjansinghrangrootnewsongs.audio.action.";
	private static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";
	private static final String BROADCAST = "com.bradator.sajjansinghrangrootnewsongs.broadcast.";
	private static final String CHANNEL = "playback";
	private static final int NOTIFICATION_ID = 1;

	// the running service, for the managers' static hooks
	private static volatile AudioService running;

	/**
	 * The track to play when a playlist arrives while {@link #setStartOnLoad start on load} is
	 * set.
	 */
	public int startIndex;
	/**
	 * Set when a play request must wait for a playlist to load; adopt then plays startIndex and
	 * clears it.
	 */
	private boolean startOnLoad;
	/**
	 * Null accepts whichever playlist arrives first; otherwise it must equal the playlist's id or
	 * ownerId.
	 */
	private String awaitedPlaylistId;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Kept between intents: a request without PLAYER_TYPE keeps the last value, which every
	 * STATE_CHANGED broadcast carries.
	 */
	private int playerType;
	/**
	 * Binds minus unbinds; STOP ends the service only when this reaches zero.
	 */
	private int boundClients;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this)
			running = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		boundClients++;
		return new LocalBinder<>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		boundClients++;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boundClients--;
		// Returning true makes later binds go through onRebind, which also counts them, so the
		// count stays balanced.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// An intent without an action does nothing, and START_NOT_STICKY keeps the system from
		// restarting the service for it.
		if (action == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Only when no playlist is held; with a playlist the index is played at once and the
			// load intent is ignored.
			if (playlist == null && loadIntent != null) {
				// started by a finished download: load the playlist, then play the track
				startIndex = index;
				setStartOnLoad(true);
				awaitedPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent clears the wait, so a playlist arriving later is not
					// played by itself.
					setStartOnLoad(false);
				}
			} else {
				play(index);
			}
		} else if (action.equals(getPauseAction())) {
			pause();
		} else if (action.equals(getStopAction())) {
			stop();
			// Playback stops, but the service stays alive while screens are still bound to it.
			if (boundClients <= 0)
				stopSelf();
		} else if (action.equals(getNextAction())) {
			skip(true);
		} else if (action.equals(getPrevAction())) {
			skip(false);
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPrevAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null)
			repeatMode = playlist.repeatMode;
	}

	public void setStartOnLoad(boolean startOnLoad) {
		this.startOnLoad = startOnLoad;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	/**
	 * A track is loaded in the player: playing or paused.
	 */
	public boolean hasTrack() {
		return currentItem != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * The position in the track in ms, -1 when unknown.
	 */
	public int getPosition() {
		// Limited to Playing and Paused, the states in which a prepared player exists; while
		// Preparing it reports -1.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in ms, -1 when unknown (and for live streams).
	 */
	public int getDuration() {
		int duration = hasTrack() ? player.getDuration() : -1;
		// Normalizes any non-positive duration to -1, which covers live streams.
		return duration > 0 ? duration : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		// Also written to the playlist, so a playlist adopted later takes the mode with it through
		// setPlaylist.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			// The broadcast reports the requested position, sent right away rather than when the
			// seek finishes.
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/**
	 * Plays the track at index, or resumes it when it is the paused current track. -1 plays the
	 * current track, or the first one in play order when there is none.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		// -1 means the current index, which can still be invalid if no track was chosen yet.
		if (index == -1)
			index = playlist.getCurrentIndex();
		// Resumes only if the item at that index is still the one loaded, so a replaced playlist
		// with a different track there restarts playback instead.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areEqual(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// An invalid index falls back to next with MANUAL, which picks a track in play order; if
		// next returns false, nothing plays.
		if (playlist.isValidIndex(index))
			playlist.setCurrentIndex(index);
		else if (!playlist.next(Playlist.AdvanceReason.MANUAL))
			return;
		startCurrent();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
	}

	private void skip(boolean forward) {
		if (playlist == null)
			return;
		if (forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())
			startCurrent();
	}

	/**
	 * Prepares the playlist's current track asynchronously; onPrepared starts it.
	 */
	private void startCurrent() {
		// The old player is released first, so only one exists and late callbacks from it fail the
		// identity checks.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// Sent before preparing, so screens show the new track even when preparing then fails.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
				// folder the uri is the asset path.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + '/' + currentItem.uri : currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// A downloaded copy that still exists on disk is played in place of the remote
				// uri.
				String downloaded = AudioCacheMap.cachedFile(currentItem.uri);
				player.setDataSource(downloaded != null ? downloaded : currentItem.uri);
			}
			// Preparing is set before prepareAsync, which starts the foreground notification while
			// the track loads.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Any failure setting the source, such as a missing asset or a bad uri, stops playback
			// and broadcasts the error.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player)
			return;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// next with COMPLETED decides from the playlist's repeat and shuffle modes whether there
		// is a following track; if there is none, playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			startCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void fail() {
		String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// Foreground only while preparing or playing; pausing or stopping removes the notification
		// and lets the service be stopped.
		if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else
			stopForeground(true);
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private android.app.Notification buildNotification() {
		// The channel must exist on Android O and later before the notification is posted;
		// creating it again with the same id is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.build();
	}

	private void send(Intent intent) {
		// The receivers' filters include CATEGORY_DEFAULT, and every broadcast sent here carries
		// it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A manager loaded a playlist: the service takes it in place of its own version of it, or
	 * plays from it when it was waiting for it.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		adopt(playlist);
	}

	/**
	 * A manager expanded a playlist: the service takes it in place of its own version of it.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		adopt(playlist);
	}

	/**
	 * On the main thread, a playlist with tracks replaces the service's version of the same
	 * playlist, staying on the track the service is on.
	 */
	private static void adopt(final Playlist fresh) {
		// Playlists with no tracks are ignored, so a failed or empty load never replaces a working
		// playlist.
		if (fresh == null || fresh.size() == 0)
			return;
		// Managers call from worker threads, while the service's fields are used on the main
		// thread, so the work is posted there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// The same object is already held, so there is nothing to replace.
				if (service == null || service.playlist == fresh)
					return;
				// The waiting case: no playlist yet, start on load set, and an awaited id that is
				// null or equals the playlist's ownerId or id.
				if (service.playlist == null && service.startOnLoad && (service.awaitedPlaylistId == null
						|| service.awaitedPlaylistId.equals(fresh.ownerId) || service.awaitedPlaylistId.equals(fresh.id))) {
					service.setStartOnLoad(false);
					service.setPlaylist(fresh);
					service.play(service.startIndex);
				} else if (fresh.isSamePlaylist(service.playlist)) {
					AudioItem current = service.playlist.getCurrentItem();
					// Moves the new playlist to the playing track: a track at index 3 before and 5
					// now becomes current at 5; if the track is gone, the new playlist keeps its
					// own index.
					if (current != null && fresh.indexOf(current) != -1)
						fresh.setCurrentIndex(fresh.indexOf(current));
					service.setPlaylist(fresh);
				}
			}
		});
	}
}
