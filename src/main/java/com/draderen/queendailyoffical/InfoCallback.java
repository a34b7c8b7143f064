package com.draderen.queendailyoffical;

/**
 * Told on the main thread what a track's file holds; info is null when it could not be read.
 */
public interface InfoCallback {
    /**
     * Called from AsyncTask.onPostExecute, so it is not called when the task was cancelled.
     */
    void onTrackInfo(TrackInfo info);
}
