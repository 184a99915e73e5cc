/*
 * Listener that fills the activity's track fields for one AudioItem from a TrackInfo result, then
 * refreshes the view, dismisses the progress dialog and shows dialog 2. Title and URI come from
 * the item, and the album is always left empty.
 */
package com.bradator.sajjansinghrangrootnewsongs;

final class Audio284657TrackInfoCallback implements TrackInfoListener {

	Audio284657TrackInfoCallback(Audio284657 audio,
		AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio284657.clearTrackInfo(outer);
		outer.trackTitle = item.title;

		// A null result gives empty strings rather than nulls for artist, genre and year.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackGenre = info.genre;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackGenre = "";
			outer.trackYear = "";
		}
		outer.trackAlbum = "";

		outer.trackHref = item.uri;
		Audio284657.refreshTrackInfoView(outer);
		outer.showTrackInfo = true;
		Audio284657.dismissProgressDialog(outer);
		outer.showDialog(2);
	}

	private final Audio284657 outer;
	private final AudioItem item;

}
