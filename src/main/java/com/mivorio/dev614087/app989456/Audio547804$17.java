package com.mivorio.dev614087.app989456;

final class Audio547804$17 implements InfoListener
{
    final Audio547804 this$0;
    final AudioItem val$audioItem;

    Audio547804$17(Audio547804 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio547804.access$5300(this$0);
        // The title and url always come from the item. Only artist, album and genre come from the
        // track info.
        this$0.infoTitle = val$audioItem.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            // These fields are blanked when there is no track info, so values from a previously
            // shown track don't appear.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        Audio547804.access$5100(this$0);
        // infoLoaded is set before showDialog(2), after all fields are filled.
        this$0.infoLoaded = true;
        Audio547804.access$5500(this$0);
        this$0.showDialog(2);
    }
}
