package com.valdedex.lagureligiislamioffline;

/**
 * Forwards a track load result to the activity together with the item this listener was created
 * for.
 */
final class Audioplayer_1587655393_d2d3f00dd7$16 implements TrackLoader.Listener 
{
	final Audioplayer_1587655393_d2d3f00dd7 activity;
	final AudioItem item;
	
	
	Audioplayer_1587655393_d2d3f00dd7$16(Audioplayer_1587655393_d2d3f00dd7 paramMainActivity, AudioItem paramTrackItem)
	{
		this.activity = paramMainActivity;
		this.item = paramTrackItem;
	}

	@Override
	public final void onLoaded(TrackLoadStatus result)
	{
        	Audioplayer_1587655393_d2d3f00dd7.handleLoadResult(this.activity, this.item, result);
	}

	@Override
	public final void onError(String message, int type)
	{
		// Only types -3 and -1 update the activity's status message, and every other type is
		// ignored.
		switch(type)
		{
		case -3:
		case -1:
        		this.activity.statusMessage = message;
		default:
			;
		}
	}
}
