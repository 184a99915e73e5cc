/*
 * Base of the per-screen tests. mediaInfo makes a fresh Host for each test, start launches the
 * screen named by the subclass's screenName through host.launch, and the controller and activity
 * are kept in fields for the helpers. The helpers act as a user would and call host.settle after
 * each action, before the test looks. startWithSaved first writes a playlist file so the screen
 * starts with known tracks. The row helpers read rows the RecyclerView has laid out.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts a screen from the launcher with the app's services running, and works it as a user
 * would: taps, menus and a row's context menu.
 */
public abstract class ScreenTest {

	/**
	 * Port 1 address for which the media info provider below answers null, so a track with it
	 * fails to prepare.
	 */
	static final String BAD_URL = "http://127.0.0.1:1/broken.mp3";

	Host host;
	ActivityController<? extends Activity> controller;
	Activity screen;

	/** The screen's class name, such as "Audio284593". */
	abstract String screenName();

	@Before
	public void mediaInfo() {
		// Every other source reports a 65,000 ms duration, shown as 1:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL))
				? null : new ShadowMediaPlayer.MediaInfo(65000, 0));
		host = new Host();
	}

	@After
	public void reset() {
		ShadowMediaPlayer.resetStaticState();
		// Runs after each test; ScreenJobsTest's restart makes the same call.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	void start(Intent extras) throws Exception {
		controller = host.launch(screenName(), extras);
		screen = controller.get();
	}

	String playlistId() {
		// Drops the first five characters of the name: for Audio284593 the id ends in _284593.
		return screenName() + "/playlist_771104_679314_" + screenName().substring(5);
	}

	/**
	 * Resource id of the array named screen_track_suffix; getIdentifier gives 0 when the app has
	 * no such array.
	 */
	int array(String suffix) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(screenName() + "_track_" + suffix, "array",
				RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * The screen starts with a saved playlist of these tracks: an expandable screen loads it on
	 * start, any other once its playlist manager is asked to LOAD it.
	 */
	void startWithSaved(String[] uris, String[] titles, String[] types) throws Exception {
		// Written under screen_playlist.json before start, so the screen's first load can see it.
		Playlist saved = new Playlist.PlaylistExpander(playlistId(), "Saved").expand(uris, titles,
				new String[] { "About one", "About two", "About three" }, types).build();
		new Playlist.Loader(saved).write(RuntimeEnvironment.getApplication(), screenName() + "_playlist.json");
		start(null);
		// A screen with the files and types arrays loads the saved file by itself; otherwise, for
		// Audio284593, the class Audio284593_PlaylistManager is started with action
		// Audio284593.PlaylistManager.action.LOAD, once '_' becomes '.', and a maximum age of 0.
		if (!Playlist.isExpandable(screen, array("types"), array("files"))) {
			String manager = "com.bradator.sajjansinghrangrootnewsongs." + screenName() + "_PlaylistManager";
			screen.startService(new Intent(manager.replace('_', '.') + ".action.LOAD", null, screen, Class.forName(manager))
					.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json")
					.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
			host.settle();
		}
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/**
	 * Null for a row the layout has not placed.
	 */
	View row(int index) {
		return list().getLayoutManager().findViewByPosition(index);
	}

	String title(int row) {
		return ((AudioListAdapter) list().getAdapter()).getItem(row).title;
	}

	String state(int row) {
		return ((TextView) row(row).findViewById(R.id.state)).getText().toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void tap(View view) {
		view.performClick();
		host.settle();
	}

	void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
	}

	/** The row's context menu, as a long press builds it. */
	ContextMenuBuilder rowMenu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the last item in the group, and fails the test if there is none.
	 */
	MenuItem item(ContextMenuBuilder menu, int group) {
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				chosen = menu.getItem(i);
		}
		assertNotNull("menu offers group " + group, chosen);
		return chosen;
	}

	void choose(ContextMenuBuilder menu, int group) {
		screen.onContextItemSelected(item(menu, group));
		host.settle();
	}
}
