package com.mivorio.dev657132.app837305;

import android.widget.Toast;

final class Audio502127$19
    implements Runnable
{

    final Audio502127 this$0;

    Audio502127$19(Audio502127 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first so it is not left over the
        // message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
