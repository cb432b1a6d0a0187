/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547979$19
implements Runnable {
    final Audio547816 audio;

    Audio547979$19(Audio547816 audio547816) {
        this.audio = audio547816;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
