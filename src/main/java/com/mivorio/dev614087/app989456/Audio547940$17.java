package com.mivorio.dev614087.app989456;

final class Audio547940$17 implements InfoListener {
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// genre as empty strings rather than null.
		outer.removeDialog(3);
		outer.clearPendingRequest();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.updateTrackInfo();
		outer.showTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	Audio547940$17(Audio547940 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	final Audio547940 outer;

	final AudioItem item;
}
