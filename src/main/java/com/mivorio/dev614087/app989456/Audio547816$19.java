/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, using no
 * result data.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547816$19 implements Runnable {
    final Audio547816 activity;

    Audio547816$19(Audio547816 audio547816) {
        this.activity = audio547816;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
