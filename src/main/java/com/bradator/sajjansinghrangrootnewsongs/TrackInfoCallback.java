/*
 * Copies a TrackInfoListener result onto screen Audio284638. The item's title and description and
 * the tag fields go into the screen's trackInfo fields, and then the screen refreshes its track
 * info and shows dialog 2.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Clears dialog 3 and the timeout, then fills the track info fields and opens dialog 2. A null
 * result still opens it.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio284638 audio;
	final AudioItem item;

	TrackInfoCallback( Audio284638 inAudio, AudioItem inItem )
	{
		audio = inAudio;
		item = inItem;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		// Open the track info dialog
		audio.removeDialog( 3 );
		audio.removeTimeout();

		// Title and description come from the item, not from the tags, so they are shown even when
		// tag reading failed.
		audio.trackInfoTitle = item.title;

		// If the extended info source failed, replace with blank but at least open the dialog as something happened, even
		// if it was an error.
		if ( trackInfo != null )
		{
			// Genre is not copied on this path.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The Shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfo();

		audio.showingTrackInfo = true;
		audio.resetExpandTimeout();
		audio.showDialog( 2 );
	}
}
