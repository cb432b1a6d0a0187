package com.mivorio.dev614087.app989456;

final class Audio547940$16 implements Downloads.ResultListener {
	@Override
	public final void onResult(LoadResult loadResult) {
		outer.handleLoadResult(item, loadResult);
	}

	@Override
	public final void onStatus(String url, int status) {
		// Only statuses -3 and -1 record the URL on outer. All other codes are ignored.
		if ((status == -3) || (status == -1)) {
			outer.statusUrl = url;
		}
	}

	Audio547940$16(Audio547940 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	final Audio547940 outer;

	final AudioItem item;
}
