package com.draderen.queendailyoffical;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
    final Audio472459 audio;

    Audio472459$19(Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG; only the loading dialog is closed and no details
        // dialog follows.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
