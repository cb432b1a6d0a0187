package com.mivorio.dev614087.app989456;

final class Audio547979$18
implements Runnable {
    final Audio547979 audio;
    final AudioItem item;

    Audio547979$18(Audio547979 audio547979, AudioItem audioItem) {
        this.audio = audio547979;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio547979.access$5300(this.audio);
        Audio547979.access$5500(this.audio);
        // Same fields as the listener sets for null track info: title and description come from
        // the item, everything else is empty.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio547979.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
