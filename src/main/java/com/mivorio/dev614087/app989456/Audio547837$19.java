/*
 * Closes dialog 3 of the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547837$19 implements Runnable {
    final Audio547816 audio;

    Audio547837$19(Audio547816 audioActivity) {
        this.audio = audioActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
