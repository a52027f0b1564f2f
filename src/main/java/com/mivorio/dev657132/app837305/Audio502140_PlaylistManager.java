/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named file through a
 * PlaylistLoader, turns it down as stale when it is older than a maximum age, and otherwise makes
 * the result the current playlist, which is held in a static field. An expand builds a new
 * playlist from the current one plus four string-array resources, and can save it afterwards. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, which the
 * static query methods read. A cancel request is handled on the main thread in onStartCommand,
 * which flags the loader or expander that is in flight.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev657132.app837305.Playlist.PlaylistExpander;
import com.mivorio.dev657132.app837305.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502140_PlaylistManager extends IntentService {

	/**
	 * With its trailing dot removed, this prefix also names the shared-preferences file that holds
	 * the status.
	 */
	public final static String getActionPrefix() {
		return "com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.";
	}
	private final static String BROADCASTS_PREFIX = getActionPrefix()
			+ "broadcast.";
	private final static String EXTRAS_PREFIX = "com.mivorio.dev657132.app837305.PlaylistManager.extra.";
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX
			+ "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX
			+ "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX
			+ "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCASTS_PREFIX
			+ "ERROR";

	public final static String PREF_STATUS = "STATUS";
	public final static String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	public final static String EXTRA_FILENAME = EXTRAS_PREFIX
			+ "FILENAME";

	public final static String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX
			+ "PLAYLIST_ID";

	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX
			+ "MAX_AGE_MILLISECS";

	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public final static String EXTRA_FILES_RES_ID = EXTRAS_PREFIX
			+ "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX
			+ "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX
			+ "TRACK_TYPES_RES_ID";

	private volatile PlaylistStatus _status;
	/**
	 * Set by a cancel request on the main thread and read by the worker. Nothing in this class
	 * clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean _cancelled;
	private volatile PlaylistLoader _loader;
	private volatile PlaylistExpander _expander;

	/**
	 * Static, so the current playlist outlives a single service instance. A load or a successful
	 * expand replaces it, and expand and save read it.
	 */
	private static Playlist _playlist;

	private LocalBroadcastManager _managerOfBroadcasts;

	static void setCurrentPlaylist(Playlist playlist_) {
		_playlist = playlist_;
	}

	static Playlist getCurrentPlaylist() {
		return _playlist;
	}

	public Audio502140_PlaylistManager() {
		super("Audio502140_PlaylistManager");
		_status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		_managerOfBroadcasts = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An unfinished loader is cancelled unless a save is under way, so a save is not cut off. A
	 * pending or running expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		if (_status != PlaylistStatus.SAVING) // don't cancel if saving
		{
			if (_loader != null) {
				if (_loader.isPending() || _loader.isRunning()) {
					stop();
				}
			}
		}
		if (_expander != null) {
			if (_expander.isPending() || _expander.isRunning()) {
				_expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist_ = loadPlaylist(filename, maxAge);
					// A cancel that arrives during the load wins over its result: even a playlist
					// that did load is dropped and reported as CANCELLED_LOADING.
					if (_cancelled || (_loader != null && _loader.isCancelled())
							|| (_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status that loadPlaylist set, such as STALE or NOT_FOUND, goes out
						// with the not-loaded broadcast.
						if (playlist_ == null) {
							Intent broad_ = new Intent();
							broad_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broad_.addCategory(Intent.CATEGORY_DEFAULT);
							broad_.putExtra(EXTRA_STATUS, _status.name());
							broad_.putExtra(EXTRA_FILENAME, filename);
							_managerOfBroadcasts.sendBroadcast(broad_);
						} else {
							// send broadcast
							if (playlist_ != null) {
								Intent broad_ = new Intent();
								broad_.setAction(BROADCAST_PLAYLIST_LOADED);
								broad_.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, because receivers get only the id
								// and look the playlist up through getCurrentPlaylist.
								setCurrentPlaylist(playlist_);
								broad_.putExtra(EXTRA_FILENAME, filename);
								broad_.putExtra(EXTRA_PLAYLIST_ID, playlist_.id);
								_managerOfBroadcasts.sendBroadcast(broad_);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist_ = getCurrentPlaylist();
					String playlistId_ = null;
					Playlist expanded = null;
					if (playlist_ != null) {
						playlistId_ = playlist_.id;
						// A missing resource id reads as 0, which getStringArray cannot resolve.
						// The NotFoundException is caught, expanded stays null, and the result is
						// ERROR_EXPANDING.
						final int filesResId = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent
								.getStringExtra(EXTRA_FILENAME);
						boolean doSave = false;
						// A save needs a non-empty name. A null name still lets the flag through,
						// and savePlaylist then reports ERROR_SAVING.
						if (!"".equals(filename)) {
							doSave = intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						// A cancel is checked here only once, before the expander exists. A cancel
						// that comes later is seen through the expander's own state.
						if (_cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist_.id);
							return;
						} else {
							if (playlist_ != null) {
								Resources resources = getResources();
								if (resources != null) {
									// A new expander replaces the field each time, and
									// onStartCommand and onDestroy cancel whichever one is in that
									// field.
									_expander = new PlaylistExpander(
											playlist_.id, playlist_.title);
									if (_expander != null) {
										try {
											String[] files_ = resources
													.getStringArray(filesResId);
											String[] titles_ = resources
													.getStringArray(titlesResId);
											String[] descriptions_ = resources
													.getStringArray(descriptionsResId);
											String[] trackTypes_ = resources
													.getStringArray(trackTypesResId);
											_expander.owner = playlist_.ownerClassName;
											_expander.description = playlist_.description;
											_expander.artwork = playlist_.artwork;
											_expander.author = playlist_.author;
											_expander.link = playlist_.link;
											// The four arrays are passed in this order: files,
											// titles, descriptions, track types.
											expanded = _expander.addTracks(files_, titles_,
													descriptions_, trackTypes_).expand();
										} catch (Resources.NotFoundException e) {
											// A missing array leaves the playlist unexpanded: ERROR_EXPANDING.
										}
									}
								}
							}
						}
						// An expander cancelled mid-run is reported as CANCELLED_EXPANDING, even
						// when expand returned a playlist.
						if (_expander != null && _expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId_);
						} else {
							if (expanded != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// The service gets the expanded playlist before it becomes the
								// manager's current one on the next line.
								AudioService.onPlaylistExpanded(expanded);
								if (expanded != null) {
									Intent broad_ = new Intent();
									broad_.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broad_.addCategory(Intent.CATEGORY_DEFAULT);
									setCurrentPlaylist(expanded);
									broad_.putExtra(EXTRA_PLAYLIST_ID,
											expanded.id);
									_managerOfBroadcasts.sendBroadcast(broad_);
								}
								// The save runs after the expanded broadcast, so listeners hear of
								// the expansion before the saved or error broadcast.
								if (doSave) {
									savePlaylist(expanded, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId_);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						// Saves whichever playlist is current, loaded or expanded. With none,
						// savePlaylist reports ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(getCurrentPlaylist(), filename);
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// handled in onStartCommand
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is fresh, and then
	 * sets FRESH. Otherwise it returns null, and the status gives the reason, except after a
	 * cancelled load, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist_ = null;
		_loader = new PlaylistLoader();
		if (_loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request began.
				long currentTime_ = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					long loaderAge_ = currentTime_ - _loader.timestamp;
					// A maxAge of 0 or less turns the check off, which is what createLoadIntent
					// does. With the default of 86400000 ms and a file stamped 90000000 ms ago,
					// the age exceeds the limit and the status is STALE. A timestamp in the future
					// gives a negative age, which is STALE too.
					if (maxAge > 0 && (loaderAge_ < 0 || loaderAge_ > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist_ = _loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist_);
					}
				} else if (_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist_;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast. Success returns early, right after the saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			_loader = new PlaylistLoader(playlist);
			if (_loader == null) {
				return;
			}
			try {
				_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each status change goes to preferences as well as the field, so other components can see it
	 * through getStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		_status = status;
		persistStatus(PREF_STATUS, _status);
	}

	private void persistStatus(final String prefKey,
			final PlaylistStatus status_) {
		final SharedPreferences sharedPrefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status_.name());
				// commit writes synchronously, so the stored status is up to date before the
				// worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Reads only the stored value, and returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx_) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = ctx_
				.getSharedPreferences(
						getActionPrefix().substring(0,
								getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			returnValue = PlaylistStatus.valueOf(sharedPrefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	static boolean isExpanding(final ContextWrapper ctx_) {
		boolean returnValue = false;
		PlaylistStatus status = getStatus(ctx_);
		if (status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		}
		return returnValue;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx_) {
		boolean returnValue = false;
		PlaylistStatus status = getStatus(ctx_);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		}
		return returnValue;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx_) {
		boolean returnValue = false;
		PlaylistStatus status = getStatus(ctx_);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Passes a max age of 0, so a load started this way is never counted as stale.
	 */
	static Intent createLoadIntent(final Context ctx_, final String filename) {
		Intent returnValue = new Intent(ACTION_LOAD, null, ctx_, Audio502140_PlaylistManager.class);
		returnValue.putExtra(EXTRA_FILENAME, filename);
		returnValue.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return returnValue;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broad_ = new Intent();
		broad_.setAction(BROADCAST_PLAYLIST_SAVED);
		broad_.addCategory(Intent.CATEGORY_DEFAULT);
		broad_.putExtra(EXTRA_FILENAME, filename);
		_managerOfBroadcasts.sendBroadcast(broad_);
	}

	/**
	 * The current status goes along so receivers can tell a cancel from a failure. A null filename
	 * or id is left out of the extras rather than sent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broad_ = new Intent();
		broad_.setAction(BROADCAST_ERROR);
		broad_.addCategory(Intent.CATEGORY_DEFAULT);
		broad_.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			broad_.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broad_.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_managerOfBroadcasts.sendBroadcast(broad_);
	}

	/**
	 * Cancels by setting the loader's state directly. It needs _loader to be non-null, which
	 * onDestroy checks before calling.
	 */
	private void stop() {
		_loader.state = PlaylistLoader.State.CANCELLED;
	}
}
