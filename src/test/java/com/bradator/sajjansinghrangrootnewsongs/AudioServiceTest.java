/*
 * Tests AudioService through its start actions, with Robolectric's ShadowMediaPlayer in place of
 * real playback and a playlist built from the Audio284613 resource arrays. Every media source
 * reports a 5000 ms duration, and each new player's shadow is recorded, so a test can count how
 * many players the service created. send() delivers an action and then runs the main looper until
 * idle, so every step is finished before the next assertion. reset() clears the shadow's static
 * provider and listener so they do not reach other test classes.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";

	/**
	 * One entry per MediaPlayer the service creates; a size of 1 after pause and play means the
	 * player was kept.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceRunner.resetBroadcasts();
		// MediaInfo(5000, 0): each source lasts 5000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		service = Robolectric.buildService(AudioService.class).create().get();
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// The playlist id, the same path PlaylistManagerTest uses for its screen, so a reload with
		// this id matches.
		builder.playlistPath = "Audio284613/playlist_771104_679314_284613";
		playlist = builder.addTracks(app, R.array.Audio284613_track_files, R.array.Audio284613_track_titles,
				R.array.Audio284613_track_descriptions, R.array.Audio284613_track_types).build();
		service.setPlaylist(playlist);
	}

	@After
	public void reset() {
		ShadowMediaPlayer.resetStaticState();
	}

	/**
	 * Actions that take no track are sent with index -1.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playingShowsItsNotificationAndResumingKeepsThePlayer() {
		send(service.getPlayAction(), 1);
		assertEquals("Placeholder tone 2", shadowOf(shadowOf(service).getLastForegroundNotification())
				.getContentText());

		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, players.size());
	}

	@Test
	public void stopEndsTheService() {
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);
		assertTrue(shadowOf(service).isStoppedBySelf());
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
		// Identity, not equality, proves the loaded object itself was taken.
		assertTrue(service.getPlaylist() == fresh);
		assertEquals(2, fresh.getCurrentIndex());
	}
}
