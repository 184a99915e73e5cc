/*
 * A mutable per-track cache record; its volatile fields let download and playback threads see each
 * other's updates of path, status, keep and progress.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * The cache record of one track, kept by an {@link AudioCacheMap} under the track's uri.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One instance serves every empty() call, so a field set on it is seen by all of its callers.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/**
	 * The uri the record is kept under.
	 */
	public final String fileName;
	public volatile String path = "";
	public volatile Status status = Status.NONE;
	/**
	 * Whether the downloaded file is kept in the cache.
	 */
	public volatile boolean keep;
	/**
	 * Where playback of the track got to, in ms.
	 */
	public volatile int progress;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * One shared record of nothing.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
