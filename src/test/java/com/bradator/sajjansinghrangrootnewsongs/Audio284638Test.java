package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The jobs of screen Audio284638, whose playlist is expandable.
 */
public class Audio284638Test extends ScreenJobsTest {

	@Override
	String screenName() {
		return "Audio284638";
	}

	@Test
	public void theShuffleItemsAreHandled() throws Exception {
		start(null);
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
	}
}
