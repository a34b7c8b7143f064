package com.draderen.queendailyoffical;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio472452$18 implements Runnable {
	final Audio472452 this$0;
	final AudioItem audioItem;

	Audio472452$18(Audio472452 paramAudio472452, AudioItem paramAudioItem) {
		this$0 = paramAudio472452;
		audioItem = paramAudioItem;
	}

	@Override
	public final void run()
  {
    this$0.removeDialog(3);
    this$0.cancelTrackInfoTask();
    this$0.refreshControls();
    this$0.infoTitle = audioItem.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoLabel = "";
    this$0.infoComment = "";
    this$0.infoDescription = audioItem.description;
    this$0.updateTrackInfo();
    
    this$0.showingInfo = true;
    this$0.showDialog(2);
  }
}
