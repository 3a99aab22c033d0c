/*
 * Fills the Audioplayer's info fields from one item's track metadata and shows the info dialog:
 * dialog 3 is removed and progress hidden first, blank strings stand in when metadata is null,
 * trackInfoAvailable is set before updateControls runs, and dialog 2 is shown last.
 */
package com.valdedex.lagureligiislamioffline;

final class AudioItemMetadataListener implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer owner;

    AudioItemMetadataListener(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        owner.removeDialog(3);

        owner.hideProgress();
        owner.infoFilename = item.filename;
        if (metadata != null) {
            owner.infoTitle = metadata.title;
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
        }
        else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoDetails = "";
        owner.infoItemTitle = item.title;
        owner.updateTrackInfo();
        owner.trackInfoAvailable = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
