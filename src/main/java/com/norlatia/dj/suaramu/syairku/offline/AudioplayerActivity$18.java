package com.norlatia.dj.suaramu.syairku.offline;

final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Used when no track info arrives. Only the item's title and description are kept, and
		// every other track field is blanked.
		owner.removeDialog(3);
		owner.cancelTrackInfoListenerCheckTimer();
		// Runs before mTrackInfoValid is set here, unlike the listener in AudioplayerActivity$17.
		owner.checkForInitErrors();
		owner.mTrackTitle = item.title;
		owner.mArtistName = "";
		owner.mAlbumName = "";
		owner.mAlbumArtLocator = "";
		owner.mAlbumArtist = "";
		owner.mTrackDescription = item.description;
		owner.fetchArtAsync();
		owner.mTrackInfoValid = true;
		owner.showDialog(2);
	}
}
