package com.mivorio.dev614087.app989456;

// inner class
// receives the result of loading info for an audio item
final class Audio547976$16 implements MetadataTask.Listener {
	
	final Audio547816 this$0;
	final AudioItem val$a;

	Audio547976$16(Audio547816 audio547976, AudioItem audioitem)
	{
		this$0 = audio547976;
		val$a = audioitem;
	}

	@Override
	public final void onMetadataLoaded(Object loadresult) {
		this$0.showTrackInfo(val$a, loadresult instanceof StreamMetadata ? (StreamMetadata) loadresult : StreamMetadata.empty());
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only codes -3 and -1 keep the response. Other failure codes are ignored.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = response;
	}
	
}
