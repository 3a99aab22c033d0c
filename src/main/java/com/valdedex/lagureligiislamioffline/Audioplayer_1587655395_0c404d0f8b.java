/*
 * A player screen subclass whose callbacks record track details into its own fields: artist, album
 * and year from any TrackInfo received, title and asset path from the AudioItem, and genre always
 * empty. MetadataListener and UpdateTask both remove dialog 3, hide progress, refresh the info and
 * controls, set showingTrackInfo and show dialog 2; UpdateTask never uses TrackInfo. FailureTask
 * only removes dialog 3 and shows a long toast. LoadListener hands loaded results to
 * onLoadReceived with its item.
 */
package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

/**
 * The player screen with its own track-info listeners and info fields.
 */
public class Audioplayer_1587655395_0c404d0f8b extends Audioplayer {
    /**
     * Written by LoadListener.onError for types -3 and -1 only; other error types leave the
     * previous message in place.
     */
    String trackInfoMessage;
    String infoYear;
    String infoGenre;
    String infoPath;
    /**
     * Turned true by either fill helper and not reset anywhere in this class.
     */
    boolean showingTrackInfo;

    @Override
    TrackLoader.Listener createLoadListener(final AudioItem item) {
        return new LoadListener(this, item);
    }

    @Override
    TrackInfoListener createMetadataListener(final AudioItem item) {
        return new MetadataListener(this, item);
    }

    @Override
    Runnable createUpdateTask(final AudioItem item) {
        return new UpdateTask(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new FailureTask(this);
    }

    @Override
    String getTrackInfoText() {
        // Six fields in fixed order; the last is the item's asset path, and infoGenre is always
        // empty after either helper runs.
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoPath);
    }

    @Override
    boolean isTrackInfoReady() {
        return showingTrackInfo;
    }

    static final class LoadListener implements TrackLoader.Listener {
        LoadListener(Audioplayer_1587655395_0c404d0f8b audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onLoaded(TrackLoadStatus result) {
            outer.onLoadReceived(item, result);
        }

        @Override
        public final void onError(String message, int type) {
            // keep the message reported with status -3 or -1
            if (type == -3 || type == -1) {
                outer.trackInfoMessage = message;
            }
        }
        final Audioplayer_1587655395_0c404d0f8b outer;
        final AudioItem item;
    }

    static final class MetadataListener implements TrackInfoListener {
        MetadataListener(Audioplayer_1587655395_0c404d0f8b audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo metadata) {
            outer.removeDialog(3);
            outer.hideProgress();
            outer.infoTitle = item.title;
            // A null TrackInfo clears artist, album and year to empty strings so nothing from a
            // previous track remains.
            if (metadata != null) {
                outer.infoArtist = metadata.artist;
                outer.infoAlbum = metadata.album;
                outer.infoYear = metadata.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoGenre = "";
            outer.infoPath = item.path;
            outer.updateTrackInfo();
            // Set before updateControls here, while UpdateTask calls updateControls first.
            outer.showingTrackInfo = true;
            outer.updateControls();
            outer.showDialog(2);
        }
        final Audioplayer_1587655395_0c404d0f8b outer;
        final AudioItem item;
    }

    static final class UpdateTask implements Runnable {
        UpdateTask(Audioplayer_1587655395_0c404d0f8b audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {

            outer.removeDialog(3);
            outer.hideProgress();
            outer.updateControls();
            outer.infoTitle = item.title;
            // No TrackInfo is consulted on this path: artist, album, year and genre are all
            // emptied.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoGenre = "";
            outer.infoPath = item.path;
            outer.updateTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audioplayer_1587655395_0c404d0f8b outer;
        final AudioItem item;
    }

    static final class FailureTask implements Runnable {
        FailureTask(Audioplayer_1587655395_0c404d0f8b audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            // Leaves the info fields and showingTrackInfo as they were; only the dialog and the
            // toast change.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1587655395_0c404d0f8b outer;
    }
}
