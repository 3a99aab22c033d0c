package com.valdedex.lagureligiislamioffline;

/**
 * Shows the track info dialog with only title and path, every metadata field cleared.
 */
final class Audioplayer_1587655395_0c404d0f8b$18 implements Runnable {
	Audioplayer_1587655395_0c404d0f8b$18(Audioplayer_1587655395_0c404d0f8b audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Audioplayer_1587655395_0c404d0f8b.access$4500(outer);
		// Called here before the fields are set, unlike the metadata listener.
		Audioplayer_1587655395_0c404d0f8b.access$4700(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoGenre = "";
		outer.infoPath = item.path;
		Audioplayer_1587655395_0c404d0f8b.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}                           

	final Audioplayer_1587655395_0c404d0f8b outer;
	final AudioItem item;
}
