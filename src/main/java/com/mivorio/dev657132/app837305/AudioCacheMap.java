package com.mivorio.dev657132.app837305;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each track URI (the key). It is saved to and read from the
 * app's files by the cache worker services. A file that an item no longer uses is deleted, and
 * the result goes to the DeleteCallback.
 */
public class AudioCacheMap implements Serializable {
	/**
	 * Changing this id makes every saved cache file fail to read, so loads answer ERROR.
	 */
	private static final long serialVersionUID = 1L;

	public interface DeleteCallback {
		void onFileDeleted(String key, String path, boolean result);
	}

	/** A map holding nothing; AudioCacheService replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final Map<String, CacheItem> items;
	/**
	 * Transient, so a map read back from a file has neither listener nor callback until they are
	 * set again.
	 */
	transient CacheListener.StatusListener statusListener;
	transient DeleteCallback deleteCallback;

	public AudioCacheMap(int size, DeleteCallback deleteCallback) {
		// The size is only the initial capacity. ConcurrentHashMap rejects a null key.
		items = new ConcurrentHashMap<>(size);
		this.deleteCallback = deleteCallback;
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			return (AudioCacheMap) in.readObject();
		}
	}

	void write(Context context, String filename) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(this);
		}
	}

	private CacheItem item(String key) {
		// putIfAbsent followed by get, so threads asking for the same new key end up sharing one
		// item.
		items.putIfAbsent(key, new CacheItem());
		return items.get(key);
	}

	public boolean contains(String key) {
		return items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a fresh item that is not in the map, so changes to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		// The status is stored before the listener hears of it; the listener runs on the caller's
		// thread.
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public boolean isCached(String key) {
		return getItem(key).pinned;
	}

	public void setCached(String key, boolean cached) {
		item(key).pinned = cached;
	}

	public String getCacheDir() {
		// The directory is not created here, and the path is only usable while external storage is
		// mounted.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev657132.app837305/cache/audio").getPath();
	}

	/**
	 * A new path in the cache directory for the key's file, named after the URI. A name an earlier
	 * (maybe partial) file still holds gets a number in front, since the downloader keeps existing
	 * files.
	 */
	public String createFilePath(String key) {
		// For hash h and guessed name song.mp3 this gives h_song.mp3. If that exists, it tries
		// 1_h_song.mp3, then 2_h_song.mp3, and so on.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		File file = new File(getCacheDir(), name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getCacheDir(), i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * The key's file path. The screens pass an item's fileName here: a name that is no key is taken
	 * as a file in the cache directory.
	 */
	public String getFilePath(String key) {
		CacheItem item = items.get(key);
		// A key whose item has no file yet gives "" rather than a path in the cache directory.
		return item != null ? item.filePath : new File(getCacheDir(), key).getPath();
	}

	public String getFileName(String key) {
		return getItem(key).fileName;
	}

	public void setFilePath(String key, String path) {
		CacheItem item = item(key);
		// Only a different path deletes the item's earlier file; setting the same path again keeps
		// it.
		if (!item.filePath.equals(path)) {
			deleteFile(key, item.filePath);
		}
		item.filePath = path;
		// The name is the last path segment, e.g. ".../cache/audio/1_h_song.mp3" gives
		// "1_h_song.mp3".
		item.fileName = new File(path).getName();
	}

	/**
	 * Puts the other map's items into this one. An item of this map keeps its place only if it has
	 * its file and the other's has none; a file of this map that is replaced by another is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			// Theirs replaces mine unless mine has its file and theirs has none. This covers a
			// missing item, an item of mine without its file, and both having files.
			if (mine == null || !mine.pinned || theirs.pinned) {
				items.put(entry.getKey(), theirs);
				// The replaced file is deleted only when theirs points elsewhere; otherwise theirs
				// would lose the file it uses.
				if (mine != null && !mine.filePath.equals(theirs.filePath)) {
					deleteFile(entry.getKey(), mine.filePath);
				}
			}
		}
	}

	private void deleteFile(final String key, final String path) {
		// Only an existing regular file is deleted, on a background task; the callback gets that
		// task's result.
		if (new File(path).isFile()) {
			new FileDeleteTask(deleted -> {
				if (deleteCallback != null) {
					deleteCallback.onFileDeleted(key, path, deleted);
				}
			}).execute(path);
		}
	}
}
