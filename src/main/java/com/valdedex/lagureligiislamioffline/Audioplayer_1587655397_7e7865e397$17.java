package com.valdedex.lagureligiislamioffline;

// Fills the About dialog with the item's details and the received metadata.
final class Audioplayer_1587655397_7e7865e397$17 implements TrackInfoListener
{
	final Audioplayer_1587655397_7e7865e397 player;
	final AudioItem item;
	Audioplayer_1587655397_7e7865e397$17(Audioplayer_1587655397_7e7865e397 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		player.removeDialog(3);
		Audioplayer_1587655397_7e7865e397.access$4500(player);
				
		player.aboutTitle = this.item.title;
		// When no metadata arrives, artist, album and year are blanked so values from a previous
		// item are not shown. The comment is always cleared.
		if (null != metadata) {
			player.aboutArtist = metadata.artist;
			player.aboutAlbum = metadata.album;
			player.aboutYear = metadata.year;
		} else {
			player.aboutArtist = "";
			player.aboutAlbum = "";
			player.aboutYear = "";
		}
		player.aboutComment = "";
		player.aboutDescription = this.item.description;
		
		Audioplayer_1587655397_7e7865e397.access$4300(player);

		// aboutReady is set only after every about field is filled, just before dialog 2 is shown.
		player.aboutReady = true;
        Audioplayer_1587655397_7e7865e397.access$4700(player);
        player.showDialog(2);
	}
}
