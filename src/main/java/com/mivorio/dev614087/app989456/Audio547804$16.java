package com.mivorio.dev614087.app989456;

final class Audio547804$16 implements MetadataTask.Listener
{
    final Audio547816 this$0;
    final AudioItem val$audioItem;

    Audio547804$16(Audio547816 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(Object loadresult)
    {
        // The result is forwarded together with the item captured when this listener was created.
        this$0.showTrackInfo(val$audioItem, loadresult instanceof StreamMetadata ? (StreamMetadata) loadresult : StreamMetadata.empty());
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastBadHtml = message;
        }
    }
}
