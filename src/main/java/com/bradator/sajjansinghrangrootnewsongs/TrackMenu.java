/*
 * Builds the shared part of a track's context menu. The group id tells the handler which action
 * was picked, and the item id carries the track index. Which entries appear depends on the cache
 * record, whether its file exists, the item's type and the player state.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.view.ContextMenu;

import java.io.File;

/**
 * The cache and player actions of a row's context menu, under the group numbers every screen's
 * onContextItemSelected handles, with the track index as item id.
 */
final class TrackMenu {

	static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY_DOWNLOADED = 14,
			PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18, DELETE_DOWNLOAD = 19;

	private TrackMenu() {
	}

	/**
	 * Adds the actions that apply to the track: play (its download when it has one), download
	 * when it is cacheable and not downloaded, cancel while it downloads, delete its download,
	 * and pause, stop and rewind when service is playing it (null when it is not).
	 */
	static void addCacheAndPlayerActions(ContextMenu menu, int index, AudioItem item, CacheLoader cache, AudioService service) {
		final CacheItem record = item != null && cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
		// A track counts as downloaded only when the record is kept and its file is on disk. A
		// kept record whose file was deleted gets the download actions again.
		final boolean downloaded = record.keep && new File(cache.getCachePath(item.uri)).exists();
		menu.add(downloaded ? PLAY_DOWNLOADED : PLAY, index, 0,
				downloaded ? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
		// Live streams and items that cannot be cached never get download or cancel entries. A
		// track that is queued or downloading gets Cancel in place of the two download entries.
		if (downloaded) {
			menu.add(DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
		} else if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
			if (record.status == CacheItem.Status.QUEUED || record.status == CacheItem.Status.DOWNLOADING) {
				menu.add(CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(DOWNLOAD, index, 0, R.string.audio_context_menu_download);
			}
		}
		if (service != null) {
			if (service.isPlaying())
				menu.add(PAUSE, index, 0, R.string.audio_context_menu_pause);
			menu.add(STOP, index, 0, R.string.audio_context_menu_stop);
			menu.add(REWIND, index, 0, R.string.audio_context_menu_rewind);
		}
	}
}
