package com.valdedex.lagureligiislamioffline;

/**
 * One track of a playlist, as Playlist.Expander builds it from the track arrays: its asset lies at
 * path, which is the track type's folder followed by the file name.
 */
public class AudioItem {
    public final String filename;
    public final String title;
    public final String description;
    public final String path;

    AudioItem(final String filename, final String title, final String description, final String path) {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.path = path;
    }
}
