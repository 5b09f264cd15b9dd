package com.norlatia.dj.suaramu.syairku.offline;

import android.widget.Toast;

final class Audioplayer_1610666502_b87713ee0d_TrackInfoError implements Runnable {
	final Audioplayer_1610666502_b87713ee0d owner;
	
	Audioplayer_1610666502_b87713ee0d_TrackInfoError(Audioplayer_1610666502_b87713ee0d activity) {
		owner = activity;
	}
	
	// POST: a message is shown that the track info could not be retrieved.  
	@Override
	public final void run() {
		// Used when track info cannot be read: dialog 3 is removed and a long toast is shown
		// instead.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}					
}
