package com.valdedex.lagureligiislamioffline;

/**
 * The tags TrackLoader reads from a track; a tag the track lacks is empty.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String title, final String artist, final String album, final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
