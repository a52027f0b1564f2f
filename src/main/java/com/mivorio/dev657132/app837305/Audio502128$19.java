package com.mivorio.dev657132.app837305;

import android.widget.Toast;

final class Audio502128$19 implements Runnable {
  final Audio502128 audio;

  Audio502128$19(Audio502128 audio2){
    audio = audio2;
  }
  
  @Override
  public final void run(){
    audio.removeDialog(3);
    Toast.makeText(audio,R.string.unable_to_get_track_info,1).show();
  }
}
