/*
 * Forwards the result of loading one AudioItem to its Audioplayer: a finished load goes to
 * onLoadReceived with the item, while errors -3 and -1 only record the failing filename on the
 * owner.
 */
package com.valdedex.lagureligiislamioffline;

final class AudioItemLoadListener implements TrackLoader.Listener {
    final Audioplayer owner;
    final AudioItem item;

    AudioItemLoadListener(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackLoadStatus loadStatus) {
        owner.onLoadReceived(item, loadStatus);
    }

    @Override
    public final void onError(final String filename, final int error) {
        if ((error == -3) || (error == -1))
            owner.failedFilename = filename;
    }
}
