package com.valdedex.lagureligiislamioffline;

/**
 * The player screen with its own track-info listeners ($16 to $19) and info fields.
 */
public class Audioplayer_1587655393_d2d3f00dd7 extends Audioplayer {
    String statusMessage;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    static void handleLoadResult(final Audioplayer_1587655393_d2d3f00dd7 activity, final AudioItem item, final TrackLoadStatus result) {
        activity.onLoadReceived(item, result);
    }

    static void hideProgress(final Audioplayer_1587655393_d2d3f00dd7 activity) {
        activity.hideProgress();
    }

    static void updateTrackInfo(final Audioplayer_1587655393_d2d3f00dd7 activity) {
        activity.updateTrackInfo();
    }

    static void updateControls(final Audioplayer_1587655393_d2d3f00dd7 activity) {
        activity.updateControls();
    }

    @Override
    TrackLoader.Listener createLoadListener(final AudioItem item) {
        return new Audioplayer_1587655393_d2d3f00dd7$16(this, item);
    }

    @Override
    TrackInfoListener createMetadataListener(final AudioItem item) {
        return new Audioplayer_1587655393_d2d3f00dd7$17(this, item);
    }

    @Override
    Runnable createUpdateTask(final AudioItem item) {
        return new Audioplayer_1587655393_d2d3f00dd7$18(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new Audioplayer_1587655393_d2d3f00dd7$19(this);
    }

    @Override
    String getTrackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoShown;
    }
}
