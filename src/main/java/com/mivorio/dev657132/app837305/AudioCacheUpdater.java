package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * published map, if AudioCacheService holds one) and saves that file. It answers with SAVED or
 * ERROR, echoing the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate calls startForeground before any intent is handled, as a foreground start
		// requires.
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.KEY");
		String result = "SAVED";
		try {
			// The published map comes first, so the map the screens use and the saved file agree.
			// Otherwise the file is read, or a new map is started if there is no file.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A map made or read here has no delete callback, so the files it replaces are
					// deleted without being reported.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// setFilePath runs first, since it deletes the item's previous file if the path
			// differs. setStatus then informs any status listener.
			map.setFilePath(key, intent.getStringExtra("com.mivorio.dev657132.app837305.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(this, filename);
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The reply is a copy of the request, so it carries KEY, PATH and the file name back.
		Intent reply = new Intent(intent);
		reply.setComponent(null);
		reply.setAction("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
