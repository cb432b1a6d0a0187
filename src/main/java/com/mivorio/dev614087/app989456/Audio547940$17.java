package com.mivorio.dev614087.app989456;

final class Audio547940$17 implements MetadataTask.Listener {
	@Override
	public final void onMetadataLoaded(Object result) {
		TrackInfo trackInfo = result instanceof TrackInfo ? (TrackInfo) result : null;
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// year as empty strings rather than null.
		outer.removeDialog(3);
		outer.clearPendingRequest();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.cancelInfoTask();
		outer.showDialog(2);
	}

	Audio547940$17(Audio547816 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	final Audio547816 outer;

	final AudioItem item;
}
