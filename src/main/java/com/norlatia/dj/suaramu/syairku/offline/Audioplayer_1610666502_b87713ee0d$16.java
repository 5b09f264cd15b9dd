package com.norlatia.dj.suaramu.syairku.offline;

/**
 * Load listener for val$item, passing the result on through audioLoaded.
 */
final class Audioplayer_1610666502_b87713ee0d$16 implements ItemLoader.ItemLoadListener {
	final Audioplayer_1610666502_b87713ee0d this$0;
	final AudioItem val$item;
	
	Audioplayer_1610666502_b87713ee0d$16(Audioplayer_1610666502_b87713ee0d this$0, 
			final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	// POST: the loaded result has been handed to the player for this item.
	@Override
	public final void onItemLoaded(LoadedItem result) {
		this$0.audioLoaded(val$item, result);					
	}
	
	// POST: the message is kept for the error codes -3 and -1.
	@Override
	public final void onItemError(String msg, int code) {
		// Only codes -3 and -1 keep their message in lastLoadMessage; other codes are dropped.
		if (code == -3 ||
			code == -1) {
			this$0.lastLoadMessage = msg;
		}
	}
}
