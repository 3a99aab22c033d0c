package com.valdedex.lagureligiislamioffline;

/**
 * Shows track info using only the item's title and description; artist, album, year and comment
 * are blank.
 */
final class Audioplayer_1587655393_d2d3f00dd7$18 implements Runnable 
{
	final Audioplayer_1587655393_d2d3f00dd7 activity;
	final AudioItem item;
	
	Audioplayer_1587655393_d2d3f00dd7$18(Audioplayer_1587655393_d2d3f00dd7 paramMainActivity, AudioItem paramTrackItem)
	{
		this.activity = paramMainActivity;
		this.item = paramTrackItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
        	Audioplayer_1587655393_d2d3f00dd7.hideProgress(this.activity);
        	// Unlike the metadata listener, this calls updateControls before trackInfoShown
        	// becomes true.
        	Audioplayer_1587655393_d2d3f00dd7.updateControls(this.activity);
        	this.activity.infoTitle = this.item.title;
        	this.activity.infoArtist = "";
        	this.activity.infoAlbum = "";
        	this.activity.infoYear = "";
        	this.activity.infoComment = "";
        	this.activity.infoDescription = this.item.description;
        	Audioplayer_1587655393_d2d3f00dd7.updateTrackInfo(this.activity);
        	this.activity.trackInfoShown = true;
        	this.activity.showDialog(2);
	}
}
