/*
 * Loads one saved cache file on a worker thread, registers the resulting map with
 * AudioCacheService, and reports the outcome in a local broadcast whose action ends in the result
 * word. The reply repeats the file name and the MERGE_AND_DELETE request, so a receiver can act on
 * it without keeping any state of its own.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map with
 * {@link AudioCacheService#registerCache} and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is no file name to load and nothing to echo, so no reply is sent.
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			// The map is registered only after readFile returns, so a missing or unreadable file
			// leaves any earlier registration under this name in place.
			AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", filename);
		// MERGE_AND_DELETE defaults to false when the request left it out.
		reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
