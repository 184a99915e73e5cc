/*
 * Launches the app's screens and runs its services together, so screen-level tests see both sides.
 * The constructor resets broadcasts and offers bindings for AudioService and AudioCacheService
 * through one ServiceRunner, keeping the instances it returns. launch() finds a launcher entry of
 * this app, brings its activity up with Robolectric and then calls settle(), which alternates
 * draining the services with idling the main thread before letting 20 ms of main-looper time pass.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app's screens as the device's launcher does, with its services run by a
 * {@link ServiceRunner}.
 */
final class Host {

	/**
	 * One runner serves both services, so draining it runs work that either has started.
	 */
	final ServiceRunner services = new ServiceRunner();
	AudioService audioService;
	AudioCacheService cacheService;

	Host() {
		ServiceRunner.resetBroadcasts();
		// The AudioService binding is offered with the START and PLAY actions; the returned
		// instance is kept so tests can call it directly.
		audioService = services.offerBinding(AudioService.class,
				"com.bradator.sajjansinghrangrootnewsongs.audio.action.START",
				"com.bradator.sajjansinghrangrootnewsongs.audio.action.PLAY");
		// The cast passes one null action; a bare null would be taken as the varargs array itself.
		cacheService = services.offerBinding(AudioCacheService.class, (String) null);
	}

	/** The launcher's entries of the manifest, in manifest order. */
	static List<ResolveInfo> launcherEntries() {
		// setPackage keeps the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
	}

	/**
	 * Starts the launcher entry whose class name ends with screen (the first entry when screen
	 * is null), with extra intent extras, and lets it settle.
	 */
	ActivityController<? extends Activity> launch(String screen, Intent extras) throws ClassNotFoundException {
		for (ResolveInfo entry : launcherEntries()) {
			String name = entry.activityInfo.name;
			// The first entry in manifest order whose class name ends with screen wins, so a short
			// suffix can match a screen other than the one meant.
			if (screen == null || name.endsWith(screen)) {
				Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(entry.activityInfo.packageName, name);
				if (extras != null)
					intent.putExtras(extras);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(name).asSubclass(Activity.class), intent).setup();
				settle();
				return controller;
			}
		}
		throw new ClassNotFoundException("No launcher entry " + screen);
	}

	/**
	 * Runs what the app started and the main thread's queue until both are empty, then lets a
	 * frame be drawn.
	 */
	void settle() {
		// Five fixed rounds, each of which may run work that the one before started; the loop does
		// not check whether anything is still pending.
		for (int i = 0; i < 5; i++) {
			services.drain();
			ServiceRunner.idle();
		}
		// Moving the main looper's clock 20 ms lets messages posted with a short delay, such as a
		// frame, run too.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}
}
