package com.mivorio.dev614087.app989456;

final class Audio547958$16 implements com.mivorio.dev614087.app989456.Downloads.ResultListener {
	final com.mivorio.dev614087.app989456.Audio547958 outer;

	final AudioItem item;

	Audio547958$16(com.mivorio.dev614087.app989456.Audio547958 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		outer.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only failure codes -3 and -1 keep the failure text in lastBadHtml. Other codes are
		// ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
