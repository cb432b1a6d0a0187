/*
 * Shows track info for one AudioItem using only its title and description, blanking artist, album,
 * year and shoutcast, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev614087.app989456;

final class Audio547958$18 implements Runnable {
	final com.mivorio.dev614087.app989456.Audio547958 outer;
	final AudioItem item;

	Audio547958$18(Audio547958 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.updateTrackInfoDisplay();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
