package com.mivorio.dev614087.app989456;

import android.widget.Toast;

// inner class
// reports that the track info could not be retrieved
final class Audio547976$19 implements Runnable {
    
    final Audio547816 this$0;

    Audio547976$19(Audio547816 audio547976)
    {
        this$0 = audio547976;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
