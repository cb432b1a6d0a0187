package com.mivorio.dev614087.app989456;

final class Audio547804$18
    implements Runnable
{
    final Audio547816 this$0;
    final AudioItem val$audioItem;

    Audio547804$18(Audio547816 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingRequest();
        this$0.cancelInfoTask();
        // The title and description come from the item. All other details are left blank.
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.resetTrackInfoScroll();
        // The flag is set, as with successful track info, so the dialog opens even without
        // details.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
