/*
 * A Runnable given to metadata tasks as their failure action, so the waiting screen learns that no
 * track info could be read.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio284613TrackInfoFailedRunnable implements Runnable {
    /**
     * The screen whose dialog is removed and which serves as the toast's Context; fixed at
     * construction.
     */
    final Audio284613 owner;


    Audio284613TrackInfoFailedRunnable(Audio284613 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
