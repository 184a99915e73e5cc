package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Receives a file's tags, or null when it has none.
 */
public interface ExpandCallback {
	void onTrackInfo(TrackInfo info);
}
