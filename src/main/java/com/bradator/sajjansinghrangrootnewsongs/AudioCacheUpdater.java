/*
 * Marks one track downloaded in a cache file that may not be loaded. It uses the registered map
 * when there is one, otherwise reads the file, and starts an empty map when no file exists yet. It
 * then writes the file and broadcasts SAVED or ERROR with every extra of the request copied. It
 * runs in the foreground under the saver's notification while it works.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: on SET_DOWNLOADED,
 * marks KEY downloaded at PATH in cache file AUDIO_CACHE_FILENAME and saves it, in the
 * foreground while it works, then answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Same prefix as the saver, so the extras of both services match.
	 */
	private static final String EXTRA = AudioCacheSaver.EXTRA;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply.
		if (intent == null || !"com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
			if (map == null) {
				// Only a missing file starts a new map; a corrupt one ends in ERROR, so its
				// records are not overwritten by an almost empty map.
				try {
					map = AudioCacheMap.readFile(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// The path and keep flag are set before the status, so a status listener on a
			// registered map sees a complete record when DOWNLOADED arrives.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.writeFile(this, filename);
			result = "SAVED";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all request extras, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back
		// unchanged.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
