package com.mivorio.dev614087.app989456;

final class Audio547223$17
    implements InfoListener
{

    final Audio547223 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown with them.
        audio.removeDialog(3);
        Audio547223.access$5300(audio);
        audio.infoTitle = item.title;
        // A null trackinfo blanks artist, album and genre, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio547223.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio547223.access$5500(audio);
        audio.showDialog(2);
    }

    Audio547223$17(Audio547223 audio547223, AudioItem audioitem)
    {
        audio = audio547223;
        item = audioitem;
    }
}
