package com.norlatia.dj.suaramu.syairku.offline;

final class AudioplayerActivity$16 implements ItemLoader.ItemLoadListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onItemLoaded(LoadedItem loadedItem)
	{
		owner.audioLoaded(item, loadedItem);
	}

	@Override
	public final void onItemError(String locator, int loadResult)
	{
		// Only results -3 and -1 record the locator in invalidLocator. Every other result is
		// ignored.
		switch (loadResult)
		{
			case -3:
			case -1:
				owner.invalidLocator = locator;
				break;
		}
	}
}
