/*
 * Fills the activity's track info fields from a metadata result and opens dialog 2 after removing
 * dialog 3. A TrackInfo result supplies artist, album and year; any other result, null included,
 * leaves them blank. Title and description always come from the audio item, and the pending
 * request and info task are cleared.
 */
package com.mivorio.dev614087.app989456;

// inner class
// shows the track info dialog once the track info has been looked up
final class Audio547976$17 implements MetadataTask.Listener {
	
	final Audio547816 activity;
	final AudioItem item;

	Audio547976$17(Audio547816 audio547816, AudioItem audioitem)
	{
		activity = audio547816;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(Object result)
	{
		TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
		activity.removeDialog(3);
		activity.clearPendingRequest();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.cancelInfoTask();
		activity.showDialog(2);
	}
	
}
