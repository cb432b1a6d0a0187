package com.mivorio.dev614087.app989456;

final class Audio547982$18 implements Runnable {

	final AudioItem item;
	final Audio547982 audio;

	Audio547982$18(Audio547982 audio0, AudioItem audioitem) {
		audio = audio0;
		item = audioitem;
	}

	/**
	 * This is the no-info fallback. It mirrors the null branch of Audio547982$17 but refreshes
	 * state before the fields are set.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.refreshState(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
