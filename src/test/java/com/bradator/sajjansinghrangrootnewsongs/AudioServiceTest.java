package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String BROADCAST = "com.bradator.sajjansinghrangrootnewsongs.broadcast.";
	private static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";
	private static final String BAD_URL = "http://127.0.0.1:1/broken.mp3";

	private final List<String> states = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceRunner.resetBroadcasts();
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL))
				? null : new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "ERROR", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED" })
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (intent.getAction().endsWith("STATE_CHANGED"))
					states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.playlistPath = "Audio284613/playlist_771104_679314_284613";
		playlist = builder.addTracks(app, R.array.Audio284613_track_files, R.array.Audio284613_track_titles,
				R.array.Audio284613_track_descriptions, R.array.Audio284613_track_types).build();
		service.setPlaylist(playlist);
	}

	@After
	public void reset() {
		ShadowMediaPlayer.resetStaticState();
	}

	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void complete() {
		players.get(players.size() - 1).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsATrackThenPausesAndResumes() {
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Placeholder tone 2", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());
		assertTrue(service.hasTrack());
		assertEquals("Placeholder tone 2", shadowOf(shadowOf(service).getLastForegroundNotification())
				.getContentText());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, players.size());
	}

	@Test
	public void nextAndPreviousChangeTrack() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Placeholder tone 2", service.getCurrentItem().title);
		send(service.getPrevAction(), -1);
		assertEquals("Placeholder tone 1", service.getCurrentItem().title);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		send(service.getPlayAction(), 1);
		complete();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		complete();
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		complete();
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		send(service.getPlayAction(), 2);
		complete();
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void seeksAndStops() {
		send(service.getPlayAction(), 0);
		service.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1200, service.getPosition());
		Intent moved = broadcasts.get(broadcasts.size() - 1);
		assertEquals(1200, moved.getIntExtra(EXTRA + "SEEK_POSITION", 0));

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aTrackThatCannotPlayReportsAnErrorAndStops() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio284613/remote", "Remote");
		Playlist remote = builder.expand(new String[] { BAD_URL }, new String[] { "Broken" }, null, null).build();
		service.setPlaylist(remote);
		send(service.getPlayAction(), 0);
		Intent error = null;
		for (Intent broadcast : broadcasts) {
			if (broadcast.getAction().endsWith("ERROR"))
				error = broadcast;
		}
		assertEquals("Unable to play Broken", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aLoadedVersionOfThePlaylistReplacesTheServicesKeepingItsTrack() {
		send(service.getPlayAction(), 2);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		builder.playlistPath = playlist.id;
		Playlist fresh = builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio284613_track_files,
				R.array.Audio284613_track_titles, R.array.Audio284613_track_descriptions, R.array.Audio284613_track_types).build();
		AudioService.onPlaylistLoaded(fresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist() == fresh);
		assertEquals(2, fresh.getCurrentIndex());
	}
}
