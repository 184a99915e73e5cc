package com.bradator.sajjansinghrangrootnewsongs;

import android.widget.Toast;

final class Audio284649TrackInfoFailedRunnable implements Runnable
{
  final Audio284649 activity;

  Audio284649TrackInfoFailedRunnable(Audio284649 audio284649)
  {
    this.activity = audio284649; }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first so it does not stay up behind
    // the message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
