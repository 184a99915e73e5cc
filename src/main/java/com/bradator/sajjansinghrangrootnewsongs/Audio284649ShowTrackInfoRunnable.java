/*
 * Drives the Audio284649 activity in a fixed order. Dialog 3 is removed and its static clear and
 * dismiss helpers run. The item's title and uri are copied, its refresh helper runs, and
 * showingInfoDialog is set before showDialog(2) opens the info dialog.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Fallback that shows dialog 2 with only the item's title and location.
 */
final class Audio284649ShowTrackInfoRunnable implements Runnable
{
  final Audio284649 activity;
  final AudioItem item;

  Audio284649ShowTrackInfoRunnable(Audio284649 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio284649.clearTrackInfo(this.activity);
    Audio284649.dismissProgressDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    // Every other info field is blanked so nothing from an earlier item is shown.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.uri;
    Audio284649.refreshTrackInfoView(this.activity);
    this.activity.showingInfoDialog = true;
    this.activity.showDialog(2);
  }
}
