/*
 * Receives a metadata task's result for one audio item. A StreamMetadata result is shown through
 * showTrackInfo, and any other result shows empty metadata.
 */
package com.mivorio.dev614087.app989456;

final class Audio547837$16 implements MetadataTask.Listener {
    final Audio547816 audio;
    final AudioItem item;

    Audio547837$16(Audio547816 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev614087.app989456.MetadataTask.Listener
    public final void onMetadataLoaded(Object result) {
        this.audio.showTrackInfo(this.item, result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
    }

    @Override // com.mivorio.dev614087.app989456.MetadataTask.Listener
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. All other codes are
        // ignored.
        if (code == -3 || code == -1) {
            // Each matching call overwrites the previous message.
            this.audio.lastBadHtml = message;
        }
    }
}
