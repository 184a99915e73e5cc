/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string when no track information can be shown.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.widget.Toast;

final class Audio284657TrackInfoFailedRunnable implements Runnable{

		Audio284657TrackInfoFailedRunnable(Audio284657 audio) {
			this.outer = audio;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}


		private final Audio284657 outer;
	}
