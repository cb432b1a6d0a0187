/*
 * Metadata listener that passes a loaded result for one item on to Audio547816.showTrackInfo and
 * keeps selected error messages in its lastBadHtml field.
 */
package com.mivorio.dev614087.app989456;

final class Audio547979$16
implements MetadataTask.Listener {
    final Audio547816 audio;
    final AudioItem item;

    Audio547979$16(Audio547816 audio547816, AudioItem audioItem) {
        this.audio = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Object result) {
        // A null or non-StreamMetadata result fails the instanceof test and is replaced by
        // StreamMetadata.empty().
        this.audio.showTrackInfo(this.item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = message;
        }
    }
}
