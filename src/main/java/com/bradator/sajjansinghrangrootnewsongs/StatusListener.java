/*
 * Callback that receives a record's key together with its new cache status.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Told of every status change of an {@link AudioCacheMap}'s records.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
