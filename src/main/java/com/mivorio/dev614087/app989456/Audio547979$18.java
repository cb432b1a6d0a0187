/*
 * Runnable that shows dialog 2 with only the item's title and description, after removing dialog 3
 * and cancelling the pending request and info task.
 */
package com.mivorio.dev614087.app989456;

final class Audio547979$18
implements Runnable {
    final Audio547816 audio;
    final AudioItem item;

    Audio547979$18(Audio547816 audio547816, AudioItem audioItem) {
        this.audio = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearPendingRequest();
        // Unlike the listener path, the info task is cancelled before any field is written.
        this.audio.cancelInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
