package com.mivorio.dev614087.app989456;

final class Audio547982$16 implements MetadataTask.Listener {

	final AudioItem item;
	final Audio547816 audio;

	Audio547982$16(Audio547816 audio0, AudioItem audioitem) {
		audio = audio0;
		item = audioitem;
	}

	/**
	 * Only codes -3 and -1 record the message, and each new one replaces the last.
	 */
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	public final void onMetadataLoaded(Object loadresult) {
		audio.showTrackInfo(item, loadresult instanceof StreamMetadata ? (StreamMetadata) loadresult : StreamMetadata.empty());
	}
}
