/*
 * Runs the inherited checks against Audio284638 plus the shared expand, save, load and refresh
 * sequence, without checking the manager's status afterwards.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import org.junit.Test;

/**
 * The jobs of screen Audio284638, whose playlist is expandable.
 */
public class Audio284638Test extends ScreenJobsTest {

	@Override
	String screenName() {
		return "Audio284638";
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedAndRefreshed() throws Exception {
		expandsSavesLoadsAndRefreshes();
	}
}
