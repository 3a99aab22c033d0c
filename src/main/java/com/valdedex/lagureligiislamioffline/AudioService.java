package com.valdedex.lagureligiislamioffline;

/**
 * Playback's side of the playlist managers: it keeps the playlist that playback uses.
 */
public class AudioService {
    private static Playlist playbackPlaylist = null;

    /** A freshly loaded playlist becomes the one playback uses. */
    static synchronized void onPlaylistLoaded(final Playlist playlist) {
        playbackPlaylist = playlist;
    }

    /** An expanded playlist becomes the one playback uses. */
    static synchronized void onPlaylistExpanded(final Playlist expanded) {
        playbackPlaylist = expanded;
    }

    /** The playlist from before an expansion is released, if playback still holds it. */
    static synchronized void releasePlaylist(final Playlist previous) {
        if (playbackPlaylist == previous)
            playbackPlaylist = null;
    }
}
