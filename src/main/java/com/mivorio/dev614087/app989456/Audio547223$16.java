package com.mivorio.dev614087.app989456;

final class Audio547223$16
    implements MetadataTask.Listener
{

    final Audio547816 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(Object loadresult)
    {
        audio.showTrackInfo(item, loadresult instanceof StreamMetadata ? (StreamMetadata) loadresult : StreamMetadata.empty());
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 are kept in lastDownloadError. Any other code leaves the
        // previous message in place.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    Audio547223$16(Audio547816 audio547223, AudioItem audioitem)
    {
        audio = audio547223;
        item = audioitem;
    }
}
