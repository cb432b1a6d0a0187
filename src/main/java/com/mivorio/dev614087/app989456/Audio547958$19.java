/*
 * Removes dialog 3 on the outer Audio547958 and shows a long toast with the
 * unable_to_get_track_info string, using the outer activity as the context.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547958$19 implements Runnable {
	final com.mivorio.dev614087.app989456.Audio547958 outer;

	Audio547958$19(com.mivorio.dev614087.app989456.Audio547958 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed before the message.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
