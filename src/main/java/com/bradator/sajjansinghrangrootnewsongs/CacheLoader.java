/*
 * Interface for the download cache, keyed by track uri: queries for records, paths and tracking,
 * and commands to download, cancel, delete, and update status, flags and playback progress.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache.
 */
public interface CacheLoader {
	void setCurrentFile(String filename);

	void loadAndMerge(String filename);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteFromCache(String filename);

	CacheItem getCacheItem(String filename);

	boolean isTracked(String filename);

	String getCachePath(String filename);

	void setFlag(String key, boolean isCached);

	void setStatus(String key, CacheItem.Status newStatus);

	void updateProgress(String filename, int progress);
}
