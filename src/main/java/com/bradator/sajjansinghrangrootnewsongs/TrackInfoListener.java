/*
 * Implemented by TrackInfoCallback; StreamInfoTask calls it from deliver.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Receives a file's tags, or null when it has none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
