package com.norlatia.dj.suaramu.syairku.offline;

final class Audioplayer_1610666502_b87713ee0d$17 implements TrackInfoListener {
	final Audioplayer_1610666502_b87713ee0d this$0;
	final AudioItem val$item;
	
	Audioplayer_1610666502_b87713ee0d$17(Audioplayer_1610666502_b87713ee0d this$0, 
			final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	// PRE: trackInfo != null unless there was an error in which case it will == null
	// POST: the caption dialog has been filled with the track info read in.   
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// The caption is shown even when trackInfo is null, with artist, album and year blanked.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoListenerCheckTimer();
		
		this$0.captionTitle = val$item.title;
		if (trackInfo != null) {
			this$0.captionArtist = trackInfo.artist;
			this$0.captionAlbum = trackInfo.album;
			this$0.captionYear = trackInfo.year;
		} else {
			
			this$0.captionArtist = "";
			this$0.captionAlbum = "";
			this$0.captionYear = "";
		}
		// The comment is always blank; title and description always come from the item, not the
		// track info.
		this$0.captionComment = "";
		this$0.captionDescription = val$item.description;
		this$0.fetchArtAsync();
		this$0.showingCaption = true;
		this$0.checkForInitErrors();
        this$0.showDialog(2);
	}						
}
