package com.mivorio.dev614087.app989456;

final class Audio547804$17 implements MetadataTask.Listener
{
    final Audio547816 activity;
    final AudioItem item;

    Audio547804$17(Audio547816 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(Object result)
    {
        TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
        activity.removeDialog(3);
        activity.clearPendingRequest();
        // The title and description always come from the item. Only artist, album and year come from the
        // track info.
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            // These fields are blanked when there is no track info, so values from a previously
            // shown track don't appear.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // showingTrackInfo is set before showDialog(2), after all fields are filled.
        activity.showingTrackInfo = true;
        activity.cancelInfoTask();
        activity.showDialog(2);
    }
}
