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
 * Starts a screen from the launcher with the app's services running, and works it as a user
 * would: taps, menus and a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public abstract class ScreenTest {

	static final String BAD_URL = "http://127.0.0.1:1/broken.mp3";

	Host host;
	ActivityController<? extends Activity> controller;
	Activity screen;

	@Before
	public void mediaInfo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL))
				? null : new ShadowMediaPlayer.MediaInfo(65000, 0));
		host = new Host();
	}

	@After
	public void reset() {
		ShadowMediaPlayer.resetStaticState();
	}

	void start(String name, Intent extras) throws Exception {
		controller = host.launch(name, extras);
		screen = controller.get();
	}

	View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.getLayoutManager().findViewByPosition(index);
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

	void choose(ContextMenuBuilder menu, int group) {
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				chosen = menu.getItem(i);
		}
		assertNotNull("menu offers group " + group, chosen);
		screen.onContextItemSelected(chosen);
		host.settle();
	}

}
