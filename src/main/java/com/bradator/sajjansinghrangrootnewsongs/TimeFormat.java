/*
 * Turns a millisecond count into a clock-style string, dropping partial seconds.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Formats a time in ms as "m:ss", with hours as "h:mm:ss".
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	public static String format(int ms) {
		// Negative input counts as zero. 3725000 ms is 3725 s and gives "1:02:05"; 65000 ms gives
		// "1:05".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}
