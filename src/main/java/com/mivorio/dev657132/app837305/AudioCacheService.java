/*
 * Keeps one current audio cache map, which tracks each downloaded item by its source key, and
 * drives it through worker services started by intent: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read whole cache files by name, and
 * AudioCacheUpdater marks downloads that belong to another cache file. The workers report back
 * through local broadcasts. Four inner receivers turn those reports into status changes and
 * re-broadcast them as AudioCache events. Maps are passed to and from the workers through the
 * static cacheMaps registry keyed by filename. A counter of active downloads keeps the service in
 * the foreground while any download runs and saves the cache when the counter reaches zero. Call
 * setCurrent before downloading, because each download intent records the filename that is current
 * at that moment.
 */
package com.mivorio.dev657132.app837305;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
implements CacheListener {

	/**
	 * Capacity argument given to every AudioCacheMap this service creates: in the field
	 * initialiser, in onCreate and in switchTo.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * External listener that itemListener forwards each status change to, when it is set.
	 */
	private CacheListener.StatusListener statusListener;

	// Broadcast receivers for status updates from the worker services
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the foreground notification. showForeground adds one for each
	 * download it starts. Each terminal broadcast for a current or pending key takes one away, and
	 * the value is clamped at zero. Reaching zero triggers a save and removes the notification.
	 */
	private int activeDownloads;

	/**
	 * Static registry shared by filename. save() puts the map here before starting
	 * AudioCacheSaver, whose intent carries only the filename. switchTo and mergeCache read maps
	 * back through getCache. Because it is static, it outlives any single service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// Cache file names currently in use, being saved, being loaded or waiting to be loaded
	private String currentFilename = "";
	/**
	 * Single slot naming the file whose save is running. A second save of the same name is skipped
	 * until a saver result clears it to an empty string.
	 */
	private String savingFile;
	/**
	 * Single slot naming the file whose normal load is running. Loader results for any other name
	 * are ignored, except LOADED for the current file.
	 */
	private String loadingFile;
	/**
	 * When non-empty at the time a saver result arrives, this file is loaded and the field is
	 * cleared.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Given to every map this service adopts. It reports each deletion outcome as either an
	 * AudioCache DELETED broadcast or an ERROR broadcast carrying a localised message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Replaced in onCreate when null or the EMPTY sentinel, and set to null in onDestroy, so every
	 * public accessor below checks it for null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	/**
	 * Times in milliseconds. hasChanged compares lastChangeTime with lastSaveTime. Example: a
	 * change at 1000 and a save started at 2000 whose SAVED arrives later give lastSaveTime 2000,
	 * so nothing is pending. A further change at 2500 during that save makes 2500 > 2000, so the
	 * next saveIfChanged still writes.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;
	/**
	 * Saves only when a status change happened after the last confirmed save. lastSaveTime is set
	 * only when the saver reports SAVED, to the time that save started.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			// When currentFilename is empty, save() returns without doing anything, so an unnamed
			// cache is never written here.
			save(currentFilename, currentCache);
		}
	}
	/**
	 * Always writes the current map, whatever the filename. A SAVE_CACHE intent naming another
	 * file therefore stores the current entries under that name.
	 */
	private void saveCache(String filename) {
		save(filename, currentCache);
	}

	/**
	 * Returns on a null or empty name, and skips the call when that same name is already being
	 * saved. savingFile holds only one name, so starting a save of file B while file A is saving
	 * moves the slot to B, and A's later result is then ignored.
	 */
	private void save(String filename, AudioCacheMap map) {
		if (filename == null || filename.isEmpty()) {
			return;
		}
		if (map != null && !filename.equals(savingFile)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			// Registers the map under the exact filename the saver intent carries, so the saver
			// can find it by that name.
			AudioCacheService.putCache(filename, map);

			saverIntent.putExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME",
					filename
			);
			savingFile = filename;
			// Copied into lastSaveTime only when the matching SAVED result arrives. A cancelled or
			// failed save leaves lastSaveTime unchanged, so the cache still counts as changed.
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Handles the five FileDownloader actions. A result affects the current map only when the
	 * download was started for the current file or when the current map already contains the key.
	 * The DOWNLOADED case also forwards results for other files to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.AUDIO_CACHE_FILENAME"
			);
			// The filename in the broadcast is the currentFilename that enqueueDownload put in the
			// download intent. After a setCurrent switch, results for downloads started earlier no
			// longer count as current.
			boolean current = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev657132.app837305.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.FROM_URI"
				);
				if (key != null && !key.isEmpty() &&
						(current || currentCache.contains(key))) {
					String toPath = intent.getStringExtra(
							"com.mivorio.dev657132.app837305.extra.TO_PATH"
					);

					// Marks the item, records the key as pending, and relays the event under the
					// AudioCache action with the same key and target path.
					currentCache.setStatus(
							key,
							CacheItem.CacheStatus.DOWNLOADING);
					// The key is normally already pending from enqueueDownload, and adding it
					// again to the set changes nothing.
					addPending(key);
					Intent cacheIntent = new Intent();
					cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.DOWNLOADING");
					cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", key);
					cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(cacheIntent);
				}
			}
			if ("com.mivorio.dev657132.app837305.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.FROM_URI"
				);
				if (key != null && !key.isEmpty()) {
					if (current || currentCache.contains(key)) {
						String toPath = intent.getStringExtra(
								"com.mivorio.dev657132.app837305.extra.TO_PATH"
						);

						// The cached flag is set before the status, so a listener reacting to
						// DOWNLOADED already sees the item as cached.
						currentCache.setCached(key, true);
						currentCache.setStatus(
								key,
								CacheItem.CacheStatus.DOWNLOADED);

						// Fires the caller's PendingIntent if one was attached. A cancelled intent
						// is swallowed so that bookkeeping continues.
						if (intent.getBooleanExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", false)) {
							PendingIntent autoplay =
									intent.getParcelableExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// Read before the key leaves pendingDownloads; after the removal,
						// isPending would always be false.
						boolean isActive =
							current || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						// Example: two downloads raise the count to 2. The first DOWNLOADED lowers
						// it to 1 and the notification stays. The second lowers it to 0, which
						// saves if changed and calls stopForeground(true) to remove the
						// notification.
						if (isActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs for downloads recorded for a different cache file. If the current map
					// also contains the key, both this branch and the one above run.
					if (!current) {
						String toPath = intent.getStringExtra(
								"com.mivorio.dev657132.app837305.extra.TO_PATH"
						);

						// All three values must be non-empty; otherwise no update is started and
						// nothing further is broadcast for this key.
						if (filename != null && !filename.isEmpty() &&
								key != null && !key.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent(
								"com.mivorio.dev657132.app837305.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null) {
								// The downloader's extras, such as the autoplay values, are copied
								// first, so the three explicit puts below take precedence over
								// same-named entries.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(
								"com.mivorio.dev657132.app837305.extra.AUDIO_CACHE_FILENAME",
								filename
							);
							updateIntent.putExtra(
								"com.mivorio.dev657132.app837305.extra.KEY",
								key
							);
							updateIntent.putExtra(
								"com.mivorio.dev657132.app837305.extra.PATH",
								toPath
							);
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									updateIntent
							);
						}
					}
				}
			}
			// Updates only the foreground notification; the cache map is not touched.
			if ("com.mivorio.dev657132.app837305.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.FROM_URI"
				);
				if (key != null && !key.isEmpty() &&
						(current || currentCache.contains(key))) {
					long progress = intent.getLongExtra(
							"com.mivorio.dev657132.app837305.extra.PROGRESS_BYTES",
							0
					);
					long total = intent.getLongExtra(
							"com.mivorio.dev657132.app837305.extra.TOTAL_BYTES",
							0
					);
					String toPath = intent.getStringExtra(
							"com.mivorio.dev657132.app837305.extra.TO_PATH"
					);
					// Shows only the last path segment, split on '/' or else on a backslash. For
					// example, "/dir/song.mp3" gives "song.mp3", and a path with no separator is
					// shown whole.
					String fileName = "";
					if (toPath != null) {
						int pos = toPath.lastIndexOf('/');
						if (pos < 0) { pos = toPath.lastIndexOf('\\'); }
						if (pos >= 0) { fileName = toPath.substring(pos + 1); }
						else { fileName = toPath; }
					}
					// The builder is shared, so this content text remains on later builds until
					// enqueueDownload resets it to an empty string.
					Notification downloadNotification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(
							R.id.audio_download_notification,
							downloadNotification
					);
				}
			}
			// The status is updated for any tracked key. The foreground count and the pending set
			// are released only for a current or pending key.
			if ("com.mivorio.dev657132.app837305.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.FROM_URI"
				);
				if (key != null && !key.isEmpty() &&
						(current || currentCache.contains(key))) {
					currentCache.setStatus(
							key,
							CacheItem.CacheStatus.CANCELLED);
					if (current || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// A non-empty message is relayed with the key in FILE. Without a message, a generic
			// error with an empty FILE is sent instead.
			if ("com.mivorio.dev657132.app837305.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.FROM_URI"
				);
				if (key != null && !key.isEmpty() &&
						(current || currentCache.contains(key))) {
					currentCache.setStatus(
							key,
							CacheItem.CacheStatus.ERROR);
					String error = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE"
					);
					if (error != null && !error.isEmpty()) {
						Intent cacheIntent = new Intent();
						cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.ERROR");
						cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE", error);
						cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILE", key);
						localBroadcastManager.sendBroadcast(cacheIntent);
					} else {
						broadcastEmptyError();
					}

					if (current || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles results of the SET_DOWNLOADED jobs started above. SAVED fires any autoplay intent
	 * and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each release the pending entry and one
	 * foreground count, but only when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.KEY"
				);
				if (key != null && !key.isEmpty()) {
					String path = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", false)) {
						PendingIntent autoplay =
							intent.getParcelableExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.KEY"
				);
				if (key != null && !key.isEmpty() && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(
						"com.mivorio.dev657132.app837305.extra.KEY"
				);
				if (key != null && !key.isEmpty() && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

	}

	/**
	 * Handles saver results that match savingFile. Each result clears the slot and then starts any
	 * load waiting in pendingLoadFilename. CANCELLED becomes an AudioCache CANCELLED broadcast,
	 * and ERROR becomes an empty error broadcast.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				// Results are ignored unless they match the save in progress. A save that finishes
				// after another has started therefore cannot clear savingFile. lastSaveTime takes the
				// time the save started, so a change made while the saver wrote still counts.
				if (filename != null && filename.equals(savingFile)) {
					lastSaveTime = saveStartTime;
					Intent cacheIntent = new Intent();
					cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.SAVED");
					cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(cacheIntent);
					savingFile = "";
					if (pendingLoadFilename != null && !pendingLoadFilename.isEmpty()) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoadFilename != null && !pendingLoadFilename.isEmpty()) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				if (filename != null && filename.equals(savingFile)) {
					broadcastEmptyError();
					savingFile = "";
					if (pendingLoadFilename != null && !pendingLoadFilename.isEmpty()) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Results of normal loads started by loadCache and of merge loads started by mergeAndDelete,
	 * told apart by the MERGE_AND_DELETE extra. Merge loads never touch loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				if (filename != null && !filename.isEmpty()) {
					boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev657132.app837305.extra.MERGE_AND_DELETE",
						false
					);
					if (mergeAndDelete) {
						// mergeCache returns false when the name is the current file or no map is
						// registered for it. In that case nothing is broadcast and the change time
						// stays as it was.
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// The loaded file is applied only if it is still current; a load that
						// finishes after a switch to another file is dropped. loadingFile is
						// cleared only after switchTo, so the loadCache call inside switchTo sees
						// the same name and does not start a second load.
						if (filename.equals(currentFilename)) {
							switchTo(filename, true);
							if (filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						if (filename.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.mivorio.dev657132.app837305.extra.MERGE_AND_DELETE",
					false
				);
				// A missing merge source is recorded in preferences, so later mergeAndDelete calls
				// for that name return early.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastEmptyError();
						loadingFile = "";
					}
				}
			}
			if ("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
				);
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.mivorio.dev657132.app837305.extra.MERGE_AND_DELETE",
					false
				);
				// Errors from merge loads are ignored.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastEmptyError();
					loadingFile = "";
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new AudioServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the local broadcast manager, the low-importance notification channel on API 26 and
	 * above, the current map and its listener, and the four receivers. The channel id
	 * "audio_cache" must match the one used in getNotificationBuilder.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel_id = "audio_cache";
			NotificationChannel notificationChannel =
					new NotificationChannel(
							channel_id,
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW
					);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
		}
		// With this listener attached, every status change in the map updates lastChangeTime,
		// which is what makes hasChanged true.
		currentCache.statusListener = itemListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev657132.app837305.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
					downloaderReceiver,
					downloaderIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(
					saverReceiver,
					saverIntentFilter);
				// Resets the slot when the receiver is registered, so a new instance does not wait
				// on a save it never started.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(
					loaderReceiver,
					loaderIntentFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.mivorio.dev657132.app837305.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(
					updaterReceiver,
					updaterIntentFilter);
			}
		}
	}

	/**
	 * Unregisters all receivers first, then saves if needed. This instance therefore never sees
	 * the saver's result for that final save. Afterwards it detaches the map's listener and
	 * callback and drops the map, so accessors return their defaults.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Allow rebinding later
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every download uses the same notification id, so one notification serves them all and
	 * PROGRESS updates replace its content.
	 */
	private void showForeground(Notification downloadNotification) {
		activeDownloads++;
		startForeground(
				R.id.audio_download_notification,
				downloadNotification
		);
	}

	/**
	 * Also used by the updater receiver for downloads recorded in another cache file; FROM_URI
	 * carries the key.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.DOWNLOADED");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", key);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	/**
	 * Sent by enqueueDownload instead of starting a download when the cached file already exists.
	 */
	private void broadcastAlreadyCached(String key, String path) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.ALREADY_IN_CACHE");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", key);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.LOADED");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.CANCELLED");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.DELETED");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", key);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, for failures that are not tied to any key.
	 */
	final void broadcastEmptyError() {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.ERROR");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILE", "");
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	final void broadcastError(String key, String error) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.ERROR");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE", error);
		cacheIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILE", key);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}

	/**
	 * Attached to the current map and to every map adopted in switchTo or mergeCache. It stamps
	 * lastChangeTime, broadcasts STATUS_CHANGE with the enum name and forwards the change to
	 * statusListener.
	 */
	private CacheListener.StatusListener itemListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.mivorio.dev657132.app837305.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.mivorio.dev657132.app837305.extra.STATUS", status.name());
			statusIntent.putExtra("com.mivorio.dev657132.app837305.extra.FILE", key);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Creates the registry lazily. A null map removes the entry, and a null or empty filename is
	 * ignored.
	 */
	public static void putCache(String filename, AudioCacheMap map) {
		if (filename != null && !filename.isEmpty()) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps == null) {
				return;
			}
			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.isEmpty() || cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Stores a "notfound_"-prefixed boolean in the private "AudioCacheService" preferences,
	 * written asynchronously by apply(). Nothing in this class clears it, so mergeAndDelete skips
	 * that name from then on.
	 */
	private static void markNotFound(Context cxt, String filename) {
		if (filename != null && !filename.isEmpty()) {
			SharedPreferences prefs = cxt.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE
			);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putBoolean("notfound_" + filename, true);
					e.apply();
				}
			}
		}
	}

	/**
	 * Defaults to false for unknown, null or empty names.
	 */
	private static boolean isNotFound(Context cxt, String filename) {
		boolean result = false;

		if (filename != null && !filename.isEmpty()) {
			SharedPreferences prefs = cxt.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE
			);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}

		return result;
	}

	/**
	 * Skips the call when the same file is already loading. Starting a different file takes over
	 * the single loadingFile slot. The loader runs as a plain started service, not a foreground
	 * one.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.isEmpty()) {
			return;
		}
		if (!filename.equals(loadingFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME",
					filename
			);
			loadingFile = filename;
			startService(loaderIntent);

			if (filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Adopts the map loaded for another file. Example: with current "a" and a merge of "b", the
	 * map for "b" receives the entries of the current map, becomes current, and is registered
	 * under "a" while currentFilename stays "a". The file "b" is then deleted from private app
	 * storage, marked not found and removed from the registry, so it is not merged again.
	 */
	private boolean mergeCache(String filename) {
		if (filename == null || filename.isEmpty() || filename.equals(currentFilename)) {
			return false;
		}

		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map == null) {
			return false;
		}

		map.deleteCallback = deleteCallback;
		map.statusListener = itemListener;

		// Merge the current cache into the loaded one and make it current
		if (map != currentCache && currentCache != null) {
			map.merge(currentCache);
		}
		currentCache = map;

		putCache(currentFilename, currentCache);

		// getFileStreamPath resolves the name inside the app's private files directory, which is
		// the location the deletion below targets.
		File oldFile = getFileStreamPath(filename);
		final String oldPath = oldFile.getAbsolutePath();

		if (oldFile.exists()) {
			new FileDeleteTask(
				new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onDeleteResult(boolean deleted) {
						// The result is not needed here
					}
				}
			).execute(oldPath);
		}

		markNotFound(this, filename);

		if (filename != null && !filename.isEmpty() && cacheMaps != null) {
			cacheMaps.remove(filename);
		}

		return true;
	}

	/**
	 * When no map is loaded for the file, an empty one is made current right away and filled
	 * asynchronously by the loader; if doLoad is set the current cache is kept instead, so its
	 * entries are merged into the loaded map. Otherwise the stored map is reused, and if doLoad is
	 * set the current cache's entries are merged into it.
	 */
	private void switchTo(String filename, boolean doLoad) {
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map == null) {
			if (!doLoad || currentCache == null) {
				currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
			}
			currentCache.statusListener = itemListener;
			putCache(filename, currentCache);
			loadCache(filename);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = itemListener;

			if (doLoad && currentCache != null && map != currentCache) {
				map.merge(currentCache);
			}
			currentCache = map;
		}
		// Set last, so loadCache and putCache above act on the new name while currentFilename
		// still names the old file.
		currentFilename = filename;
	}

	/**
	 * Registers the current map under its own name and saves it. The save is skipped if that name
	 * is already being saved.
	 */
	private void commitCurrent() {
		putCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * Expects a non-null intent with a non-null action, since the action is compared through
	 * action.equals. Unknown actions are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev657132.app837305.AudioCache.action.START")) {
			// Starting only brings the service up
		} else if (action.equals("com.mivorio.dev657132.app837305.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
			);

			// Fall back to the current cache file
			if (filename == null || filename.isEmpty()) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra(
				"com.mivorio.dev657132.app837305.extra.ONLY_IF_CHANGED",
				false
			);

			// Example: with ONLY_IF_CHANGED set and no status change since the last confirmed
			// save, nothing is written. Without the flag, the current map is always saved under
			// the name.
			if (!onlyIfChanged || hasChanged()) {
				saveCache(filename);
			}

		} else if (
				action.equals("com.mivorio.dev657132.app837305.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FILENAME"
			);

			// Fall back to the current cache file
			if (filename == null || filename.isEmpty()) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// If neither the extra nor currentFilename gives a name, loadCache returns without
			// loading anything.
			loadCache(filename);

		} else if (
				action.equals("com.mivorio.dev657132.app837305.AudioCache.action.SET_ITEM")) {
			// Setting single items is not handled here

		} else if (
				action.equals("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD")
				) {

			String key = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FROM_URI"
			);
			boolean replace = intent.getBooleanExtra(
				"com.mivorio.dev657132.app837305.extra.OVERWRITE",
				false
			);

			boolean autoplay = intent.getBooleanExtra(
				"com.mivorio.dev657132.app837305.extra.AUTOPLAY",
				false
			);

			PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT");

			// The boolean result is not used for intents; the outcome reaches callers only through
			// broadcasts.
			enqueueDownload(key, replace, autoplay, autoplayIntent);

		} else if (
				action.equals("com.mivorio.dev657132.app837305.AudioCache.action.DELETE")
				) {

			String key = intent.getStringExtra(
					"com.mivorio.dev657132.app837305.extra.FROM_URI"
			);

			deleteCached(key);

		}

		// The system does not recreate the service after it is killed; the state here lives only
		// in memory until it is saved.
		return AudioCacheService.START_NOT_STICKY;
	}

	/**
	 * Convenience for bound callers: no replacement and no autoplay.
	 */
	public final boolean download(String key) {
		return enqueueDownload(key, false, false, null);
	}

	/**
	 * Built once and reused, so the title, icon and ongoing flag are shared by every later
	 * notification. Only the content text and progress change.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {

			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
					.setContentTitle(
							getString(R.string.status_downloading)
					)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(
							android.R.drawable.stat_sys_download
					)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * Null whenever empty: every removal path sets it to null once the set becomes empty, and
	 * addPending recreates it.
	 */
	private Set<String> pendingDownloads;

	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	final boolean isPending(String key) {
		return
			(pendingDownloads != null &&
			key != null &&
			pendingDownloads.contains(key));
	}

	/**
	 * Returns true at once if the key is already pending, so repeated requests start no second
	 * download and add no foreground count. The foreground notification is raised only once the
	 * checks below let the download start, so an early return leaves activeDownloads unchanged.
	 */
	public final boolean enqueueDownload(String key, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked before the null-cache test, so a pending key returns true even after the map has
		// been dropped.
		if (isPending(key)) {
			return true;
		}


		if (currentCache == null) {
			return false;
		}

		if (key == null || key.isEmpty()) {
			return false;
		}

		// Already cached and not replacing
		if (!replace) {
			// If the item is flagged as cached but its file is gone, the code falls through and
			// downloads it again.
			if (currentCache.isCached(key)) {
				String path = currentCache.getFilePath(key);
				if (new File(path).exists()) {
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyCached(key, path);
					return true;
				}
			}
		}

		// Returns before the foreground notification is raised, so no count is taken for a
		// download that never starts.
		if (!CacheSettings.isAvailable()) {
			 return false;
		}

		Notification downloadNotification =
				getNotificationBuilder()
						.setContentText("")
						.build();
		// Each started download raises activeDownloads by one; the count only falls on a
		// DOWNLOADED, CANCELLED or ERROR broadcast for a current or pending key, or on an updater
		// result for a pending key.
		showForeground(downloadNotification);

		currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

		// The result of mkdirs is ignored; an existing directory is fine.
		new File(currentCache.getCacheDir()).mkdirs();

		// The new path is stored on the item and then read back for TO_PATH, so the intent and the
		// map agree on the target.
		String toPath = currentCache.createFilePath(key);
		currentCache.setFilePath(key, toPath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(
				"com.mivorio.dev657132.app837305.extra.FROM_URI",
				key
		);

		downloadIntent.putExtra(
				"com.mivorio.dev657132.app837305.extra.TO_PATH",
				currentCache.getFilePath(key)
		);
		downloadIntent.putExtra(
				"com.mivorio.dev657132.app837305.extra.ACCEPT_HEADER",
				"audio/*"
		);
		downloadIntent.putExtra(
			"com.mivorio.dev657132.app837305.extra.AUTOPLAY",
			autoplay
		);
		// Receivers compare this name with currentFilename when results arrive, to decide whether
		// the result concerns the current map.
		downloadIntent.putExtra(
			"com.mivorio.dev657132.app837305.extra.AUDIO_CACHE_FILENAME",
			currentFilename
		);
		downloadIntent.putExtra(
				"com.mivorio.dev657132.app837305.extra.TIMESTAMP",
				System.currentTimeMillis()
		);
		if (autoplayIntent != null) {
			downloadIntent.putExtra(
				"com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT",
				autoplayIntent
			);
		}
		// The downloader is never asked to overwrite
		downloadIntent.putExtra(
				"com.mivorio.dev657132.app837305.extra.OVERWRITE",
				false
		);
		ArrayList<String> extraUnacceptableMime =
				new ArrayList<>();
		extraUnacceptableMime.add("text/html");
		downloadIntent.putStringArrayListExtra(
				"com.mivorio.dev657132.app837305.extra.UNACCEPTABLE_MIME_TYPES",
				extraUnacceptableMime
		);
		startService(downloadIntent);

		// Marked pending only once the download has been started, which is why repeated calls from
		// then on return early.
		addPending(key);

		return true;
	}

	/**
	 * Sends a cancel request only for items that are QUEUED or DOWNLOADING. The pending entry and
	 * the foreground count are released later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key) {
		if (currentCache == null) {
			return;
		}
		if (key == null || key.isEmpty()) {
			return;
		}

		// Is it currently queued or downloading?
		CacheItem.CacheStatus st = currentCache.getStatus(key);
		if (st == CacheItem.CacheStatus.QUEUED ||
				st == CacheItem.CacheStatus.DOWNLOADING) {

			Intent download = new Intent(
				"com.mivorio.dev657132.app837305.FileDownloader.action.CANCEL",
				null,
				getApplicationContext(),
				FileDownloader.class
			);

			download.putExtra(
				"com.mivorio.dev657132.app837305.extra.FROM_URI",
				key
			);
			download.putExtra(
				"com.mivorio.dev657132.app837305.extra.TIMESTAMP",
				System.currentTimeMillis()
			);
			download.putExtra(
				"com.mivorio.dev657132.app837305.extra.AUDIO_CACHE_FILENAME",
				currentFilename
			);
			startService(download);

		}

	}

	/**
	 * Returns false for a dropped map, an empty key, unavailable storage or an item that is not
	 * cached. Returns true when deletion has started, when the file is already gone, or when the
	 * item has no path; in that last case the item is left unchanged.
	 */
	public final boolean deleteCached(final String key) {
		if (currentCache == null) {
			return false;
		}
		if (key == null || key.isEmpty()) {
			return false;
		}

		if (!CacheSettings.isAvailable()) {
			return false;
		}

		if (!currentCache.isCached(key)) {
			return false;
		}

		final String path = currentCache.getFilePath(key);

		if (path == null || path.length() == 0) {
			return true;
		}

		// Delete on background thread. The result marks the map the item was in, even if the
		// current cache has switched or the service has been destroyed since.
		final AudioCacheMap cache = currentCache;
		if (new File(path).exists()) {
			new FileDeleteTask(
				new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onDeleteResult(boolean deleted) {
						if (deleted) {
							cache.setCached(key, false);
							cache.setStatus(key, CacheItem.CacheStatus.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastError(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}
			).execute(path);
		} else {
			// A file that is already missing is marked uncached at once, and no DELETED broadcast
			// is sent.
			currentCache.setCached(key, false);
			currentCache.setStatus(key, CacheItem.CacheStatus.READY);
		}

		return true;
	}

	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	// The current cache's directory, or an empty string while no cache is loaded.
	public final String getAudioCacheDir() {
		if (currentCache == null) {
			return "";
		}

		return currentCache.getCacheDir();
	}

	/**
	 * Returns CacheItem.empty() after onDestroy has dropped the map.
	 */
	public final CacheItem getItem(String key) {
		if (currentCache == null) {
			return CacheItem.empty();
		}

		return currentCache.getItem(key);
	}

	public final boolean isTracked(String key) {
		if (currentCache == null) {
			return false;
		}

		return currentCache.contains(key);
	}

	public final boolean isCached(String key) {
		if (currentCache == null) {
			return false;
		}
		return currentCache.isCached(key);
	}

	/**
	 * Throws on a null filename. The loader is started with MERGE_AND_DELETE, and its results are
	 * handled by the merge branches of AudioCacheLoaderReceiver, which end in mergeCache.
	 */
	public final void mergeAndDelete(String filename) {
		// Load the given cache file to merge it, unless it was not found
		// before or is the current cache file.

		if (filename.length() == 0) {
			 return;
		}

		if (isNotFound(this, filename)) {
			return;
		}

		if (filename.equals(currentFilename)) {
			return;
		}

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

		loaderIntent.putExtra(
			"com.mivorio.dev657132.app837305.extra.FILENAME",
			filename
		);
		loaderIntent.putExtra(
			"com.mivorio.dev657132.app837305.extra.MERGE_AND_DELETE",
			true
		);
		startService(loaderIntent);
	}

	/**
	 * Switching commits the old cache first so that its entries are saved under the old filename.
	 * When there is no current filename yet, the unnamed cache is merged into the new file
	 * instead. A null filename throws.
	 */
	public final void setCurrent(String filename) {
		// Example: going from "a" to "b" saves "a" and then switches. Going from no name to "b"
		// keeps the unnamed entries by merging them. Calling it with "b" while "b" is already
		// current does nothing.
		if (filename.length() <= 0) {
			return;
		}

		if (currentCache != null) {
			if (filename.equals(currentFilename)) {
				return;
			}

			if (currentFilename != null && currentFilename.length() > 0) {
				// Commit the current cache, then switch to the file

				commitCurrent();

				// If a map is registered for the file, it becomes current unmerged; otherwise a
				// fresh map is made current and a load starts.
				switchTo(filename, false);
			} else {
				// No current file yet: switch to the file and
				// merge the current cache into it

				switchTo(filename, true);
			}
		} else {
			// Reached after onDestroy has dropped the map; a fresh map is created or the
			// registered one is reused.
			switchTo(filename, false);
		}
	}

	public final String getFilePath(String key) {
		if (currentCache == null) {
			return "";
		}
		return currentCache.getFilePath(key);
	}

	public final String getFileName(String key) {
		if (currentCache == null) {
			return "";
		}
		return currentCache.getFileName(key);
	}

	/**
	 * Setters like this one delegate to the current map. Status changes reach itemListener and so
	 * mark the cache as changed.
	 */
	public final void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	public final void setProgressStatus(
			String key, int progress, CacheItem.CacheStatus status
	) {
		if (currentCache != null) {
			currentCache.setProgressStatus(key, progress, status);
		}
	}

	/**
	 * The exists argument sets the item's cached flag.
	 */
	public final void setFlag(String key, boolean exists) {
		if (currentCache != null) {
			currentCache.setCached(key, exists);
		}
	}
}
