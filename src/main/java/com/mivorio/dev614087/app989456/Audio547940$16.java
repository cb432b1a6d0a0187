/*
 * Listener for one item's metadata lookup: a StreamMetadata result is shown as track info,
 * anything else as empty metadata; status -3 or -1 records the url.
 */
package com.mivorio.dev614087.app989456;

final class Audio547940$16 implements MetadataTask.Listener {
	@Override
	public final void onMetadataLoaded(Object result) {
		outer.showTrackInfo(item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
	}

	@Override
	public final void onError(String url, int status) {
		if ((status == -3) || (status == -1)) {
			outer.lastBadHtml = url;
		}
	}

	Audio547940$16(Audio547816 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	final Audio547816 outer;

	final AudioItem item;
}
