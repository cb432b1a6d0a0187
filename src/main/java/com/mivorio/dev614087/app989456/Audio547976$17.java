package com.mivorio.dev614087.app989456;

// inner class
// shows the track info dialog once the track info has been looked up
final class Audio547976$17 implements MetadataTask.Listener {
	
	final Audio547816 this$0;
	final AudioItem val$a;

	Audio547976$17(Audio547816 audio547976, AudioItem audioitem)
	{
		this$0 = audio547976;
		val$a = audioitem;
	}

	@Override
	public final void onMetadataLoaded(Object result)
	{
		TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
		this$0.removeDialog(3);
		this$0.clearPendingRequest();
		this$0.trackInfoTitle = val$a.title;
		// With no track info, artist, album and year are blanked rather than left as the previous
		// track's values.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for an audio item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		// The lookup is cancelled before the dialog is shown, whether or not info was found.
		this$0.cancelInfoTask();
		this$0.showDialog(2);
	}
	
}
