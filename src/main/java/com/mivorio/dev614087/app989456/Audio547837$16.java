package com.mivorio.dev614087.app989456;

final class Audio547837$16 implements Downloads.ResultListener {
    final Audio547837 audio;
    final AudioItem item;

    Audio547837$16(Audio547837 audioActivity, AudioItem audioItem) {
        this.audio = audioActivity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev614087.app989456.Downloads.ResultListener
    public final void handleResult(AudioResult result) {
        // Forwards the result together with the item captured when this listener was created.
        Audio547837.access$3300(this.audio, this.item, result);
    }

    @Override // com.mivorio.dev614087.app989456.Downloads.ResultListener
    public final void handleStatus(String status, int code) {
        // Only codes -3 and -1 store the status text as the error message. All other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.audio.errorMessage = status;
        }
    }
}
