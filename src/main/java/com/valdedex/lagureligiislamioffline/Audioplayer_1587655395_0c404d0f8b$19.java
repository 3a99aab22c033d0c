package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

final class Audioplayer_1587655395_0c404d0f8b$19 implements Runnable {
	Audioplayer_1587655395_0c404d0f8b$19(Audioplayer_1587655395_0c404d0f8b audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1587655395_0c404d0f8b outer;
}
