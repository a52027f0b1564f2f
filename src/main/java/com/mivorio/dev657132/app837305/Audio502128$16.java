package com.mivorio.dev657132.app837305;

final class Audio502128$16 implements MetadataTask.PlaylistListener {
  final Audio502128 audio;
  final AudioItem item;

  Audio502128$16(Audio502128 audio2,final AudioItem audioItem) {
    audio = audio2;
    item = audioItem;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // The page is kept only for error codes -3 and -1. Other errors are ignored.
    if(errorCode == -3 || errorCode == -1){
      audio.lastBadHtml = html;
    }
  }
}
