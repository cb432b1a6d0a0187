package com.mivorio.dev614087.app989456;

final class Audio547804$17 implements MetadataTask.Listener
{
    final Audio547816 this$0;
    final AudioItem val$audioItem;

    Audio547804$17(Audio547816 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(Object result)
    {
        TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
        this$0.removeDialog(3);
        this$0.clearPendingRequest();
        // The title and description always come from the item. Only artist, album and year come from the
        // track info.
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // These fields are blanked when there is no track info, so values from a previously
            // shown track don't appear.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.resetTrackInfoScroll();
        // infoLoaded is set before showDialog(2), after all fields are filled.
        this$0.showingTrackInfo = true;
        this$0.cancelInfoTask();
        this$0.showDialog(2);
    }
}
