package com.mivorio.dev614087.app989456;

/** Shows the track info dialog once the track info has been read. */
final class Audio547816$17 implements InfoListener {
    final Audio547816 activity;
    final AudioItem item;

    Audio547816$17(Audio547816 audio547816, AudioItem audioItem) {
        this.activity = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.activity.removeDialog(3);
        Audio547816.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (track != null) {
            this.activity.infoArtist = track.artist;
            this.activity.infoAlbum = track.album;
            this.activity.infoGenre = track.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio547816.access$5100(this.activity);
        // The pending flag is set before showDialog so it is already true when dialog 2 is built.
        this.activity.infoDialogPending = true;
        Audio547816.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
