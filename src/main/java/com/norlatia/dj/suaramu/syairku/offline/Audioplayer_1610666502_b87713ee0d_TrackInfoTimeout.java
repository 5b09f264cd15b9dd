package com.norlatia.dj.suaramu.syairku.offline;

final class Audioplayer_1610666502_b87713ee0d_TrackInfoTimeout implements Runnable {
	final Audioplayer_1610666502_b87713ee0d owner;
	final AudioItem item;
	
	Audioplayer_1610666502_b87713ee0d_TrackInfoTimeout(Audioplayer_1610666502_b87713ee0d activity, 
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	// POST: the caption dialog is shown with only the item's own details.
	@Override
	public final void run() {
		// Shows the caption from the item alone, with artist, album, year and comment blank.
		// Unlike the track info path, checkForInitErrors runs before the fields are set.
		owner.removeDialog(3);
		owner.cancelTrackInfoListenerCheckTimer();
		owner.checkForInitErrors();
		owner.captionArtist = "";
		owner.captionTitle = item.title;
		owner.captionAlbum = "";
		owner.captionYear = "";
		owner.captionComment = "";
		owner.captionDescription = item.description;									
		owner.fetchArtAsync();
		owner.showingCaption = true;
        owner.showDialog(2);
	}

}
