package com.norlatia.dj.suaramu.syairku.offline;

import android.widget.Toast;

final class Audioplayer_1610666502_b87713ee0d$19 implements Runnable {
	final Audioplayer_1610666502_b87713ee0d this$0;
	
	Audioplayer_1610666502_b87713ee0d$19(Audioplayer_1610666502_b87713ee0d this$0) {
		this.this$0 = this$0;
	}
	
	// POST: a message is shown that the track info could not be retrieved.  
	@Override
	public final void run() {
		// Used when track info cannot be read: dialog 3 is removed and a long toast is shown
		// instead.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}					
}
