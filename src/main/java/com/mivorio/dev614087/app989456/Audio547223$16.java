package com.mivorio.dev614087.app989456;

final class Audio547223$16
    implements MetadataTask.Listener
{

    final Audio547816 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(Object result)
    {
        audio.showTrackInfo(item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 are kept in lastBadHtml. Any other code leaves the
        // previous message in place.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = message;
        }
    }

    Audio547223$16(Audio547816 audio547816, AudioItem audioitem)
    {
        audio = audio547816;
        item = audioitem;
    }
}
