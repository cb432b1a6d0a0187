package com.mivorio.dev614087.app989456;

final class Audio547940$18 implements java.lang.Runnable {
	@Override
	public final void run() {
		// This shows the info dialog with only title and location filled in, and all other fields
		// empty.
		outer.removeDialog(3);
		outer.clearPendingRequest();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.updateTrackInfo();
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}

	Audio547940$18(Audio547940 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	final Audio547940 outer;

	final AudioItem item;
}
