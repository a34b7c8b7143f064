package com.draderen.queendailyoffical;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio471013$19 implements Runnable {
	final Audio471013 this$0;

	Audio471013$19(Audio471013 paramAudio471013) {
		this$0 = paramAudio471013;
	}

	@Override
	public final void run()
  {
    // removeDialog also drops the saved dialog, so it is rebuilt next time.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
