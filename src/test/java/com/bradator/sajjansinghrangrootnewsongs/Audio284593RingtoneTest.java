package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio284593RingtoneTest extends ScreenTest {

	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

	static void phone(int type) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
	}

	static void mayWriteSettings(boolean allowed) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	static Uri tone(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
	}

	static boolean offers(ContextMenuBuilder menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				return true;
		}
		return false;
	}

	@org.junit.Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		host.settle();
	}

	@Test
	public void theRingtoneIsOfferedOnlyWithAPhone() throws Exception {
		phone(TelephonyManager.PHONE_TYPE_NONE);
		start(null, null);
		assertFalse(offers(rowMenu(0), RINGTONE));
		assertTrue(offers(rowMenu(0), ALARM));
		phone(TelephonyManager.PHONE_TYPE_GSM);
		assertTrue(offers(rowMenu(0), RINGTONE));
	}

	@Test
	public void grantedTheTrackBecomesTheTone() throws Exception {
		phone(TelephonyManager.PHONE_TYPE_GSM);
		mayWriteSettings(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(null, null);
		choose(rowMenu(1), NOTIFICATION);
		assertNotNull(tone(RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(tone(RingtoneManager.TYPE_NOTIFICATION).toString().startsWith("content://media/"));
		assertNull(tone(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutTheRightToWriteSettingsTheUserIsAsked() throws Exception {
		phone(TelephonyManager.PHONE_TYPE_GSM);
		mayWriteSettings(false);
		start(null, null);
		choose(rowMenu(0), ALARM);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());

		choose(rowMenu(0), ALARM);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// the user allows it there, and the storage permission is asked next
		mayWriteSettings(true);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		host.settle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void withoutStorageTheRationaleOrThePromptComesFirst() throws Exception {
		phone(TelephonyManager.PHONE_TYPE_GSM);
		mayWriteSettings(true);
		start(null, null);
		choose(rowMenu(0), RINGTONE);
		assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(RINGTONE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertNotNull(tone(RingtoneManager.TYPE_RINGTONE));

		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(rowMenu(0), ALARM);
		assertTrue(dialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void streamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
		Audio284593TrackInfoTest.savePlaylist("Audio284593/playlist_771104_679314_284593", "Audio284593_playlist.json",
				new String[] { "track_1.wav", "http://127.0.0.1:9/live" }, new String[] { "One", "Live" }, new String[] { "file", "live" });
		phone(TelephonyManager.PHONE_TYPE_GSM);
		mayWriteSettings(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(null, null);
		choose(rowMenu(1), ALARM);
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		ContextMenuBuilder menu = rowMenu(0);
		phone(TelephonyManager.PHONE_TYPE_NONE);
		choose(menu, RINGTONE);
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(rowMenu(0), NOTIFICATION);
		assertEquals("No shared storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(tone(RingtoneManager.TYPE_NOTIFICATION));
	}
}
