/*
 * Passes a loaded item, with the track it was made for, to the activity's audioLoaded, and records
 * bad locators for it.
 */
package com.norlatia.dj.suaramu.syairku.offline;

final class AudioplayerActivityItemLoadListener implements ItemLoader.ItemLoadListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivityItemLoadListener(AudioplayerActivity activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onItemLoaded(LoadedItem loadedItem)
	{
		// audioLoaded plays the item and starts the track-info wait.
		owner.audioLoaded(item, loadedItem);
	}

	@Override
	public final void onItemError(String locator, int loadResult)
	{
		// Only these two results record the locator in invalidLocator. Every other result is
		// ignored.
		switch (loadResult)
		{
			case ItemLoader.RESULT_NOT_FOUND:
			case ItemLoader.RESULT_INVALID_LOCATOR:
				owner.invalidLocator = locator;
				break;
		}
	}
}
