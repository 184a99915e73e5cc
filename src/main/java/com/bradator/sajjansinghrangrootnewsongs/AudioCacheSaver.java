/*
 * Saves a map already registered with AudioCacheService under FILENAME to the private file of that
 * name, running in the foreground because it is started with startForegroundService. The reply
 * names the file, and its action ends in SAVED or ERROR. A file name with no registered map gives
 * ERROR without touching the disk.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that private file, in the foreground while it
 * works, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Package-private so AudioCacheUpdater can use the same extra prefix.
	 */
	static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground at once.
	 */
	static void enterForeground(android.app.Service service) {
		// The updater shares this notification id, so both services show the same "saving"
		// notification.
		service.startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start, before super queues the intent, so the service is in the
		// foreground before any work begins.
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
		// Stays ERROR unless writeFile returns normally.
		String result = "ERROR";
		try {
			if (map != null) {
				map.writeFile(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		// IntentService stops itself after its last queued intent; removing the notification here
		// also clears it from the shade.
		stopForeground(true);
		super.onDestroy();
	}
}
