package com.valdedex.lagureligiislamioffline;

/**
 * Does the same as AudioItemMetadataListener with no metadata, except the last notification is
 * removed before the fields are filled.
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
        owner.updateSeekBar();
        owner.removeLastNotification();
        owner.infoFilename = item.filename;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDetails = "";
        owner.infoItemTitle = item.title;
        owner.requestLastWakeLock();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
   }
}
