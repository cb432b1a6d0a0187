/*
 * Fills the outer Audio547958's track-info fields for one AudioItem from a loaded TrackInfo,
 * removes dialog 3 and then shows dialog 2.
 */
package com.mivorio.dev614087.app989456;

final class Audio547958$17 implements com.mivorio.dev614087.app989456.MetadataTask.Listener {
	final com.mivorio.dev614087.app989456.Audio547958 outer;

	final AudioItem item;

	Audio547958$17(com.mivorio.dev614087.app989456.Audio547958 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(Object result) {
		// Any other result type, including null, leaves trackinfo null, so artist, album and year
		// are blanked below.
		TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always cleared, and title and description always come from the item,
		// whatever the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are assigned before fillTrackInfoFields, updateTrackInfoDisplay and
		// showDialog(2) run.
		outer.fillTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoDisplay();
		outer.showDialog(2);
	}
}
