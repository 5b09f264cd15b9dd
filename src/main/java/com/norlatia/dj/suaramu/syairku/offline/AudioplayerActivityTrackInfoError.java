/*
 * Runnable that, when run, dismisses the owner activity's dialog 3 and shows a long toast saying
 * the track information could not be obtained.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoError implements Runnable
{
	final AudioplayerActivity owner;

	AudioplayerActivityTrackInfoError(AudioplayerActivity activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
