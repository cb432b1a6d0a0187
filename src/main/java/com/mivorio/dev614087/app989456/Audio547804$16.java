/*
 * A MetadataTask listener for one item: it shows the item's track info in Audio547816, using
 * StreamMetadata.empty() when the result is not a StreamMetadata.
 */
package com.mivorio.dev614087.app989456;

final class Audio547804$16 implements MetadataTask.Listener
{
    final Audio547816 activity;
    final AudioItem item;

    Audio547804$16(Audio547816 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(Object result)
    {
        activity.showTrackInfo(item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = message;
        }
    }
}
