package com.mivorio.dev614087.app989456;

/** Shows the track info dialog without any track info. */
final class Audio547816$18 implements Runnable {
    final Audio547816 activity;
    final AudioItem item;

    Audio547816$18(Audio547816 audio547816, AudioItem audioItem) {
        this.activity = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the track info case, but every field except the title and description is blank.
        this.activity.removeDialog(3);
        this.activity.clearPendingRequest();
        this.activity.cancelInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Set before showDialog so dialog 2 sees it as pending.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
