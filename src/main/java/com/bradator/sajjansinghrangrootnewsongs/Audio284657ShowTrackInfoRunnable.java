/*
 * Runnable that shows the track dialog for one AudioItem without fetched metadata. It removes
 * dialog 3, clears the old track info and dismisses the progress dialog, fills in only the title
 * and URI with the other fields empty, refreshes the view and then shows dialog 2.
 */
package com.bradator.sajjansinghrangrootnewsongs;

final class Audio284657ShowTrackInfoRunnable implements Runnable{

		Audio284657ShowTrackInfoRunnable(Audio284657 audio,
			AudioItem item) {
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Audio284657.clearTrackInfo(outer);
			Audio284657.dismissProgressDialog(outer);
			outer.trackTitle = item.title;

			outer.trackArtist = "";
			outer.trackGenre = "";
			outer.trackYear = "";

			outer.trackAlbum = "";

			outer.trackHref = item.uri;
			Audio284657.refreshTrackInfoView(outer);
			outer.showTrackInfo = true;
			outer.showDialog(2);
		}


		private final Audio284657 outer;
		private final AudioItem item;
	}
