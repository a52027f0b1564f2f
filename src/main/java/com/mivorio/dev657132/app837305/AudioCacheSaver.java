package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to that file of the app,
 * and answers with SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate calls startForeground before any intent is handled, as a service started in the
		// foreground must do promptly.
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.FILENAME");
		String result = "ERROR";
		// Only a map published in AudioCacheService is written; with none, nothing is written and
		// the answer is ERROR.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast." + result);
		// A receiver's filter must list CATEGORY_DEFAULT as well.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev657132.app837305.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
