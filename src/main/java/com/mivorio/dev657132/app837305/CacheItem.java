package com.mivorio.dev657132.app837305;

import java.io.Serializable;

/**
 * What the audio cache knows about one track, kept in an AudioCacheMap under the track's URI.
 */
public class CacheItem implements Serializable {
	/**
	 * Changing this id makes saved cache files holding items fail to read.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public CacheStatus status = CacheStatus.NONE;
	/** The track's file is in the cache. */
	public boolean pinned;
	/** The file's name in the cache directory, and its full path. */
	public String fileName = "";
	public String filePath = "";
	public int progress;

	public static CacheItem empty() {
		// A new object on every call, so changing it affects nothing else.
		return new CacheItem();
	}
}
