/*
 * Runs the inherited checks against Audio284649 and overrides the two track-info tests for its
 * dialog. A bundled track shows its asset name as location and no description. A remote file shows
 * the tags supplied through Robolectric's metadata shadow, along with its address.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The jobs of screen Audio284649, whose track info shows a file's genre and address.
 */
public class Audio284649Test extends ScreenJobsTest {

	@Override
	String screenName() {
		return "Audio284649";
	}

	@Override
	@Test
	public void aBundledTrackShowsItsTitleAndDescription() throws Exception {
		start(null);
		Dialog info = trackInfo(0);
		assertEquals(title(0), shownText(info, R.id.title_text));
		assertEquals("track_1.wav", shownText(info, R.id.location_text));
		// The dialog is expected to show no description text for a bundled track on this screen.
		assertNull(shownText(info, R.id.description_text));
	}

	@Override
	@Test
	public void aRemoteFileShowsItsTags() throws Exception {
		// The DataSource is built from the same URL that StreamInfoTask passes to setDataSource,
		// so the shadow answers with these tags.
		String file = "http://127.0.0.1:9/tagged.mp3";
		DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sajjan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Punjabi");
		startWithSaved(new String[] { file }, new String[] { "One" }, new String[] { "file" });
		Dialog info = trackInfo(0);
		assertEquals("Sajjan", shownText(info, R.id.artist_text));
		assertEquals("Punjabi", shownText(info, R.id.genre_text));
		assertEquals(file, shownText(info, R.id.location_text));
	}
}
