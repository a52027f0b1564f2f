package com.mivorio.dev657132.app837305;

final class Audio502128$18 implements Runnable {
  final Audio502128 audio;
  final AudioItem item;

  Audio502128$18(Audio502128 audio2,final AudioItem audioItem){
    audio = audio2;
    item = audioItem;
  }

  @Override
  public final void run(){
    audio.removeDialog(3);
    audio.destroyProgressDialog();
    audio.startProgressDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.destroyTitleReceiver();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
