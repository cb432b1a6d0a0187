package com.mivorio.dev614087.app989456;

final class Audio547982$16 implements Downloads.ResultListener {

	final AudioItem item;
	final Audio547982 audio;

	Audio547982$16(Audio547982 audio0, AudioItem audioitem) {
		audio = audio0;
		item = audioitem;
	}

	/**
	 * Only codes -3 and -1 record the message, and each new one replaces the last.
	 */
	public final void onMessage(String s, int i) {
		if (i == -3 || i == -1)
			audio.errorMessage = s;
	}

	public final void onResult(LoadResult loadresult) {
		audio.handleLoadResult(item, loadresult);
	}
}
