package com.mivorio.dev614087.app989456;

final class Audio547837$17 implements InfoListener {
    final Audio547837 audio;
    final AudioItem item;

    Audio547837$17(Audio547837 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev614087.app989456.InfoListener
    public final void onInfoLoaded(TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio547837.access$5300(this.audio);
        this.audio.title = this.item.title;
        // Null info leaves artist, album and genre as empty strings. The subtitle is always
        // cleared.
        if (info != null) {
            this.audio.artist = info.artist;
            this.audio.album = info.album;
            this.audio.genre = info.genre;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        }
        this.audio.subtitle = "";
        this.audio.url = this.item.url;
        Audio547837.access$5100(this.audio);
        // Set before showDialog(2) so the dialog builds from loaded info.
        this.audio.infoLoaded = true;
        Audio547837.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
