package com.mivorio.dev614087.app989456;

import android.widget.Toast;

// inner class
// reports that the track info could not be retrieved
final class Audio547976$19 implements Runnable {
    
    final Audio547816 activity;

    Audio547976$19(Audio547816 audio547816)
    {
        activity = audio547816;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
