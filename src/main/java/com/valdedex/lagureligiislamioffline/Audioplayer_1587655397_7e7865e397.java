/*
 * A player screen subclass that gathers track details into its about fields and marks them ready.
 * MetadataListener takes the title and description from the AudioItem and artist, album and year
 * from any TrackInfo, while UpdateTask takes only the item's values. Both remove dialog 3, hide
 * progress, call updateTrackInfo, set aboutReady and show dialog 2. FailureTask removes dialog 3
 * and shows a long toast without touching the fields. LoadListener forwards load results to
 * onLoadReceived and records some error reports.
 */
package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

/**
 * The player screen with its own track-info listeners and info fields.
 */
public class Audioplayer_1587655397_7e7865e397 extends Audioplayer {
    String aboutTitle;
    String aboutArtist;
    String aboutAlbum;
    String aboutYear;
    String aboutComment;
    String aboutDescription;
    /**
     * Becomes true once either helper has filled the fields; nothing in this class clears it.
     */
    boolean aboutReady;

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
        // Six about fields in fixed order; aboutComment is always empty after either helper runs.
        return lines(aboutTitle, aboutArtist, aboutAlbum, aboutYear, aboutComment, aboutDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return aboutReady;
    }

    // Listener for the results and status reports of loading an audio item.
    static final class LoadListener implements TrackLoader.Listener
    {
        final Audioplayer_1587655397_7e7865e397 player;
        final AudioItem item;
        LoadListener(Audioplayer_1587655397_7e7865e397 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackLoadStatus result)
        {
            player.onLoadReceived(item, result);
        }

        @Override
        public final void onError(final String filename, final int status) {
            // Only statuses -3 and -1 store their first argument in the inherited failedFilename;
            // any other status is dropped.
            if (status == -3 || status == -1)
                player.failedFilename = filename;
        }
    }

    // Fills the About dialog with the item's details and the received metadata.
    static final class MetadataListener implements TrackInfoListener
    {
        final Audioplayer_1587655397_7e7865e397 player;
        final AudioItem item;
        MetadataListener(Audioplayer_1587655397_7e7865e397 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(TrackInfo metadata)
        {
            player.removeDialog(3);
            player.hideProgress();

            player.aboutTitle = this.item.title;
            // With no TrackInfo, artist, album and year are blanked so a previous track's values
            // do not remain.
            if (null != metadata) {
                player.aboutArtist = metadata.artist;
                player.aboutAlbum = metadata.album;
                player.aboutYear = metadata.year;
            } else {
                player.aboutArtist = "";
                player.aboutAlbum = "";
                player.aboutYear = "";
            }
            player.aboutComment = "";
            player.aboutDescription = this.item.description;

            player.updateTrackInfo();

            // Set before updateControls, so updateControls runs after the flag is already true.
            player.aboutReady = true;
            player.updateControls();
            player.showDialog(2);
        }
    }

    // Fills the About dialog with the item's details only.
    static final class UpdateTask implements Runnable
    {
        final Audioplayer_1587655397_7e7865e397 player;
        final AudioItem item;
        UpdateTask(Audioplayer_1587655397_7e7865e397 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }
        @Override
        public final void run()
        {
            player.removeDialog(3);
            player.hideProgress();
            // updateControls is called before the fields and aboutReady change, the opposite order
            // to MetadataListener.
            player.updateControls();

            // All values come from the item; artist, album, year and comment are emptied.
            player.aboutTitle = this.item.title;
            player.aboutArtist = "";
            player.aboutAlbum = "";
            player.aboutYear = "";
            player.aboutComment = "";
            player.aboutDescription = this.item.description;

            player.updateTrackInfo();

            player.aboutReady = true;
            player.showDialog(2);
        }
    }

    // Reports that the track info could not be retrieved.
    static final class FailureTask implements Runnable
    {
        final Audioplayer_1587655397_7e7865e397 player;
        FailureTask(Audioplayer_1587655397_7e7865e397 player) {
            this.player = player;
        }
        @Override
        public final void run()
        {
            player.removeDialog(3);
            // The about fields and aboutReady keep whatever they held before.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
