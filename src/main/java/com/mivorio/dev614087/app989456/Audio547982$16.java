/*
 * Metadata listener for one Audio547816 and AudioItem. It stores the error message in lastBadHtml
 * for codes -3 and -1, and shows track info, falling back to empty StreamMetadata.
 */
package com.mivorio.dev614087.app989456;

final class Audio547982$16 implements MetadataTask.Listener {

	final AudioItem item;
	final Audio547816 audio;

	Audio547982$16(Audio547816 audio547816, AudioItem audioitem) {
		audio = audio547816;
		item = audioitem;
	}

	public final void onError(String message, int code) {
		if (code == -3 || code == -1)
			audio.lastBadHtml = message;
	}

	public final void onMetadataLoaded(Object result) {
		audio.showTrackInfo(item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
	}
}
