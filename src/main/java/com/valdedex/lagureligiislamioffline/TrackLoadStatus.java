package com.valdedex.lagureligiislamioffline;

/**
 * What TrackLoader reports for one track: whether it loaded, and its tags (null when it has none).
 */
final class TrackLoadStatus {
    final boolean loaded;
    final TrackInfo info;

    TrackLoadStatus(final boolean loaded, final TrackInfo info) {
        this.loaded = loaded;
        this.info = info;
    }
}
