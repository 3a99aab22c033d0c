package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

// Reports that the track info could not be retrieved.
final class Audioplayer_1587655397_7e7865e397$19 implements Runnable
{
	final Audioplayer_1587655397_7e7865e397 player;
	Audioplayer_1587655397_7e7865e397$19(Audioplayer_1587655397_7e7865e397 player) {
		this.player = player;
	}
	@Override
	public final void run()
	{
		// Dialog 3 is removed first, so it does not stay open behind the error toast.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
