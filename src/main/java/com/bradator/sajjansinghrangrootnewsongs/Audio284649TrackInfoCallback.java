/*
 * Receives the TrackInfo gathered for one AudioItem and shows it in the Audio284649 activity's
 * dialog 2. Title and location always come from the item, while artist, album and genre come from
 * the track. The progress helper runs only after the fields and the flag are set, just before
 * showDialog(2).
 */
package com.bradator.sajjansinghrangrootnewsongs;

final class Audio284649TrackInfoCallback implements TrackInfoListener
{
  final Audio284649 activity;
  final AudioItem item;

  Audio284649TrackInfoCallback(Audio284649 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
    // Dialog 3 is removed before dialog 2 is shown with the gathered info.
    this.activity.removeDialog(3);
    Audio284649.clearTrackInfo(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null track still opens dialog 2, with those three fields empty.
    if (track != null) {
      this.activity.infoArtist = track.artist;
      this.activity.infoAlbum = track.album;
      this.activity.infoGenre = track.genre;
    }
    else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.uri;
    Audio284649.refreshTrackInfoView(this.activity);
    // Set before showDialog so the flag is already true when dialog 2 is created.
    this.activity.showingInfoDialog = true;
    Audio284649.dismissProgressDialog(this.activity);
    this.activity.showDialog(2);
  }
}
