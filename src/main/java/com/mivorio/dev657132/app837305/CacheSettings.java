package com.mivorio.dev657132.app837305;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no settings screen, so cached files are always kept and
 * queued tracks always download by themselves; the cache can be used while external storage is
 * mounted.
 */
public final class CacheSettings {

	public static boolean isAvailable() {
		// Only MEDIA_MOUNTED counts; media mounted read-only does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isKeepCached() {
		// Always true: cached files are always kept.
		return true;
	}

	public static boolean isAutoDownload() {
		return true;
	}
}
