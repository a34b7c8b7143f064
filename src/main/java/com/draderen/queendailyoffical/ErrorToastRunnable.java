/*
 * Closes the progress dialog on the Audio472455 screen and shows a long toast saying the track
 * info could not be obtained.
 */
package com.draderen.queendailyoffical;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Audio472455 audio;
	
	ErrorToastRunnable(Audio472455 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
