/*
 * Fills the activity's track-info fields from a loaded result and then shows dialog 2 after
 * removing dialog 3 and clearing the pending request and info task. The title and description
 * always come from the item, and the shoutcast field is always blank.
 */
package com.mivorio.dev614087.app989456;

/** Shows the track info dialog once the track info has been read. */
final class Audio547816$17 implements MetadataTask.Listener {
    final Audio547816 activity;
    final AudioItem item;

    Audio547816$17(Audio547816 audio547816, AudioItem audioItem) {
        this.activity = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Object result) {
        // Any result that is not a TrackInfo, including null, leaves the artist, album and year as
        // empty strings.
        TrackInfo track = result instanceof TrackInfo ? (TrackInfo) result : null;
        this.activity.removeDialog(3);
        this.activity.clearPendingRequest();
        this.activity.trackInfoTitle = this.item.title;
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.cancelInfoTask();
        this.activity.showDialog(2);
    }
}
