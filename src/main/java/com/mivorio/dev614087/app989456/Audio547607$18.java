package com.mivorio.dev614087.app989456;

final class Audio547607$18
    implements Runnable
{

    final Audio547607 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same end state as a metadata callback with null track info, except access$5500 runs
        // before the fields are set.
        audio.removeDialog(3);
        Audio547607.access$5300(audio);
        Audio547607.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio547607.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio547607$18(Audio547607 audio547607, AudioItem audioitem)
    {
        audio = audio547607;
        item = audioitem;
    }
}
