package com.valdedex.lagureligiislamioffline;

// Listener for the results and status reports of loading an audio item.
final class Audioplayer_1587655397_7e7865e397$16 implements TrackLoader.Listener
{
	final Audioplayer_1587655397_7e7865e397 player;
	final AudioItem item;
	Audioplayer_1587655397_7e7865e397$16(Audioplayer_1587655397_7e7865e397 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackLoadStatus r)
	{
		Audioplayer_1587655397_7e7865e397.access$2900(player, item, r);
	}
	
	@Override
	public final void onError(final String filename, final int status) {
		// The filename is recorded only for statuses -3 and -1; every other status report is
		// ignored.
		if (status == -3 || status == -1)
			player.failedFilename = filename;
	}
}
