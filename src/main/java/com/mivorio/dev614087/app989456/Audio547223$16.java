package com.mivorio.dev614087.app989456;

final class Audio547223$16
    implements Downloads.ResultListener
{

    final Audio547223 audio;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio547223.access$3300(audio, item, loadresult);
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

    Audio547223$16(Audio547223 audio547223, AudioItem audioitem)
    {
        audio = audio547223;
        item = audioitem;
    }
}
