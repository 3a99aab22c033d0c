/*
 * Removes dialog 3 on the owning Audioplayer and shows a long toast saying the track info could
 * not be obtained.
 */
package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audioplayer owner;

    TrackInfoFailureTask(final Audioplayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run () {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
