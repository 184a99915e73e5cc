package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of an audio screen, started from the launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio284593Test extends ScreenTest {

	@Test
	public void opensWithItsPlaylistAndControls() throws Exception {
		start(null, null);
		assertEquals("Audio284593", screen.getClass().getSimpleName());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Placeholder tone 3", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysItAndPauseBlinksTheTime() throws Exception {
		start(null, null);
		tap(row(2));
		assertEquals("Placeholder tone 4", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Playing", ((TextView) row(2).findViewById(R.id.state)).getText().toString());

		tap(screen.findViewById(R.id.pause));
		assertTrue(host.audioService.isPaused());
		assertTrue(shown(R.id.play));
		View time = screen.findViewById(R.id.time_current);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		int first = time.getVisibility();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(first != time.getVisibility());

		tap(screen.findViewById(R.id.play));
		assertTrue(host.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextPreviousAndSeek() throws Exception {
		start(null, null);
		tap(row(0));
		tap(screen.findViewById(R.id.next));
		assertEquals("Placeholder tone 3", text(R.id.track_title));
		tap(screen.findViewById(R.id.prev));
		assertEquals("Placeholder tone 1", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30, host.audioService.getPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatChangeAndPersist() throws Exception {
		start(null, null);
		tap(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(screen.findViewById(R.id.indicator_repeat));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		controller.pause().stop().destroy();

		start(null, null);
		tap(row(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
	}

	@Test
	public void sharesWhatPlaysAndARowsTrack() throws Exception {
		start(null, null);
		tap(row(3));
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Placeholder tone 2", shared.getStringExtra(Intent.EXTRA_TEXT));

		choose(rowMenu(1), 4);
		assertEquals("Listening to Placeholder tone 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackPlaysOnLaunch() throws Exception {
		start(null, new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(host.audioService.isPlaying());
		assertEquals("Placeholder tone 3", text(R.id.track_title));
	}

	@Test
	public void aTrackThatCannotPlayShowsTheErrorAsTitle() throws Exception {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio284593/playlist_771104_679314_284593", "Saved");
		Playlist saved = builder.expand(new String[] { "track_1.wav", BAD_URL }, new String[] { "One", "Broken" }, null, null).build();
		new Playlist.Loader(saved).write(RuntimeEnvironment.getApplication(), "Audio284593_playlist.json");
		start(null, null);
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		tap(row(1));
		assertEquals("Unable to play Broken", text(R.id.track_title));
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedAndRefreshed() throws Exception {
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio284593_playlist.json");
		start(null, null);
		assertTrue(saved.exists());
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
		controller.pause().stop().destroy();

		long written = saved.lastModified();
		start(null, null);
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		SystemClock.sleep(5);
		menu(R.id.refresh);
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
