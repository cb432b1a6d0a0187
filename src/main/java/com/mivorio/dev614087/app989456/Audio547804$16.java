package com.mivorio.dev614087.app989456;

final class Audio547804$16 implements Downloads.ResultListener
{
    final Audio547804 this$0;
    final AudioItem val$audioItem;

    Audio547804$16(Audio547804 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The result is forwarded together with the item captured when this listener was created.
        Audio547804.access$3300(this$0, val$audioItem, loadresult);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 store the message in errorMessage. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            this$0.errorMessage = message;
        }
    }
}
