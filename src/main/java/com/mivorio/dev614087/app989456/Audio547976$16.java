package com.mivorio.dev614087.app989456;

// inner class
// receives the result of loading info for an audio item
final class Audio547976$16 implements MetadataTask.Listener {
	
	final Audio547816 activity;
	final AudioItem item;

	Audio547976$16(Audio547816 audio547816, AudioItem audioitem)
	{
		activity = audio547816;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(Object result) {
		activity.showTrackInfo(item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message. Other failure codes are ignored.
		if (code == -3 || code == -1)
			activity.lastBadHtml = message;
	}
	
}
