/*
 * Turns the TrackInfo read for one item into the owner's track info dialog. Old values are cleared
 * first. The title and description come from the item and the artist, album and year from the
 * info. The view is then refreshed and dialog 2 shown.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Holds the owner and item fixed at construction, so a result that arrives late still describes
 * the item that was asked about.
 */
final class Audio284613TrackInfoCallback implements TrackInfoListener {
    final Audio284613 owner;
    final AudioItem item;

    Audio284613TrackInfoCallback(Audio284613 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and old track info is cleared before the new values are set.
        owner.removeDialog(3);
        owner.clearTrackInfo();

        // The title always comes from the playlist item, never from the file's tags.
        owner.trackInfoTitle = item.title;

        // A null info still opens the dialog, with the artist, album and year blank rather than
        // left over from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // TrackInfo carries no stream status, so the shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Every field is set and the view refreshed before showDialog(2), so the dialog opens with
        // this item's values.
        owner.refreshTrackInfoView();

        owner.showingTrackInfo = true;
        owner.dismissProgressDialog();
        owner.showDialog(2);
    }
}
