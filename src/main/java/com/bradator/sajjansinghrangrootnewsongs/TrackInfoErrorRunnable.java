/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio284638 audio;

	TrackInfoErrorRunnable( Audio284638 inAudio )
	{
		audio = inAudio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );

		// Provide feedback that something went wrong
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
