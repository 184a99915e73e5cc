/*
 * Points ScreenJobsTest's shared checks at Audio284593 and adds the expandable-playlist test,
 * which also requires the playlist manager to end in SAVED status.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The jobs of the launcher's first screen, whose playlist is expandable.
 */
public class Audio284593Test extends ScreenJobsTest {

	@Override
	String screenName() {
		return "Audio284593";
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedAndRefreshed() throws Exception {
		expandsSavesLoadsAndRefreshes();
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
	}
}
