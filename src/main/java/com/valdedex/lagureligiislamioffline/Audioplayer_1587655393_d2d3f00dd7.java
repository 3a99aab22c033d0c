/*
 * A player screen subclass that supplies its own load and track-info callbacks and keeps three
 * extra info strings, a status message and a ready flag. MetadataListener fills the info fields
 * from the item and any TrackInfo received, and UpdateTask fills them from the item alone. Both
 * helpers remove dialog 3, hide progress, call updateTrackInfo, set trackInfoShown and show dialog
 * 2. FailureTask only removes dialog 3 and shows a long toast. getTrackInfoText and
 * isTrackInfoReady read the fields these helpers write.
 */
package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

/**
 * The player screen with its own track-info listeners and info fields.
 */
public class Audioplayer_1587655393_d2d3f00dd7 extends Audioplayer {
    /**
     * Holds the message from the last onError call with type -3 or -1; other types leave it
     * unchanged.
     */
    String statusMessage;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set true by MetadataListener and UpdateTask; nothing in this class sets it back to false, so
     * it stays true once any track info has been filled.
     */
    boolean trackInfoShown;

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
        // Passes the three inherited info fields and this class's three, in this fixed order;
        // infoComment is always empty after either helper runs.
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoShown;
    }

    static final class LoadListener implements TrackLoader.Listener
    {
        final Audioplayer_1587655393_d2d3f00dd7 activity;
        final AudioItem item;


        LoadListener(Audioplayer_1587655393_d2d3f00dd7 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackLoadStatus result)
        {
            this.activity.onLoadReceived(this.item, result);
        }

        @Override
        public final void onError(String message, int type)
        {
            // The two listed cases fall through to an empty default, so only -3 and -1 change
            // statusMessage and every other type is ignored.
            switch(type)
            {
            case -3:
            case -1:
                this.activity.statusMessage = message;
            default:
                ;
            }
        }
    }

    static final class MetadataListener implements TrackInfoListener
    {
        final Audioplayer_1587655393_d2d3f00dd7 activity;
        final AudioItem item;

        MetadataListener(Audioplayer_1587655393_d2d3f00dd7 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo data)
        {
            this.activity.removeDialog(3);
            this.activity.hideProgress();
            this.activity.infoTitle = this.item.title;
            // Without TrackInfo, artist, album and year become empty strings rather than keeping
            // the previous track's values.
            if(data != null)
            {
                this.activity.infoArtist = data.artist;
                this.activity.infoAlbum = data.album;
                this.activity.infoYear = data.year;
            }
            else
            {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.updateTrackInfo();
            // Set after updateTrackInfo and before updateControls, so updateControls runs with the
            // flag already true.
            this.activity.trackInfoShown = true;
            this.activity.updateControls();
            this.activity.showDialog(2);
        }
    }

    static final class UpdateTask implements Runnable
    {
        final Audioplayer_1587655393_d2d3f00dd7 activity;
        final AudioItem item;

        UpdateTask(Audioplayer_1587655393_d2d3f00dd7 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.hideProgress();
            // Here updateControls runs before the fields and trackInfoShown are set, the reverse
            // of MetadataListener's order.
            this.activity.updateControls();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.updateTrackInfo();
            this.activity.trackInfoShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a long toast.
     */
    static final class FailureTask implements Runnable
    {
        final Audioplayer_1587655393_d2d3f00dd7 activity;

        FailureTask(Audioplayer_1587655393_d2d3f00dd7 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
