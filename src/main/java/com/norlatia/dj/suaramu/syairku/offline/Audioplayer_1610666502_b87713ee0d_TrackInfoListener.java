package com.norlatia.dj.suaramu.syairku.offline;

final class Audioplayer_1610666502_b87713ee0d_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1610666502_b87713ee0d owner;
	final AudioItem item;
	
	Audioplayer_1610666502_b87713ee0d_TrackInfoListener(Audioplayer_1610666502_b87713ee0d activity, 
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	// PRE: trackInfo != null unless there was an error in which case it will == null
	// POST: the caption dialog has been filled with the track info read in.   
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// The caption is shown even when trackInfo is null, with artist, album and year blanked.
		owner.removeDialog(3);
		owner.cancelTrackInfoListenerCheckTimer();
		
		owner.captionTitle = item.title;
		if (trackInfo != null) {
			owner.captionArtist = trackInfo.artist;
			owner.captionAlbum = trackInfo.album;
			owner.captionYear = trackInfo.year;
		} else {
			
			owner.captionArtist = "";
			owner.captionAlbum = "";
			owner.captionYear = "";
		}
		// The comment is always blank; title and description always come from the item, not the
		// track info.
		owner.captionComment = "";
		owner.captionDescription = item.description;
		owner.fetchArtAsync();
		owner.showingCaption = true;
		owner.checkForInitErrors();
        owner.showDialog(2);
	}						
}
