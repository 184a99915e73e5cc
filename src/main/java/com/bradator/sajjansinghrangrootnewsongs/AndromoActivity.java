/*
 * Base class for the app's screens. onCreate() first calls the subclass's no-argument
 * setContentView() hook, so every later findViewById() sees the layout. It then colours the status
 * bar, installs the toolbar as the action bar and turns on Up when the screen is a detail screen
 * or a parent can be reached. Two runnables posted to the window's decor view follow. One reports
 * the theme's primary colour to onToolbarSwatchReady() with no swatch (-1). The other calls
 * onDelayedAdLoad() one second later unless the screen is finishing. Up in onOptionsItemSelected()
 * starts the first entry of getParentClassNamesArray() and finishes this screen.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the no-argument
 * {@link #setContentView()} hook, sets up the toolbar and tells the screen its colours, offers Up
 * to a reachable parent screen, and asks the screen to load its ad once it is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Milliseconds between onCreate() posting the ad runnable and onDelayedAdLoad() running, so
	 * 1000 means one second after creation.
	 */
	private static final long AD_DELAY_MS = 1000;

	/**
	 * Tells whether a screen's parent screens can be started: each is a class of this app that
	 * the manifest declares.
	 */
	public static class ParentChecker {
		/**
		 * Returns false for a null or empty list, and as soon as one listed class is unknown to
		 * the package manager. It returns true only when every parent resolves, so one missing
		 * entry disables Up entirely.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0)
				return false;
			for (String parent : parents) {
				try {
					// getActivityInfo() throws NameNotFoundException for a class the manifest
					// doesn't declare, and that exception is what turns into false below.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}
			return true;
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** The class names of the screens above this one, nearest first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/**
	 * A detail screen gets the Up arrow even without a reachable parent, but
	 * onOptionsItemSelected() only handles Up itself when isParentReachable() is true. In every
	 * other case the click goes to the Activity implementation.
	 */
	protected abstract boolean isDetailActivity();

	/** Whether the screen colours the window itself; if not, the status bar takes the theme's dark colour. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * The toolbar's colours are known: its background and a palette swatch colour (-1 when
	 * there is none).
	 */
	protected void onToolbarSwatchReady(int newToolbarColor, int swatchColor) {
	}

	/** Called a moment after the screen is created, to load its ad. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// setStatusBarColor() exists only from API 21 (Lollipop), so older devices keep the status
		// bar from the theme.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves whatever action bar the theme supplies, which
			// may be none, so getSupportActionBar() below can return null.
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && (isDetailActivity() || isParentReachable()))
			actionBar.setDisplayHomeAsUpEnabled(true);
		// post() runs in a later main-thread message, after this onCreate() and the rest of the
		// subclass's onCreate() have returned, so overrides of onToolbarSwatchReady() find the
		// subclass's fields and views already set.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary), -1);
			}
		});
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A screen closed within the delay skips its ad load, so no ad work is started for
				// a finishing activity.
				if (!isFinishing())
					onDelayedAdLoad();
			}
		}, AD_DELAY_MS);
	}

	/**
	 * setTitle() shows on the toolbar because onCreate() has already made it the support action
	 * bar.
	 */
	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * For screens that inflate their own menu; the base screen adds no items of its own, so
	 * inflateLayout changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateLayout) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes to the nearest parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Index 0 is the nearest parent. With ParentChecker behind isParentReachable(), the
			// array has already been checked as non-empty and fully declared, so this lookup can't
			// fail.
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP returns to an existing instance of the parent in the task and closes the
			// screens above it, rather than stacking a second copy of the parent.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
