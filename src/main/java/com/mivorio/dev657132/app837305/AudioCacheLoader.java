/*
 * Each intent is handled in turn on the IntentService's worker thread. The reply's action is a
 * fixed prefix plus the outcome word, so receivers can tell the outcomes apart by action alone.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map in the app's file FILENAME, publishes it through AudioCacheService.putCache
 * and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			// A missing file gets its own outcome instead of ERROR. This catch must come before
			// the general one, which also takes ClassNotFoundException from read.
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev657132.app837305.extra.FILENAME", filename);
		// The flag is passed through unchanged, and is false when the request lacks it.
		reply.putExtra("com.mivorio.dev657132.app837305.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev657132.app837305.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
