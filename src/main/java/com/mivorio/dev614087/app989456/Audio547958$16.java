/*
 * Receives metadata results for one AudioItem and passes them to the owning Audio547958, recording
 * the message of some errors on it.
 */
package com.mivorio.dev614087.app989456;

final class Audio547958$16 implements com.mivorio.dev614087.app989456.MetadataTask.Listener {
	final com.mivorio.dev614087.app989456.Audio547958 outer;

	final AudioItem item;

	Audio547958$16(com.mivorio.dev614087.app989456.Audio547958 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(Object loadresult) {
		// Any result that is not a StreamMetadata, including null, is replaced by
		// StreamMetadata.empty() before showTrackInfo is called.
		outer.showTrackInfo(item, loadresult instanceof StreamMetadata ? (StreamMetadata) loadresult : StreamMetadata.empty());
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
		if (code == -3 || code == -1)
			outer.lastBadHtml = message;
	}
}
