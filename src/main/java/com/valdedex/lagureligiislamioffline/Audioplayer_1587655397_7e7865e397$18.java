package com.valdedex.lagureligiislamioffline;

// Fills the About dialog with the item's details only.
final class Audioplayer_1587655397_7e7865e397$18 implements Runnable
{
	final Audioplayer_1587655397_7e7865e397 player;
	final AudioItem item;
	Audioplayer_1587655397_7e7865e397$18(Audioplayer_1587655397_7e7865e397 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// This is the same as the metadata listener but without metadata: every field except title
		// and description is blanked.
		player.removeDialog(3);
		Audioplayer_1587655397_7e7865e397.access$4500(player);
		Audioplayer_1587655397_7e7865e397.access$4700(player);
		
		player.aboutTitle = this.item.title;
		player.aboutArtist = "";
		player.aboutAlbum = "";
		player.aboutYear = "";
		player.aboutComment = "";
		player.aboutDescription = this.item.description;
		
		Audioplayer_1587655397_7e7865e397.access$4300(player);

		// All fields are set before aboutReady and showDialog(2), so the dialog never shows a
		// partly filled item.
		player.aboutReady = true;
		player.showDialog(2);			
	}
}
