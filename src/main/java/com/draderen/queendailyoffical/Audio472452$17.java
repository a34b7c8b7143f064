package com.draderen.queendailyoffical;

/**
 * Fills the info fields from looked-up track data and shows dialog 2.
 */
final class Audio472452$17 implements InfoCallback {
	final Audio472452 this$0;
	final AudioItem audioItem;

	Audio472452$17(Audio472452 paramAudio472452, AudioItem paramAudioItem) {
		this$0 = paramAudio472452;
		audioItem = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed before the info dialog so both are never shown together.
    this$0.removeDialog(3);
    
    this$0.cancelTrackInfoTask();
    
    this$0.infoTitle = audioItem.title;
    // A null result still shows the dialog, with empty artist, album and label.
    if (paramTrackInfo != null) {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoLabel = paramTrackInfo.label;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoLabel = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = audioItem.description;
    this$0.updateTrackInfo();
    
    // The flag is set before showDialog so the dialog build can see the request.
    this$0.showingInfo = true;
    this$0.refreshControls();
    this$0.showDialog(2);
  }
}
