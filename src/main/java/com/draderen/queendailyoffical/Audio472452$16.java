package com.draderen.queendailyoffical;

/**
 * Download listener that forwards the result for the captured item to the activity.
 */
final class Audio472452$16 implements TrackDownloader.DownloadListener {
	final Audio472452 this$0;
	final AudioItem audioItem;

	Audio472452$16(Audio472452 paramAudio472452, AudioItem paramAudioItem) {
		this$0 = paramAudio472452;
		audioItem = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult)
  {
    this$0.handleTrackResult(audioItem, paramTrackResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 keep their message; every other status is ignored.
    switch (paramInt) {
    case -3: 
    case -1: 
      this$0.errorMessage = paramString;
      break;
    }
  }
}
