package com.valdedex.lagureligiislamioffline;

/**
 * Receives the tags of a loaded track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo metadata);
}
