package com.draderen.queendailyoffical;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
    final Audio472457 activity;

    Audio472457$19(Audio472457 audio472457) {
        this.activity = audio472457;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Only dismisses the progress dialog and shows a long toast; the info dialog is never
        // opened.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
