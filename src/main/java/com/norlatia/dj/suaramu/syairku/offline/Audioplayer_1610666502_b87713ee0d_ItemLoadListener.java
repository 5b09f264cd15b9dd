package com.norlatia.dj.suaramu.syairku.offline;

/**
 * Load listener for the item, passing the result on through audioLoaded.
 */
final class Audioplayer_1610666502_b87713ee0d_ItemLoadListener implements ItemLoader.ItemLoadListener {
	final Audioplayer_1610666502_b87713ee0d owner;
	final AudioItem item;
	
	Audioplayer_1610666502_b87713ee0d_ItemLoadListener(Audioplayer_1610666502_b87713ee0d activity, 
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	// POST: the loaded result has been handed to the player for this item.
	@Override
	public final void onItemLoaded(LoadedItem result) {
		owner.audioLoaded(item, result);					
	}
	
	// POST: the message is kept for a locator that is bad or finds nothing.
	@Override
	public final void onItemError(String msg, int code) {
		// Only these two codes keep their message in lastLoadMessage; other codes are dropped.
		if (code == ItemLoader.RESULT_NOT_FOUND ||
			code == ItemLoader.RESULT_INVALID_LOCATOR) {
			owner.lastLoadMessage = msg;
		}
	}
}
