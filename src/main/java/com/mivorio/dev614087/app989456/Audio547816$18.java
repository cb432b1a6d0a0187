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
        // Same as the track info case, but every field except the title and URL is blank.
        this.activity.removeDialog(3);
        Audio547816.access$5300(this.activity);
        Audio547816.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio547816.access$5100(this.activity);
        // Set before showDialog so dialog 2 sees it as pending.
        this.activity.infoDialogPending = true;
        this.activity.showDialog(2);
    }
}
