package com.mivorio.dev614087.app989456;

// inner class
// shows the track info dialog with only the audio item's own title and description
final class Audio547976$18 implements Runnable {
	
	final Audio547816 this$0;
	final AudioItem val$a;

	Audio547976$18(Audio547816 audio547976, AudioItem audioitem)
	{
		this$0 = audio547976;
		val$a = audioitem;
	}

	/**
	 * Fallback with no lookup result. Every looked-up field is blanked, so earlier values are
	 * never shown with this item.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearPendingRequest();
		// Unlike the lookup path, the load is cancelled before the fields are filled.
		this$0.cancelInfoTask();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
