package com.valdedex.lagureligiislamioffline;

/**
 * Fills the activity's track info fields when metadata arrives, then shows dialog 2. Null data
 * leaves artist, album and year empty.
 */
final class Audioplayer_1587655393_d2d3f00dd7$17 implements TrackInfoListener 
{
	final Audioplayer_1587655393_d2d3f00dd7 activity;
	final AudioItem item;
	
	Audioplayer_1587655393_d2d3f00dd7$17(Audioplayer_1587655393_d2d3f00dd7 paramMainActivity, AudioItem paramTrackItem)
	{
		this.activity = paramMainActivity;
		this.item = paramTrackItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo data)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
        	Audioplayer_1587655393_d2d3f00dd7.hideProgress(this.activity);
         	this.activity.infoTitle = this.item.title;
        	if(data != null)
        	{
          		this.activity.infoArtist = data.artist;
          		this.activity.infoAlbum = data.album;
          		this.activity.infoYear = data.year;
        	} 
        	else 
        	{
          		this.activity.infoArtist = "";
          		this.activity.infoAlbum = "";
          		this.activity.infoYear = "";
        	}
        	this.activity.infoComment = "";
        	this.activity.infoDescription = this.item.description;
        	// All info fields are set before updateTrackInfo and showDialog read them.
        	Audioplayer_1587655393_d2d3f00dd7.updateTrackInfo(this.activity);
        	this.activity.trackInfoShown = true;
        	Audioplayer_1587655393_d2d3f00dd7.updateControls(this.activity);
        	this.activity.showDialog(2);
	}
}
