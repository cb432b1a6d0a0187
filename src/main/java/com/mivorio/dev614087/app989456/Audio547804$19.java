package com.mivorio.dev614087.app989456;

import android.widget.Toast;

final class Audio547804$19
    implements Runnable
{
    final Audio547816 this$0;

    Audio547804$19(Audio547816 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the toast so both aren't shown together.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
