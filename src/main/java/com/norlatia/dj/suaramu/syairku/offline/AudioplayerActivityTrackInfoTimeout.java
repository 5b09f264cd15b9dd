/*
 * Fallback run when track information does not arrive in time. It dismisses dialog 3, cancels the
 * check timer and runs the init-error check. It then fills the activity with the item's own title
 * and description, blanks the artist, album, album artist and art locator, starts the art fetch,
 * marks the info valid and shows dialog 2.
 */
package com.norlatia.dj.suaramu.syairku.offline;

final class AudioplayerActivityTrackInfoTimeout implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivityTrackInfoTimeout(AudioplayerActivity activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoListenerCheckTimer();
		// Runs before mTrackInfoValid is set here, unlike the listener in AudioplayerActivityTrackInfoListener.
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
