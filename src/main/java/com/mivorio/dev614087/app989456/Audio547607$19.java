/*
 * A Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547607$19
    implements Runnable
{

    final Audio547816 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The toast replaces dialog 3 instead of showing dialog 2.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio547607$19(Audio547816 audio547816)
    {
        audio = audio547816;
    }
}
