/*
 * DelayedTask calls lookUp with a URL, which reads the file's tags with MediaMetadataRetriever,
 * and deliver passes the TrackInfo to the listener.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL.
 */
public class StreamInfoTask extends DelayedTask<String, TrackInfo> {

	private final TrackInfoListener callback;

	public StreamInfoTask(TrackInfoListener callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo lookUp(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed. release in finally frees the retriever even when
			// reading fails.
			retriever.setDataSource(url, new HashMap<String, String>());
			return AssetMetadataLoader.readTags(retriever);
		} finally {
			retriever.release();
		}
	}

	@Override
	protected void deliver(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
