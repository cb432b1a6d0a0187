package com.mivorio.dev614087.app989456;

final class Audio547979$16
implements Downloads.ResultListener {
    final Audio547979 audio;
    final AudioItem item;

    Audio547979$16(Audio547979 audio547979, AudioItem audioItem) {
        this.audio = audio547979;
        this.item = audioItem;
    }

    @Override
    public final void onItemResolved(LoadResult result) {
        Audio547979.access$3300(this.audio, this.item, result);
    }

    @Override
    public final void onErrorCode(String html, int errorCode) {
        // Only error codes -3 and -1 keep the html in lastBadHtml. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
