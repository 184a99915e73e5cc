/*
 * Failure action for a track info fetch in an Audio284649 activity: it removes dialog 3 and shows
 * a long toast instead of opening any info dialog.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.widget.Toast;

final class Audio284649TrackInfoFailedRunnable implements Runnable
{
  final Audio284649 activity;

  Audio284649TrackInfoFailedRunnable(Audio284649 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed first so it does not stay up behind the message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
