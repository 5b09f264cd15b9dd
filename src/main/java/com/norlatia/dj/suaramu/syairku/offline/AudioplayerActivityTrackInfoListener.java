/*
 * Callback that fills the owner activity's track fields once track information arrives. It
 * dismisses dialog 3 and cancels the activity's check timer. It then copies the item's title and
 * description, plus the received artist, album and art locator, using empty strings for those
 * three when the info is null. Finally it starts the art fetch, marks the info valid, runs the
 * init-error check and shows dialog 2.
 */
package com.norlatia.dj.suaramu.syairku.offline;

final class AudioplayerActivityTrackInfoListener implements TrackInfoListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivityTrackInfoListener(AudioplayerActivity activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoListenerCheckTimer();
		owner.mTrackTitle = item.title;
		if (trackInfo != null)
		{
			owner.mArtistName = trackInfo.artist;
			owner.mAlbumName = trackInfo.album;
			owner.mAlbumArtLocator = trackInfo.albumArtLocator;
		}
		else
		{
			owner.mArtistName = "";
			owner.mAlbumName = "";
			owner.mAlbumArtLocator = "";
		}
		owner.mAlbumArtist = "";
		owner.mTrackDescription = item.description;
		owner.fetchArtAsync();
		owner.mTrackInfoValid = true;
		owner.checkForInitErrors();
		owner.showDialog(2);
	}
}
