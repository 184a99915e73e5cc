/*
 * Reads a packaged track's artist, album, year and genre tags through a MediaMetadataRetriever.
 * lookUp() takes an asset file descriptor, builds a TrackInfo from it and always releases the
 * retriever and closes the descriptor. deliver() hands the result, possibly null, to the
 * TrackInfoListener given at construction.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track through its asset descriptor.
 */
public class AssetMetadataLoader extends DelayedTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener callback;

	public AssetMetadataLoader(TrackInfoListener callback) {
		this.callback = callback;
	}

	/**
	 * The tags a retriever with its data source set holds; null when it holds none.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// Null only when all four tags are missing, so a listener can tell an untagged file from a
		// partly tagged one. For example, a file with just a year still yields an info object.
		return info.artist == null && info.album == null && info.year == null && info.genre == null ? null : info;
	}

	@Override
	protected TrackInfo lookUp(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor points into the packaged app file, so the start offset and
			// length limit the retriever to this asset's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} finally {
			// The finally block runs on success and on exception, so both resources are released
			// either way. The descriptor is closed here, and a caller must not use it after
			// execute().
			retriever.release();
			afd.close();
		}
	}

	@Override
	protected void deliver(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
