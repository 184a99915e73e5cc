/*
 * Fixed answers: every method returns a constant, so callers that branch on these settings always
 * take the same path.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * The download cache's settings: caching on, downloaded files kept, nothing downloaded
 * without being asked.
 */
public final class CachePrefs {

	private CachePrefs() {
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean keepFiles() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
