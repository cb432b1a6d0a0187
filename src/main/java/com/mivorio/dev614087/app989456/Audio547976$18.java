package com.mivorio.dev614087.app989456;

// inner class
// shows the track info dialog with only the audio item's own title and description
final class Audio547976$18 implements Runnable {
	
	final Audio547816 activity;
	final AudioItem item;

	Audio547976$18(Audio547816 audio547816, AudioItem audioitem)
	{
		activity = audio547816;
		item = audioitem;
	}

	/**
	 * Fallback with no lookup result. Every looked-up field is blanked, so earlier values are
	 * never shown with this item.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearPendingRequest();
		// Unlike the lookup path, the load is cancelled before the fields are filled.
		activity.cancelInfoTask();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
