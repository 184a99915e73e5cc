/*
 * Shared test cases that each audio screen's subclass inherits. Every @Test here launches the
 * screen through ScreenTest's start or startWithSaved. It then works the screen by taps, options
 * menu items and row context-menu groups, and checks the views, the audio and cache services
 * reached through host, toasts, dialogs and started intents. A local HttpServer made by serve
 * answers for remote songs and for a stream's status page; its fields count status requests and
 * can hold every answer on a latch, so a test can act while a download or lookup is still in
 * flight. device() grants every right a job needs, and a test withdraws one before starting the
 * screen to take a refusal path.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every job of an audio screen, started from the launcher as a user would: playback, the
 * modes, sharing, track info, setting a tone and the download cache. Each screen's test runs
 * them through its own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public abstract class ScreenJobsTest extends ScreenTest {

	/**
	 * Group ids of the row context-menu items that offers, item and choose match on; RINGTONE and
	 * ALARM also come back as the request codes of the storage permission prompt, as
	 * withoutStorageTheRationaleOrThePromptComesFirst checks.
	 */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	private HttpServer server;
	/**
	 * Counts requests for /7.html only, so a test can tell whether a second lookup asked the
	 * server again.
	 */
	final AtomicInteger statusRequests = new AtomicInteger();
	// while set, the server's answers wait for it
	volatile CountDownLatch heldBody;
	/**
	 * Counts answers that have reached the heldBody wait, so a test knows a request is being held
	 * before it acts.
	 */
	final AtomicInteger heldAnswers = new AtomicInteger();

	/**
	 * JUnit runs ScreenTest's mediaInfo before this method, so host already exists here; mounted
	 * storage, a GSM phone and the write-settings right let every job succeed unless a test takes
	 * one away.
	 */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		phone(TelephonyManager.PHONE_TYPE_GSM);
		mayWriteSettings(true);
	}

	@After
	public void stopServer() {
		// Held answers are released first so their handler threads don't sit out the five-second
		// wait, then the server stops with no grace delay.
		if (heldBody != null)
			heldBody.countDown();
		if (server != null)
			server.stop(0);
	}

	/**
	 * Serves a stream's 7.html status page and any other path as 50,000 bytes of audio; returns
	 * the base address.
	 */
	String serve(final String statusPage, final long delayMs) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the returned address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only this path is the status page; every other path, such as /stream or /song.mp3,
			// gets the audio body.
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			if (status)
				statusRequests.incrementAndGet();
			try {
				// Every answer waits delayMs, then, while heldBody is set, until it is counted
				// down or five seconds pass.
				Thread.sleep(delayMs);
				if (heldBody != null) {
					heldAnswers.incrementAndGet();
					heldBody.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// An interrupted handler sends no response at all.
				return;
			}
			// The 50,000 zero bytes are the length aDownloadIsKeptAndPlaysFromItsFile expects of
			// the kept file.
			byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[50000];
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// No trailing slash: callers append a path such as /stream or /song.mp3.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * PHONE_TYPE_NONE makes the screen drop the ringtone item and refuse a ringtone, as the
	 * ringtone tests check.
	 */
	static void phone(int type) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
	}

	/**
	 * Sets the WRITE_SETTINGS app op for this app's uid and package; a denial is MODE_ERRORED,
	 * which sends the screen to ask for the right on the system settings screen.
	 */
	static void mayWriteSettings(boolean allowed) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Null when no sound of that type has been set, which the tests use to show that a refused job
	 * changed nothing.
	 */
	static Uri tone(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
	}

	/**
	 * True as soon as any item in the menu has the group id; checks what a row's menu offers
	 * without choosing it.
	 */
	static boolean offers(ContextMenuBuilder menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				return true;
		}
		return false;
	}

	/**
	 * Throws ClassCastException when the latest dialog is of another kind, such as the progress.
	 */
	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The button is a DialogInterface.BUTTON_ constant.
	 */
	void press(int button) {
		dialog().getButton(button).performClick();
		host.settle();
	}

	/** Asks for a row's track info and waits for the lookup to end. */
	Dialog trackInfo(int row) throws Exception {
		choose(rowMenu(row), TRACK_INFO);
		// Ends when the latest dialog is no longer a showing progress: either the info dialog
		// replaced it, or the progress was dismissed after a failure, and then the dialog returned
		// is that progress.
		ServiceRunner.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String shownText(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Null for a hidden field, so assertNull means the dialog left that field out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * The first start expands the bundled playlist file and saves the result, a later start
	 * loads the saved file, and Refresh expands the bundled file again in its place.
	 */
	void expandsSavesLoadsAndRefreshes() throws Exception {
		// The same file startWithSaved writes, so the second start below reads the two-track list
		// from it.
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath(screenName() + "_playlist.json");
		start(null);
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Placeholder tone 3", title(1));
		assertTrue(saved.exists());
		// The first screen is torn down fully before startWithSaved writes over the saved file and
		// starts a new one.
		controller.pause().stop().destroy();
		host.settle();

		startWithSaved(new String[] { "track_1.wav", "track_2.wav" }, new String[] { "One", "Two" }, null);
		assertEquals(2, list().getAdapter().getItemCount());
		menu(R.id.refresh);
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Placeholder tone 3", title(1));
		// The rewritten file holds the bundled titles again, not One and Two.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Placeholder tone 3"));

		// while the saved version plays, Refresh and leave the screen: the player gets the result
		controller.pause().stop().destroy();
		host.settle();
		startWithSaved(new String[] { "track_1.wav", "track_2.wav" }, new String[] { "One", "Two" }, null);
		tap(row(0));
		// Called directly rather than through menu, so nothing settles until the screen has been
		// paused and stopped, and the refresh result arrives after the screen has gone.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		controller.pause().stop();
		host.settle();
		// The player's playlist now has the four bundled tracks, while the track already playing
		// keeps its saved title.
		assertEquals(4, host.audioService.getPlaylist().size());
		assertEquals("One", host.audioService.getNowPlayingText());
	}

	// playback

	@Test
	public void opensWithItsPlaylistAndControls() throws Exception {
		start(null);
		assertEquals(screenName(), screen.getClass().getSimpleName());
		assertTrue(list().getAdapter().getItemCount() >= 3);
		assertEquals(title(1), ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		// Before anything plays, the title view shows No track and only the play button is
		// visible.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// the cache service is started as well as bound, so it outlives the screen
		assertTrue(host.services.started.stream().anyMatch(
				intent -> "com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.START".equals(intent.getAction())));
	}

	@Test
	public void aScreenLeftBeforeItsServicesConnectKeepsNoBinding() throws Exception {
		String name = getClass().getPackage().getName() + "." + screenName();
		// Built here instead of through start, so the activity only goes through create, start and
		// stop.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), name);
		// stopped before the bindings it asked for in onStart have connected
		Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).create().start().stop();
		host.settle();
		// An empty list means every bindService the screen made was undone by the time it stopped.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void tappingARowPlaysItAndPauseBlinksTheTime() throws Exception {
		start(null);
		tap(row(2));
		assertEquals(title(2), text(R.id.track_title));
		// 1:05 is the 65,000 ms duration that ScreenTest's media info provider gives every source
		// but BAD_URL: 65 s is one minute and five seconds.
		assertEquals("1:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Playing", state(2));

		tap(screen.findViewById(R.id.pause));
		assertTrue(host.audioService.isPaused());
		assertTrue(shown(R.id.play));
		View time = screen.findViewById(R.id.time_current);
		// Two reads 500 ms apart on the looper clock must differ, so the current-time view is
		// being toggled while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		int first = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(first != time.getVisibility());

		tap(screen.findViewById(R.id.play));
		assertTrue(host.audioService.isPlaying());
		// Resuming leaves the time view visible, whatever phase the blink was in.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextPreviousSeekAndStop() throws Exception {
		start(null);
		tap(row(0));
		tap(screen.findViewById(R.id.next));
		assertEquals(title(1), text(R.id.track_title));
		tap(screen.findViewById(R.id.prev));
		assertEquals(title(0), text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true; progress is in
		// milliseconds, so 30000 gives 30 s and 0:30.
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
		start(null);
		tap(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(screen.findViewById(R.id.indicator_repeat));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		// Shuffle on, and repeat first set by the indicator and then changed to all tracks from
		// the menu; both must survive the screen's destroy.
		controller.pause().stop().destroy();

		start(null);
		tap(row(0));
		// Checked after a track plays, since the audio service then holds the modes the new screen
		// restored.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
	}

	@Test
	public void sharesWhatPlaysAndARowsTrack() throws Exception {
		start(null);
		tap(row(2));
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The share text is Listening to plus the playing title; the row item below shares its own
		// row's title instead.
		assertEquals("Listening to " + title(2), shared.getStringExtra(Intent.EXTRA_TEXT));

		choose(rowMenu(1), SHARE);
		assertEquals("Listening to " + title(1), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackPlaysOnLaunch() throws Exception {
		// AutoPlayTrack is a row index: 1 plays the second row at launch with no tap.
		start(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(host.audioService.isPlaying());
		assertEquals(title(1), text(R.id.track_title));
	}

	@Test
	public void aTrackThatCannotPlayShowsTheErrorAsTitle() throws Exception {
		// BAD_URL gets no media info from ScreenTest's provider, so the second row can't be
		// prepared.
		startWithSaved(new String[] { "track_1.wav", BAD_URL }, new String[] { "One", "Broken" }, null);
		assertEquals(2, list().getAdapter().getItemCount());
		tap(row(1));
		// The failure shows in the title view as Unable to play followed by the row's title.
		assertEquals("Unable to play Broken", text(R.id.track_title));
	}

	// track info

	@Test
	public void aBundledTrackShowsItsTitleAndDescription() throws Exception {
		start(null);
		Dialog info = trackInfo(0);
		// The first dialog shown was the progress, which the info dialog replaced.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertEquals(title(0), shownText(info, R.id.title_text));
		assertEquals("A short placeholder sound.", shownText(info, R.id.description_text));
		assertNull(shownText(info, R.id.artist_text));

		// A recreate, as on rotation, must show the same info dialog again on the new screen.
		controller.recreate();
		screen = controller.get();
		host.settle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals(title(0), shownText(restored, R.id.title_text));
	}

	@Test
	public void aLookupUnderWayStartsAgainAfterARotation() throws Exception {
		start(null);
		String title = title(0);
		// Chosen without settling, so the lookup is still under way when the screen is recreated.
		screen.onContextItemSelected(item(rowMenu(0), TRACK_INFO));
		// rotated while the progress shows, before the new screen's playlist has loaded; the
		// framework then makes and prepares the progress dialog again, which Robolectric's
		// activity leaves out
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3);
		host.settle();
		ServiceRunner.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// The restarted lookup ends with the same track's title, read from the first screen.
		assertEquals(title, shownText(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void aRemoteFileShowsItsTags() throws Exception {
		String file = "http://127.0.0.1:9/tagged.mp3";
		// The tags are keyed by this exact data source with empty headers; the screen's retriever
		// only finds them if it opens the same one.
		DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sajjan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		// The third array gives each saved track's type; a file-type row has its tags read.
		startWithSaved(new String[] { file }, new String[] { "One" }, new String[] { "file" });
		Dialog info = trackInfo(0);
		assertEquals("Sajjan", shownText(info, R.id.artist_text));
		assertEquals("2018", shownText(info, R.id.year_text));
		// No album was registered, so that field stays hidden.
		assertNull(shownText(info, R.id.album_text));
	}

	@Test
	public void aLiveStreamShowsItsStatus() throws Exception {
		// Traced through the assertions below: 12 listeners, 40 most, 100 room, 30 unique, 128
		// kbps, and Song Title, which is added to the item's title after a blank line.
		String stream = serve("<html><body>12,1,40,100,30,128,Song Title</body></html>", 0);
		startWithSaved(new String[] { stream + "/stream" }, new String[] { "One" }, new String[] { "live" });
		Dialog info = trackInfo(0);
		assertEquals("One\n\nSong Title", shownText(info, R.id.title_text));
		assertEquals("The stream is on the air\nListeners: 12 (30 unique)\nMost listeners: 40\nRoom for 100 listeners\nBitrate: 128 kbps",
				shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void aBadStatusPageShowsTheItemAndIsNotAskedAgain() throws Exception {
		String stream = serve("<html><body>Welcome</body></html>", 0);
		startWithSaved(new String[] { stream + "/stream" }, new String[] { "One" }, new String[] { "live" });
		Dialog info = trackInfo(0);
		// A page without the status fields leaves the title as the item's own and hides the status
		// field.
		assertEquals("One", shownText(info, R.id.title_text));
		assertNull(shownText(info, R.id.shoutcast_text));
		info.dismiss();
		trackInfo(0);
		// Only one request reached the server, so the second lookup used the remembered result
		// instead of asking again.
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void aFailedOrLateLookupSaysSo() throws Exception {
		String file = "http://127.0.0.1:9/broken.mp3";
		// The retriever throws for the first row's source, which ends that lookup with the toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file, new HashMap<String, String>()),
				new IllegalArgumentException("not audio"));
		// The stream answers only after 3000 ms of real time.
		String stream = serve("<html><body>1,1,1,1,1,1,x</body></html>", 3000);
		startWithSaved(new String[] { file, stream + "/stream" }, new String[] { "One", "Two" }, new String[] { "file", "live" });
		choose(rowMenu(0), TRACK_INFO);
		ServiceRunner.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		choose(rowMenu(1), TRACK_INFO);
		// idleFor moves the looper clock 16 s at once while the answer is still seconds away in
		// real time, so this toast comes from a time limit on the main looper, not from the
		// answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressCancelsTheLookup() throws Exception {
		String stream = serve("<html><body>1,1,1,1,1,1,x</body></html>", 0);
		startWithSaved(new String[] { stream + "/stream" }, new String[] { "One" }, new String[] { "live" });
		// Set before choosing, so the status request stays held while the progress is cancelled.
		heldBody = new CountDownLatch(1);
		choose(rowMenu(0), TRACK_INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.settle();
		heldBody.countDown();
		// the lookups run one after another: once this has run, the cancelled one has answered
		CountDownLatch answered = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
		assertTrue(answered.await(5, TimeUnit.SECONDS));
		host.settle();
		// The same progress is still the latest dialog and no toast appeared, so the cancelled
		// lookup's late answer showed nothing.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ringtone, notification and alarm sound

	@Test
	public void theRingtoneIsOfferedOnlyWithAPhone() throws Exception {
		phone(TelephonyManager.PHONE_TYPE_NONE);
		start(null);
		// Each rowMenu call builds the menu anew, so it reflects the phone type at that moment.
		assertFalse(offers(rowMenu(0), RINGTONE));
		assertTrue(offers(rowMenu(0), ALARM));
		phone(TelephonyManager.PHONE_TYPE_GSM);
		assertTrue(offers(rowMenu(0), RINGTONE));
	}

	@Test
	public void grantedTheTrackBecomesTheTone() throws Exception {
		// With storage granted and the write-settings right from device(), choosing sets the tone
		// at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(null);
		choose(rowMenu(1), NOTIFICATION);
		// The notification sound now points into the media store; the alarm sound, not chosen,
		// stays unset.
		assertTrue(tone(RingtoneManager.TYPE_NOTIFICATION).toString().startsWith("content://media/"));
		assertNull(tone(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutTheRightToWriteSettingsTheUserIsAsked() throws Exception {
		mayWriteSettings(false);
		start(null);
		choose(rowMenu(0), ALARM);
		// Declining the explanation starts nothing.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());

		choose(rowMenu(0), ALARM);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// the user allows it there, and the storage permission is asked next
		mayWriteSettings(true);
		// The settings screen's result comes back with the right now allowed, and the job goes on
		// to the storage prompt.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void withoutStorageTheRationaleOrThePromptComesFirst() throws Exception {
		start(null);
		choose(rowMenu(0), RINGTONE);
		// No storage permission yet, so the screen asks for it with the menu group as the request
		// code.
		assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Granting it through the result callback completes the job kept under that request code.
		screen.onRequestPermissionsResult(RINGTONE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertNotNull(tone(RingtoneManager.TYPE_RINGTONE));

		// Once a rationale is due, a dialog explains first and its positive button leads to the
		// prompt.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(rowMenu(0), ALARM);
		assertTrue(dialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void streamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		startWithSaved(new String[] { "track_1.wav", "http://127.0.0.1:9/live" }, new String[] { "One", "Live" },
				new String[] { "file", "live" });
		// A live-type row can't become a tone; the refusal is a toast.
		choose(rowMenu(1), ALARM);
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		// Built while the phone is GSM, so it still offers the ringtone item; removing the phone
		// afterwards makes the screen refuse when the item is chosen.
		ContextMenuBuilder menu = rowMenu(0);
		phone(TelephonyManager.PHONE_TYPE_NONE);
		choose(menu, RINGTONE);
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

		// With storage unmounted, the notification sound is refused and stays unset.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(rowMenu(0), NOTIFICATION);
		assertEquals("No shared storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(tone(RingtoneManager.TYPE_NOTIFICATION));
	}

	// download cache

	String startWithASong() throws Exception {
		// An empty status page is enough here, since only the song path is fetched and it returns
		// the 50,000-byte body.
		String song = serve("", 0) + "/song.mp3";
		startWithSong(song);
		return song;
	}

	void startWithSong(String song) throws Exception {
		// Row 0 is a local file and row 1 the served song, both of type file.
		startWithSaved(new String[] { "track_1.wav", song }, new String[] { "One", "Song" }, new String[] { "file", "file" });
	}

	/** The screen is closed and the app's process ends; a new process starts with the same files. */
	void restart() {
		controller.pause().stop().destroy();
		host.settle();
		// The same call ScreenTest's reset makes after each test, done here before a new Host is
		// made; the files on disk are left in place.
		AudioCacheService.registerCache("audio_cache.dat", null);
		host = new Host();
	}

	@Test
	public void aDownloadIsKeptAndPlaysFromItsFile() throws Exception {
		String song = startWithASong();
		choose(rowMenu(1), TrackMenu.DOWNLOAD);
		// The row's state text reads Downloaded once the download has run.
		assertEquals("Downloaded", state(1));
		File file = new File(host.cacheService.getCachePath(song));
		// The kept file has the length the server sent.
		assertEquals(50000, file.length());

		choose(rowMenu(1), TrackMenu.PLAY_DOWNLOADED);
		assertTrue(host.audioService.isPlaying());
		// The player is private to AudioService, so reflection reads it to check which source it
		// was given.
		java.lang.reflect.Field player = AudioService.class.getDeclaredField("player");
		player.setAccessible(true);
		// Playing the download must give the player the cache file's path, not the song's address.
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf((MediaPlayer) player.get(host.audioService)).getDataSource());
	}

	@Test
	public void aKeptDownloadShowsAfterARestart() throws Exception {
		String song = startWithASong();
		choose(rowMenu(1), TrackMenu.DOWNLOAD);
		restart();
		startWithSong(song);
		// Under the new Host, the row still shows the kept file as downloaded.
		assertEquals("Downloaded", state(1));
	}

	@Test
	public void downloadAndPlayPlaysWhenDone() throws Exception {
		String song = startWithASong();
		choose(rowMenu(1), TrackMenu.DOWNLOAD_AND_PLAY);
		// Download and play starts the row playing once its file is kept.
		assertTrue(host.audioService.isPlaying());
		assertEquals("Song", host.audioService.getNowPlayingText());
		assertTrue(new File(host.cacheService.getCachePath(song)).exists());
	}

	@Test
	public void aDeletedDownloadDownloadsAfreshAndCancels() throws Exception {
		String song = startWithASong();
		choose(rowMenu(1), TrackMenu.DOWNLOAD);
		File file = new File(host.cacheService.getCachePath(song));
		choose(rowMenu(1), TrackMenu.DELETE_DOWNLOAD);
		// Deleting clears the state text and removes the file.
		ServiceRunner.await(() -> state(1).isEmpty());
		assertFalse(file.exists());

		heldBody = new CountDownLatch(1);
		// The downloader runs on its own thread so that the held answer doesn't block the test.
		host.services.onOwnThread.add(FileDownloader.class);
		choose(rowMenu(1), TrackMenu.DOWNLOAD);
		// Waits until the request is held at the server and the row shows Downloading, so the
		// cancel comes mid-download.
		ServiceRunner.await(() -> heldAnswers.get() == 1 && state(1).startsWith("Downloading"));
		assertEquals("Downloading", state(1));
		choose(rowMenu(1), TrackMenu.CANCEL_DOWNLOAD);
		ServiceRunner.await(() -> state(1).isEmpty());
		assertFalse(file.exists());
		// Cancelling leaves neither the file nor its .part file.
		assertFalse(new File(file.getPath() + ".part").exists());
	}

	@Test
	public void pauseRewindAndStopActOnTheCurrentTrack() throws Exception {
		start(null);
		tap(row(0));
		// At 20 s, so the rewind below can be seen to go back to 0.
		host.audioService.seekTo(20000);
		// These row-menu items act on the track that is playing.
		choose(rowMenu(0), TrackMenu.PAUSE);
		assertTrue(host.audioService.isPaused());
		choose(rowMenu(0), TrackMenu.REWIND);
		assertEquals(0, host.audioService.getPosition() / 1000);
		choose(rowMenu(0), TrackMenu.STOP);
		assertTrue(host.audioService.isStopped());
	}
}
