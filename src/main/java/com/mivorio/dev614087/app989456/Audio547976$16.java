package com.mivorio.dev614087.app989456;

// inner class
// receives the result of loading info for an audio item
final class Audio547976$16 implements Downloads.ResultListener {
	
	final Audio547976 this$0;
	final AudioItem val$a;

	Audio547976$16(Audio547976 audio547976, AudioItem audioitem)
	{
		this$0 = audio547976;
		val$a = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		Audio547976.showTrackInfo(this$0, val$a, loadresult);
	}

	@Override
	public final void onFailed(String response, int code)
	{
		// Only codes -3 and -1 keep the response. Other failure codes are ignored.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = response;
	}
	
}
