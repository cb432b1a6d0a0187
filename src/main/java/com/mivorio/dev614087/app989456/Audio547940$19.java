/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547940$19 implements java.lang.Runnable {
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio547940$19(Audio547816 activity) {
		super();
		this.outer = activity;
	}

	final Audio547816 outer;
}
