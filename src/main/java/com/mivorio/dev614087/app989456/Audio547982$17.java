package com.mivorio.dev614087.app989456;

final class Audio547982$17 implements MetadataTask.Listener {

	final AudioItem item;
	final Audio547816 audio;

	Audio547982$17(Audio547816 audio547816, AudioItem audioitem) {
		audio = audio547816;
		item = audioitem;
	}

	/**
	 * Title and description always come from the item. A null result clears artist, album and year so
	 * values from an earlier track are not shown.
	 */
	public final void onMetadataLoaded(Object result) {
		TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
		audio.removeDialog(3);
		audio.clearPendingRequest();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.cancelInfoTask();
		audio.showDialog(2);
	}
}
