package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547982$19 implements Runnable {

	final Audio547816 audio;

	Audio547982$19(Audio547816 audio547816) {
		audio = audio547816;
	}

	public final void run() {
		audio.removeDialog(3);
		// Only dialog 3 is closed, and no track info dialog follows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
