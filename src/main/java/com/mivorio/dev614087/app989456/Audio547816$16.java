package com.mivorio.dev614087.app989456;

/** Passes a track load result on to the activity and keeps the error message of failed loads. */
final class Audio547816$16 implements MetadataTask.Listener {
    final Audio547816 activity;
    final AudioItem item;

    Audio547816$16(Audio547816 audio547816, AudioItem audioItem) {
        this.activity = audio547816;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Object result) {
        this.activity.showTrackInfo(this.item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message on the activity. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
