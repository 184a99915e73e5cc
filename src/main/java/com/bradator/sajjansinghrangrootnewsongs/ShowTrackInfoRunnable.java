package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Shows track info from the item alone. Artist, album, year and Shoutcast are blanked so no values
 * from an earlier track remain.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio284638 audio;
	final AudioItem item;

	ShowTrackInfoRunnable( Audio284638 inAudio, AudioItem inItem )
	{
		audio = inAudio;
		item = inItem;
	}

	@Override
	public final void run()
	{
		// Remove the wait dialog, then show the track info dialog with the item's own details.
		audio.removeDialog( 3 );
		audio.removeTimeout();
		audio.resetExpandTimeout();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showTrackInfo();

		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
