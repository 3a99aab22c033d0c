package com.valdedex.lagureligiislamioffline;

/**
 * Listener for loading track info for one item. The loaded result is handed to the outer player
 * along with that item.
 */
final class Audioplayer_1587655395_0c404d0f8b$16 implements TrackLoader.Listener {
	Audioplayer_1587655395_0c404d0f8b$16(Audioplayer_1587655395_0c404d0f8b audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackLoadStatus loadresult) {
		Audioplayer_1587655395_0c404d0f8b.access$2900(outer, item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// keep the message reported with status -3 or -1
		if (i == -3 || i == -1) {
			// Only the latest such message is kept; other values leave it unchanged.
			outer.trackInfoMessage = s;
		}
	}
	final Audioplayer_1587655395_0c404d0f8b outer;
	final AudioItem item;
}
