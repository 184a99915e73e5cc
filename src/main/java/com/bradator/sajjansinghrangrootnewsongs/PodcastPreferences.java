/*
 * Reads the player type from the app's private shared preferences, falling back to STREAM when
 * nothing has been stored.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.Context;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String stored = context.getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored text names no PlayerType
		// constant.
		return PlayerType.valueOf(stored);
	}
}
