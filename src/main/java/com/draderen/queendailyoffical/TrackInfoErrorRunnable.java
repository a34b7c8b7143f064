/*
 * Closes the progress dialog on the owning screen and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.draderen.queendailyoffical;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio472461 outer;
	TrackInfoErrorRunnable(Audio472461 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
