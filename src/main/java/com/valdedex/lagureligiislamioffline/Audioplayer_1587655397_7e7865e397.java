package com.valdedex.lagureligiislamioffline;

/**
 * The player screen with its own track-info listeners ($16 to $19) and info fields.
 */
public class Audioplayer_1587655397_7e7865e397 extends Audioplayer {
    String aboutTitle;
    String aboutArtist;
    String aboutAlbum;
    String aboutYear;
    String aboutComment;
    String aboutDescription;
    boolean aboutReady;

    static void access$2900(final Audioplayer_1587655397_7e7865e397 activity, final AudioItem item, final TrackLoadStatus result) {
        activity.onLoadReceived(item, result);
    }

    static void access$4500(final Audioplayer_1587655397_7e7865e397 activity) {
        activity.hideProgress();
    }

    static void access$4300(final Audioplayer_1587655397_7e7865e397 activity) {
        activity.updateTrackInfo();
    }

    static void access$4700(final Audioplayer_1587655397_7e7865e397 activity) {
        activity.updateControls();
    }

    @Override
    TrackLoader.Listener createLoadListener(final AudioItem item) {
        return new Audioplayer_1587655397_7e7865e397$16(this, item);
    }

    @Override
    TrackInfoListener createMetadataListener(final AudioItem item) {
        return new Audioplayer_1587655397_7e7865e397$17(this, item);
    }

    @Override
    Runnable createUpdateTask(final AudioItem item) {
        return new Audioplayer_1587655397_7e7865e397$18(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new Audioplayer_1587655397_7e7865e397$19(this);
    }

    @Override
    String getTrackInfoText() {
        return lines(aboutTitle, aboutArtist, aboutAlbum, aboutYear, aboutComment, aboutDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return aboutReady;
    }
}
