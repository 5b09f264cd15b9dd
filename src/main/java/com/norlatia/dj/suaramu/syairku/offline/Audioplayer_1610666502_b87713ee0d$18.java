package com.norlatia.dj.suaramu.syairku.offline;

final class Audioplayer_1610666502_b87713ee0d$18 implements Runnable {
	final Audioplayer_1610666502_b87713ee0d this$0;
	final AudioItem val$item;
	
	Audioplayer_1610666502_b87713ee0d$18(Audioplayer_1610666502_b87713ee0d this$0, 
			final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	// POST: the caption dialog is shown with only the item's own details.
	@Override
	public final void run() {
		// Shows the caption from the item alone, with artist, album, year and comment blank.
		// Unlike the track info path, checkForInitErrors runs before the fields are set.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoListenerCheckTimer();
		this$0.checkForInitErrors();
		this$0.captionArtist = "";
		this$0.captionTitle = val$item.title;
		this$0.captionAlbum = "";
		this$0.captionYear = "";
		this$0.captionComment = "";
		this$0.captionDescription = val$item.description;									
		this$0.fetchArtAsync();
		this$0.showingCaption = true;
        this$0.showDialog(2);
	}

}
