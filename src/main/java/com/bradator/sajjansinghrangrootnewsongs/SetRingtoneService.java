/*
 * Runs on IntentService's worker thread. onHandleIntent reads the item, folder and type extras and
 * calls store. store builds the MediaStore row, gets the bytes from open (an asset, an
 * AudioCacheMap download or the URL) and returns the row's Uri, which becomes the default for that
 * type. Success or failure is always answered with a local broadcast that echoes the type.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (a bundled asset,
 * a downloaded file or a remote file) to shared storage, registers the copy with MediaStore as
 * that kind of sound and makes it the default. Answers RINGTONE_SET, or ERROR with a readable
 * MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra and action name read or sent starts with this prefix, so callers must use the
	 * same full names.
	 */
	private static final String PREFIX = "com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is no track to store, so no reply is broadcast either.
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// Defaults to TYPE_RINGTONE when the caller sets no type, and the same value is echoed in
		// either reply.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			Uri tone = store(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, tone);
			reply = new Intent(PREFIX + "RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well, so a null item or a SecurityException from
			// setting the default still produces an ERROR reply. The message's title is empty when
			// item is null.
			e.printStackTrace();
			reply = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE",
					getString(R.string.unable_to_set_tone, item != null ? item.title : "", String.valueOf(e.getMessage())));
		}
		// Every category on an intent must appear in a receiver's IntentFilter, so receivers have
		// to list CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// An empty or null folder means uri is the asset path itself; folder "tones" and uri
		// "a.mp3" open "tones/a.mp3".
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
		String downloaded = AudioCacheMap.cachedFile(item.uri);
		if (downloaded != null)
			return new FileInputStream(downloaded);
		return new URL(item.uri).openStream();
	}

	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// Keeps what follows the last slash; with no slash, lastIndexOf gives -1 and the whole uri
		// is the name.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		InputStream in = open(item, folder);
		try {
			// From Q on, the row is inserted first with a relative path and the bytes are written
			// through the returned Uri. Before Q, the file is written directly and then registered
			// by its absolute DATA path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException(getString(R.string.media_store_refused));
				copy(in, getContentResolver().openOutputStream(uri));
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			File file = new File(dir, name);
			dir.mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
				throw new IOException(getString(R.string.media_store_refused));
			return uri;
		} finally {
			// The source stream is closed on every path; copy closes the destination itself.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}
}
