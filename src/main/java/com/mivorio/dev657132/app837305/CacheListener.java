package com.mivorio.dev657132.app837305;

/**
 * Listeners to the audio cache.
 */
public interface CacheListener {

	interface StatusListener {
		/**
		 * AudioCacheMap.setStatus calls this after storing the status, on the thread that set it.
		 */
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
