/*
 * Runs the inherited checks against Audio284657 and adds the expandable-playlist test, which
 * requires a SAVED manager status. It also overrides the track-info tests: a bundled track shows
 * its asset name and no genre. A remote file shows genre and year from the metadata shadow, while
 * the album stays empty.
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
 * The jobs of screen Audio284657, whose playlist is expandable and whose track info shows a
 * file's genre, year and address.
 */
public class Audio284657Test extends ScreenJobsTest {

	@Override
	String screenName() {
		return "Audio284657";
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedAndRefreshed() throws Exception {
		expandsSavesLoadsAndRefreshes();
		assertEquals(ManagerStatus.SAVED, Audio284657_PlaylistManager.readStatus(screen));
	}

	@Override
	@Test
	public void aBundledTrackShowsItsTitleAndDescription() throws Exception {
		start(null);
		Dialog info = trackInfo(0);
		assertEquals(title(0), shownText(info, R.id.title_text));
		assertEquals("track_1.wav", shownText(info, R.id.location_text));
		// No tags are registered for the bundled asset, so the genre field has nothing to show.
		assertNull(shownText(info, R.id.genre_text));
	}

	@Override
	@Test
	public void aRemoteFileShowsItsTags() throws Exception {
		String file = "http://127.0.0.1:9/tagged.mp3";
		DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Punjabi");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		// An album tag is registered too, yet the dialog is expected to leave the album text null
		// on this screen.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rangroot");
		startWithSaved(new String[] { file }, new String[] { "One" }, new String[] { "file" });
		Dialog info = trackInfo(0);
		assertEquals("Punjabi", shownText(info, R.id.genre_text));
		assertEquals("2018", shownText(info, R.id.year_text));
		assertNull(shownText(info, R.id.album_text));
	}
}
