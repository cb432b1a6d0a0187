/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547804$19
    implements Runnable
{
    final Audio547816 activity;

    Audio547804$19(Audio547816 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
