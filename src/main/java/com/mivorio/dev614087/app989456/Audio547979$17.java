/*
 * Listener that, once track info arrives, removes dialog 3, clears the pending request, fills the
 * track-info fields of Audio547816 from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev614087.app989456;

final class Audio547979$17
implements MetadataTask.Listener {
    final Audio547816 audio;
    final AudioItem item;

    Audio547979$17(Audio547816 audio547816, AudioItem audioItem) {
        this.audio = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Object result) {
        // A null or non-TrackInfo result leaves artist, album and year as empty strings.
        TrackInfo trackInfo = result instanceof TrackInfo ? (TrackInfo) result : null;
        this.audio.removeDialog(3);
        this.audio.clearPendingRequest();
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
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        // The info task is cancelled only after the fields are filled, just before the dialog
        // opens.
        this.audio.cancelInfoTask();
        this.audio.showDialog(2);
    }
}
