package com.mivorio.dev614087.app989456;

final class Audio547223$18
    implements Runnable
{

    final Audio547816 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same end state as a metadata callback with null track info, except cancelInfoTask runs
        // before the fields are set.
        audio.removeDialog(3);
        audio.clearPendingRequest();
        audio.cancelInfoTask();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio547223$18(Audio547816 audio547816, AudioItem audioitem)
    {
        audio = audio547816;
        item = audioitem;
    }
}
