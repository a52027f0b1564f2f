/*
 * Runs playlist jobs (load, expand from string-array resources, save) one at a time on the
 * IntentService worker thread. Outcomes go out as local broadcasts. Each step records a
 * PlaylistStatus both in the status field and in SharedPreferences, so other components can poll
 * it through getStatus without binding to the service. The last loaded or expanded playlist is
 * kept in a static field that callers read with getPlaylist. CANCEL arrives through onStartCommand
 * on the main thread and only sets flags and cancels the current loader or expander; the worker
 * checks those flags before broadcasting.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents, so a LOAD, EXPAND and SAVE sent together run in arrival order,
 * never in parallel.
 */
public class Audio502128_PlaylistManager extends IntentService {
	
	/**
	 * Assigned in onCreate; every broadcast helper depends on it, so they run only after the
	 * service is created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; it lives as long as this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, replaced by each load and each save, so that onStartCommand
	 * and onDestroy can mark it cancelled mid-run.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// static so it can be retrieved from another context
	private static Playlist loadedPlaylist;
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	static Playlist getPlaylist() { return loadedPlaylist; }

	public Audio502128_PlaylistManager() {
		super("Audio502128_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	 /**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
//@formatter:off
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service, so there is nothing to do.
		if (intent == null) return;
		String action = intent.getAction();
		if (action == null) return;
		switch (action) {
		// In the case of LOAD intents, the filename is needed. If the filename
		// is not specified an ERROR status will be produced
		case "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.LOAD":
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME");
			// The default is 24 h = 86,400,000 ms; createLoadIntent passes 0, which disables the
			// age check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 86400000);	// 24 hrs
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Returns null on stale, missing, failed or cancelled loads, having already set
				// the matching status.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Check the cancelled flag first to prevent unnecessary broadcast
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled() )) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// broadcastLoaded also stores the playlist in loadedPlaylist.
					broadcastLoaded(playlist, filename);
				} else {
					// The not-loaded broadcast carries the status that loadPlaylist left, such as
					// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			break;
		case "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.EXPAND":
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever LOAD, EXPAND or setPlaylist last stored.
			Playlist toExpand = loadedPlaylist;
			if (toExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// Kept so the error broadcasts further down can name the playlist.
				String toExpandId = toExpand.id;
			
				// The resource ids default to 0; getStringArray then throws NotFoundException,
				// leaving expanded null and ending in ERROR_EXPANDING.
				int filesResId = intent.getIntExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameToSave = intent.getStringExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME");
				// Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not "";
				// savePlaylist rejects a null name itself.
				boolean toSave = (!"".equals(filenameToSave) && intent.getBooleanExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expanded = null;
				
				// Check the cancelled flag first to prevent unnecessary broadcast
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else if (toExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before any work starts, so a CANCEL arriving during
						// the resource reads or expand() can reach it.
						playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
						if (playlistExpander != null) {
							try {
								String[] filesToExpand = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the playlist metadata so it can be used to set up the expanded playlist
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.owner = toExpand.ownerClassName;
								expander.title = toExpand.title;
								expander.description = toExpand.description;
								expander.packageName = toExpand.packageName;
								expander.artwork = toExpand.artwork;
								// The four arrays are handed over side by side, and expand()
								// builds the new playlist from them plus the metadata copied
								// above.
								expanded = expander.addTracks(filesToExpand, titles, descriptions, trackTypes).expand();
							} catch (Resources.NotFoundException e) {
								// A missing array leaves the playlist unexpanded: ERROR_EXPANDING.
							}
						}
						
					}
				}
				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_EXPANDING even if expand() returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpandId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Make the metadata of the expanded playlist known to the audio service
					AudioService.onPlaylistExpanded(expanded);
					// Load the expanded playlist
					broadcastExpanded(expanded);
					// Optionally, save the expanded playlist
					if (toSave) {
						// Runs after the broadcast, so the status moves on from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filenameToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toExpandId);
				}
	
			}
			break;
		case "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.SAVE":
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME");
			// A null loadedPlaylist or an empty filename falls through in savePlaylist to
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
			break;
		case "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.CANCEL":
			// The actual cancelling is done by onStartCommand()
			break;
		}
	}
//@formatter:on

	@Override
	public void onDestroy() {
		// If we're currently loading or expanding, stop it
		// Don't interrupt a save operation, let it run to completion
		if (status != PlaylistStatus.SAVING) {
			// The loader is marked cancelled through its state field unless a save is running; an
			// active expander is cancelled in every case.
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any running work and stop the service
		if (intent != null && "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent may still be busy, and the volatile
			// flag lets the worker see it.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			} 
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The super call still queues the CANCEL intent; its case in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// The clock is read before load, so the time spent loading does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: timestamp 10,000 and now 100,000 gives diff 90,000, well under
					// 86,400,000, so the playlist is FRESH.
					long diff = currentTime - playlistStore.timestamp;
					// diff < 0 is required to handle possibility that device clock was set back to a previous time
					// otherwise the playlist would always be viewed as stale
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						// A stale file yields a null playlist even though it was read
						// successfully.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Make the metadata of the playlist globally known, callers can use the information to identify playlist items to the user
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the error broadcast below for failures only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus _status) {
		// The field feeds the broadcasts, and the stored copy serves getStatus callers in other
		// components.
		status = _status;
		saveStatus("STATUS", status);
	}
	private void saveStatus(String prefKey, PlaylistStatus _status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(prefKey, _status.name());
				// commit() writes synchronously, so a getStatus call made right after sees the new
				// value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				_status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return _status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String pListName) {
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.LOAD", null, context, Audio502128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", pListName);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	private void broadcastSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers can fetch the playlist through getPlaylist.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {

		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The STATUS extra tells receivers which failure or cancellation happened; filename and id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This prefix begins every action and broadcast name used here; the extra keys use a different
	 * one.
	 */
	public static String getIntentPrefix() {
		return "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.";
	}

}
