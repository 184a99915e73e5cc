/*
 * A Runnable that opens the owner's track info dialog (2) after removing dialog 3. It fills in
 * only the item's title and description.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Shows the track info dialog for an item with only its title and description, and blanks every
 * other field.
 */
final class Audio284613ShowTrackInfoRunnable implements Runnable {
    final Audio284613 owner;
    final AudioItem item;

    Audio284613ShowTrackInfoRunnable(Audio284613 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes and the old values are cleared before any field is set, so nothing from an
        // earlier track can show in dialog 2.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.dismissProgressDialog();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoView();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
