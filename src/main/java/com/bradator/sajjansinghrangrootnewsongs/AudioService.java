package com.bradator.sajjansinghrangrootnewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a {@link Playlist}. The playlist managers tell it of fresh playlists from their worker
 * threads.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	// the running service, for the managers' static hooks
	private static volatile AudioService running;

	private Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * A manager loaded a playlist: the service takes it in place of its own version of it.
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
		if (fresh == null || fresh.size() == 0)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service == null || service.playlist == fresh || !fresh.isSamePlaylist(service.playlist))
					return;
				AudioItem current = service.playlist.getCurrentItem();
				if (current != null && fresh.indexOf(current) != -1)
					fresh.setCurrentIndex(fresh.indexOf(current));
				service.playlist = fresh;
			}
		});
	}
}
