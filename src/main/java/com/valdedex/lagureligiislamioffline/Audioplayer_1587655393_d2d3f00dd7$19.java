package com.valdedex.lagureligiislamioffline;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1587655393_d2d3f00dd7$19 implements Runnable 
{
	final Audioplayer_1587655393_d2d3f00dd7 activity;
	
	Audioplayer_1587655393_d2d3f00dd7$19(Audioplayer_1587655393_d2d3f00dd7 paramMainActivity)
	{
		this.activity = paramMainActivity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
        	Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
