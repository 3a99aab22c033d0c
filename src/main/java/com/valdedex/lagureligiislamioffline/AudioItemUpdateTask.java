package com.valdedex.lagureligiislamioffline;

/**
 * Does the same as AudioItemMetadataListener with no metadata, except the controls are updated
 * before the fields are filled.
 */
final class AudioItemUpdateTask implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    AudioItemUpdateTask(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.updateControls();
        owner.infoFilename = item.filename;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDetails = "";
        owner.infoItemTitle = item.title;
        owner.updateTrackInfo();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
   }
}
