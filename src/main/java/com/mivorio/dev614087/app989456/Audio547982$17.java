package com.mivorio.dev614087.app989456;

final class Audio547982$17 implements InfoListener {

	final AudioItem item;
	final Audio547982 audio;

	Audio547982$17(Audio547982 audio0, AudioItem audioitem) {
		audio = audio0;
		item = audioitem;
	}

	/**
	 * Title and URL always come from the item. A null result clears artist, album and year so
	 * values from an earlier track are not shown.
	 */
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.trackTitle = item.title;
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshState(audio);
		audio.showDialog(2);
	}
}
