package com.mivorio.dev614087.app989456;

final class Audio547982$18 implements Runnable {

	final AudioItem item;
	final Audio547816 audio;

	Audio547982$18(Audio547816 audio547816, AudioItem audioitem) {
		audio = audio547816;
		item = audioitem;
	}

	/**
	 * This is the no-info fallback. It mirrors the null branch of Audio547982$17 but cancels
	 * the task before the fields are set.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingRequest();
		audio.cancelInfoTask();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
