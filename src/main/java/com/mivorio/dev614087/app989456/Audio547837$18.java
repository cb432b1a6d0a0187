package com.mivorio.dev614087.app989456;

final class Audio547837$18 implements Runnable {
    final Audio547837 audio;
    final AudioItem item;

    Audio547837$18(Audio547837 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Fallback with no track info. Title and url come from the item, and the other fields are
        // blanked.
        this.audio.removeDialog(3);
        Audio547837.access$5300(this.audio);
        Audio547837.access$5500(this.audio);
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.subtitle = "";
        this.audio.url = this.item.url;
        Audio547837.access$5100(this.audio);
        // Set before showDialog(2), as in the info-loaded path.
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
