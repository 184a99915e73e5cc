/*
 * Tests the playlist managers by running their handler directly and recording their local
 * broadcasts in arrival order. Most tests use Audio284593_PlaylistManager, and the last one
 * repeats save and load for the four other screens' managers. run() builds a new manager for each
 * intent, so state passes between steps only through what the managers keep statically, their
 * files, and the status they store in SharedPreferences, which readStatus and the is... checks
 * read back. The list is never cleared within a test, so indexes and "last broadcast" refer to
 * everything the test has caused so far.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast prefix of the Audio284593 manager; each screen's manager has its own.
	 */
	private static final String PREFIX = "com.bradator.sajjansinghrangrootnewsongs.Audio284593.PlaylistManager.";
	/**
	 * The extra keys carry no screen id, so they are the same for all five managers.
	 */
	private static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.";

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		ServiceRunner.resetBroadcasts();
		IntentFilter filter = new IntentFilter();
		// Registers five broadcast names for each of five screens, 25 actions in all, so every
		// manager's reply is captured.
		for (String screen : new String[] { "284593", "284613", "284638", "284649", "284657" }) {
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio" + screen + ".PlaylistManager.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Builds the Audio284593 screen's playlist from its resource arrays with the id used by the
	 * bundled playlist path.
	 */
	static Playlist screenPlaylist(Context context) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.playlistPath = "Audio284593/playlist_771104_679314_284593";
		return builder.addTracks(context, R.array.Audio284593_track_files, R.array.Audio284593_track_titles,
				R.array.Audio284593_track_descriptions, R.array.Audio284593_track_types).build();
	}

	/** Runs one intent through a new manager as the service does, returning the last broadcast. */
	private Intent run(Class<? extends android.app.IntentService> manager, Intent intent) {
		// The manager is built with the intent and then handled on this thread; idling the main
		// looper afterwards delivers its broadcasts, and the result is null only if none arrived.
		ManagerAccess.handle(Robolectric.buildService(manager, intent).create().get(), intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private Intent action(String name) {
		// An explicit intent to the Audio284593 manager with the given action name.
		return new Intent(PREFIX + "action." + name, null, app, Audio284593_PlaylistManager.class);
	}

	private Intent expandIntent(boolean save) {
		// EXPAND takes the four resource array ids, a file name, and whether to save once done.
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio284593_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio284593_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio284593_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio284593_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio284593_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	@Test
	public void savesAndLoadsThePlaylistBack() {
		Playlist playlist = screenPlaylist(app);
		playlist.setCurrentIndex(2);
		// The manager saves whatever playlist is held in its static current slot, set here with
		// index 2 chosen.
		Audio284593_PlaylistManager.setCurrentPlaylist(playlist);

		Intent saved = run(Audio284593_PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", "Audio284593_playlist.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
		// The stored status reads SAVED after a save and FRESH after the load below.
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(app));
		assertTrue(new File(app.getFilesDir(), "Audio284593_playlist.json").exists());

		// Cleared so the playlist read back can only have come from the file.
		Audio284593_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(Audio284593_PlaylistManager.class, Audio284593_PlaylistManager.createLoadIntent(app, "Audio284593_playlist.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist back = Audio284593_PlaylistManager.getCurrentPlaylist();
		assertEquals(ManagerStatus.FRESH, Audio284593_PlaylistManager.readStatus(app));
		assertTrue(back.isSamePlaylist(playlist));
		assertTrue(back.hasSameOrder(playlist));
		// The current index survives the round trip, as do the folder taken from the id and the
		// PLAYLIST type of item 1.
		assertEquals(2, back.getCurrentIndex());
		assertEquals("Audio284593", back.folder);
		assertEquals(AudioItem.Type.PLAYLIST, back.getItem(1).type);
	}

	@Test
	public void savingNothingIsAnError() {
		Audio284593_PlaylistManager.setCurrentPlaylist(null);
		Intent error = run(Audio284593_PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void missingStaleAndUnnamedFilesAreNotLoaded() throws Exception {
		// A missing file is not an error: it gives PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
		Intent missing = run(Audio284593_PlaylistManager.class, Audio284593_PlaylistManager.createLoadIntent(app, "none.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		new Playlist.Loader(screenPlaylist(app)).write(app, "old.json");
		// 20 ms of sleep makes the file older than the 10 ms MAX_AGE_MILLISECS, so the load
		// reports STALE.
		Thread.sleep(20);
		Intent stale = run(Audio284593_PlaylistManager.class, action("LOAD")
				.putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// An empty file name gives ERROR and leaves ERROR_LOADING as the stored status.
		Intent unnamed = run(Audio284593_PlaylistManager.class, action("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
		assertEquals(ManagerStatus.ERROR_LOADING, Audio284593_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandsTheBundledPlaylistFileKeepingTheIdAndSavesIt() {
		// A skeleton holding only the id: the expansion has to fill in tracks while keeping that
		// id.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.playlistPath = "Audio284593/playlist_771104_679314_284593";
		Audio284593_PlaylistManager.setCurrentPlaylist(skeleton.build());

		run(Audio284593_PlaylistManager.class, expandIntent(true));

		// EXPANDED comes before SAVED because SAVE_AFTER_EXPANDING is true; the expanded list has
		// four tracks in the order these checks give.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = Audio284593_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio284593/playlist_771104_679314_284593", expanded.id);
		assertEquals(4, expanded.size());
		assertEquals("track_3.wav", expanded.getItem(1).uri);
		assertEquals("Placeholder tone 4", expanded.getItem(2).title);
		assertEquals("track_2.wav", expanded.getItem(3).uri);
		assertTrue(new File(app.getFilesDir(), "Audio284593_playlist.json").exists());
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		// A valid file exists, so a load can fail only through the cancel.
		new Playlist.Loader(screenPlaylist(app)).write(app, "Audio284593_playlist.json");
		Audio284593_PlaylistManager manager = Robolectric.buildService(Audio284593_PlaylistManager.class).create().get();
		// The CANCEL reaches the manager through onStartCommand, before either handler call runs
		// on the same instance.
		manager.onStartCommand(action("CANCEL"), 0, 1);

		// Called directly, not through run(), to keep the same cancelled instance; the status is
		// read before any broadcast is delivered.
		manager.onHandleIntent(Audio284593_PlaylistManager.createLoadIntent(app, "Audio284593_playlist.json"));
		assertEquals(ManagerStatus.CANCELLED_LOADING, Audio284593_PlaylistManager.readStatus(app));

		Audio284593_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
		manager.onHandleIntent(expandIntent(false));
		// Both handlers' broadcasts arrive only now, in order: the load's CANCELLED_LOADING, then
		// the expansion's CANCELLED_EXPANDING, each as ERROR.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		for (Intent broadcast : broadcasts)
			assertEquals(PREFIX + "broadcast.ERROR", broadcast.getAction());
		// A cancelled expansion must not leave EXPANDING stored.
		assertFalse(Audio284593_PlaylistManager.isExpanding(app));
	}

	@Test
	public void statusReadersReportTheStoredStatus() {
		// Writes the raw STATUS string into the manager's preferences to test the readers alone:
		// EXPANDING counts for all three checks, SAVING only for saving-or-expanding.
		app.getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.Audio284593.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio284593_PlaylistManager.isExpanding(app));
		assertTrue(Audio284593_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio284593_PlaylistManager.isSavingOrExpanding(app));
		app.getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.Audio284593.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "SAVING").commit();
		assertFalse(Audio284593_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio284593_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void theOtherFourManagersSaveAndLoad() {
		Playlist playlist = screenPlaylist(app);
		savesAndLoads(Audio284613_PlaylistManager.class, Audio284613_PlaylistManager::setCurrentPlaylist,
				Audio284613_PlaylistManager::getCurrentPlaylist, playlist);
		savesAndLoads(Audio284638_PlaylistManager.class, Audio284638_PlaylistManager::setCurrentPlaylist,
				Audio284638_PlaylistManager::getCurrentPlaylist, playlist);
		savesAndLoads(Audio284649_PlaylistManager.class, Audio284649_PlaylistManager::setLoadedPlaylist,
				Audio284649_PlaylistManager::getLoadedPlaylist, playlist);
		savesAndLoads(Audio284657_PlaylistManager.class, Audio284657_PlaylistManager::setLoadedPlaylist,
				Audio284657_PlaylistManager::getLoadedPlaylist, playlist);
		assertEquals(ManagerStatus.FRESH, Audio284638_PlaylistManager.getStatus(app));
		// Expects getItem(7) on the loaded playlist to be null rather than to throw.
		assertNull(Audio284638_PlaylistManager.getCurrentPlaylist().getItem(7));
	}

	/** The manager saves the playlist it holds, and a LOAD brings the file's copy back in its place. */
	private void savesAndLoads(Class<? extends android.app.IntentService> manager, Consumer<Playlist> hold,
			Supplier<Playlist> held, Playlist playlist) {
		// The first 11 characters of the class name give the screen part, e.g.
		// "Audio284613_PlaylistManager" yields "Audio284613", which builds the prefix and the file
		// name.
		String screen = manager.getSimpleName().substring(0, 11);
		String prefix = "com.bradator.sajjansinghrangrootnewsongs." + screen + ".PlaylistManager.";
		hold.accept(playlist);
		Intent saved = run(manager, new Intent(prefix + "action.SAVE", null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
		// Emptying the slot makes the later check prove the LOAD put the file's copy there.
		hold.accept(null);
		Intent loaded = run(manager, new Intent(prefix + "action.LOAD", null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertTrue(held.get().isSamePlaylist(playlist));
		assertTrue(held.get().hasSameOrder(playlist));
	}
}
