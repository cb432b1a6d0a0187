package com.mivorio.dev614087.app989456;

final class Audio547979$17
implements InfoListener {
    final Audio547979 audio;
    final AudioItem item;

    Audio547979$17(Audio547979 audio547979, AudioItem audioItem) {
        this.audio = audio547979;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio547979.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio547979.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio547979.access$5500(this.audio);
        // All track info fields are assigned before showDialog(2) is called. Keep that order.
        this.audio.showDialog(2);
    }
}
