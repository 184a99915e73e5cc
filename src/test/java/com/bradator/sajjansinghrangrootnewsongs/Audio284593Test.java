package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio284593_playlist.json");
		start(null);
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Placeholder tone 3", title(1));
		assertTrue(saved.exists());
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
		controller.pause().stop().destroy();

		start(null);
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
		assertEquals(4, list().getAdapter().getItemCount());

		menu(R.id.refresh);
		assertEquals(ManagerStatus.SAVED, Audio284593_PlaylistManager.readStatus(screen));
		assertEquals(4, list().getAdapter().getItemCount());
	}
}
