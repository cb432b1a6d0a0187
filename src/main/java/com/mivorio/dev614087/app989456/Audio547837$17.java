/*
 * Handles a loaded track-info result for one audio item. It closes dialog 3, clears the pending
 * request, fills the activity's trackInfo fields from the item and the TrackInfo, then opens
 * dialog 2.
 */
package com.mivorio.dev614087.app989456;

final class Audio547837$17 implements MetadataTask.Listener {
    final Audio547816 audio;
    final AudioItem item;

    Audio547837$17(Audio547816 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev614087.app989456.MetadataTask.Listener
    public final void onMetadataLoaded(Object result) {
        // Any result that is not a TrackInfo, null included, counts as no info.
        TrackInfo info = result instanceof TrackInfo ? (TrackInfo) result : null;
        this.audio.removeDialog(3);
        this.audio.clearPendingRequest();
        // Title and description always come from the item, whatever the result.
        this.audio.trackInfoTitle = this.item.title;
        // Null info leaves artist, album and year as empty strings. The subtitle is always
        // cleared.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.cancelInfoTask();
        this.audio.showDialog(2);
    }
}
