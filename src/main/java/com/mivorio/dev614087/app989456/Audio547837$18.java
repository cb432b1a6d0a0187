package com.mivorio.dev614087.app989456;

final class Audio547837$18 implements Runnable {
    final Audio547816 audio;
    final AudioItem item;

    Audio547837$18(Audio547816 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Fallback with no track info. Title and description come from the item, and the other fields are
        // blanked.
        this.audio.removeDialog(3);
        this.audio.clearPendingRequest();
        this.audio.cancelInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // Set before showDialog(2), as in the info-loaded path.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
