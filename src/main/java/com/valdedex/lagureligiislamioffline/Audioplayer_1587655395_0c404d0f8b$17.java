package com.valdedex.lagureligiislamioffline;

/**
 * Fills the track info fields and replaces dialog 3 with dialog 2. Title and path always come from
 * the item; genre is always cleared.
 */
final class Audioplayer_1587655395_0c404d0f8b$17 implements TrackInfoListener {
	Audioplayer_1587655395_0c404d0f8b$17(Audioplayer_1587655395_0c404d0f8b audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}                           

	@Override
	public final void onTrackInfo(TrackInfo trackmetadata) {
		outer.removeDialog(3);
		Audioplayer_1587655395_0c404d0f8b.access$4500(outer);
		outer.infoTitle = item.title;
		if (trackmetadata != null) {
			outer.infoArtist = trackmetadata.artist;
			outer.infoAlbum = trackmetadata.album;
			outer.infoYear = trackmetadata.year;
		} else {
			// Null metadata leaves artist, album and year empty rather than showing the previous
			// track's values.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoGenre = "";
		outer.infoPath = item.path;
		Audioplayer_1587655395_0c404d0f8b.access$4300(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1587655395_0c404d0f8b.access$4700(outer);
		outer.showDialog(2);
	}
	final Audioplayer_1587655395_0c404d0f8b outer;
	final AudioItem item;
}
