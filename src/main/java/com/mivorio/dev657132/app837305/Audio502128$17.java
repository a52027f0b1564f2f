package com.mivorio.dev657132.app837305;

final class Audio502128$17 implements LoadCallback {
  final Audio502128 audio;
  final AudioItem item;
  
  Audio502128$17(Audio502128 audio2,final AudioItem audioItem) {
    audio = audio2;
    item = audioItem;
  }
  
  /**
   * The old dialog and progress indicator are cleared before the info is filled in. With no track
   * info, artist, album and year are set to empty strings.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.destroyProgressDialog();
    audio.trackInfoTitle = item.title;
    if(trackInfo != null){
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }else{
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The title receiver is dropped and showingTrackInfo is set before dialog 2 opens.
    audio.destroyTitleReceiver();
    audio.showingTrackInfo = true;
    audio.startProgressDialog();
    audio.showDialog(2);
  }
}
