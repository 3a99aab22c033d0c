package com.valdedex.lagureligiislamioffline;

/**
 * The player screen with its own track-info listeners ($16 to $19) and info fields.
 */
public class Audioplayer_1587655395_0c404d0f8b extends Audioplayer {
    String trackInfoMessage;
    String infoYear;
    String infoGenre;
    String infoPath;
    boolean showingTrackInfo;

    static void access$2900(final Audioplayer_1587655395_0c404d0f8b activity, final AudioItem item, final TrackLoadStatus result) {
        activity.onLoadReceived(item, result);
    }

    static void access$4500(final Audioplayer_1587655395_0c404d0f8b activity) {
        activity.hideProgress();
    }

    static void access$4300(final Audioplayer_1587655395_0c404d0f8b activity) {
        activity.updateTrackInfo();
    }

    static void access$4700(final Audioplayer_1587655395_0c404d0f8b activity) {
        activity.updateControls();
    }

    @Override
    TrackLoader.Listener createLoadListener(final AudioItem item) {
        return new Audioplayer_1587655395_0c404d0f8b$16(this, item);
    }

    @Override
    TrackInfoListener createMetadataListener(final AudioItem item) {
        return new Audioplayer_1587655395_0c404d0f8b$17(this, item);
    }

    @Override
    Runnable createUpdateTask(final AudioItem item) {
        return new Audioplayer_1587655395_0c404d0f8b$18(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new Audioplayer_1587655395_0c404d0f8b$19(this);
    }

    @Override
    String getTrackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoPath);
    }

    @Override
    boolean isTrackInfoReady() {
        return showingTrackInfo;
    }
}
