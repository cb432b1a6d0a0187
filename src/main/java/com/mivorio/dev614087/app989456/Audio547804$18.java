package com.mivorio.dev614087.app989456;

final class Audio547804$18
    implements Runnable
{
    final Audio547804 this$0;
    final AudioItem val$audioItem;

    Audio547804$18(Audio547804 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio547804.access$5300(this$0);
        Audio547804.access$5500(this$0);
        // The title and url come from the item. All other details are left blank.
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        Audio547804.access$5100(this$0);
        // The flag is set, as with successful track info, so the dialog opens even without
        // details.
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
