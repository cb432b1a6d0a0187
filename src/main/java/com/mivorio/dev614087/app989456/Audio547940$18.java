package com.mivorio.dev614087.app989456;

final class Audio547940$18 implements java.lang.Runnable {
	@Override
	public final void run() {
		// This shows the info dialog with only title and description filled in, and all other fields
		// empty.
		outer.removeDialog(3);
		outer.clearPendingRequest();
		outer.cancelInfoTask();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio547940$18(Audio547816 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	final Audio547816 outer;

	final AudioItem item;
}
