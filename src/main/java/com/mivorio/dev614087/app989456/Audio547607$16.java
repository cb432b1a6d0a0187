package com.mivorio.dev614087.app989456;

final class Audio547607$16
    implements Downloads.ResultListener
{

    final Audio547607 audio;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio547607.access$3300(audio, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 are kept in lastDownloadError. Any other code leaves the
        // previous message in place.
        if (i == -3 || i == -1)
        {
            audio.lastDownloadError = s;
        }
    }

    Audio547607$16(Audio547607 audio547607, AudioItem audioitem)
    {
        audio = audio547607;
        item = audioitem;
    }
}
