package com.draderen.queendailyoffical;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio471013$18 implements Runnable {
	final Audio471013 this$0;
	final AudioItem audioItem;

	Audio471013$18(Audio471013 paramAudio471013, AudioItem paramAudioItem) {
		this$0 = paramAudio471013;
		audioItem = paramAudioItem;
	}

	@Override
	public final void run()
  {
    this$0.removeDialog(3);
    Audio471013.access$5300(this$0);
    Audio471013.access$5500(this$0);
    this$0.infoTitle = audioItem.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoLabel = "";
    this$0.infoComment = "";
    this$0.infoDescription = audioItem.description;
    Audio471013.access$5100(this$0);
    
    this$0.infoDialogRequested = true;
    this$0.showDialog(2);
  }
}
