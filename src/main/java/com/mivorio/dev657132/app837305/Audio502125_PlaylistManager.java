/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and keeps the
 * result in a static current playlist that other classes read through getCurrentPlaylist. Callers
 * send intents with an action and extras; onHandleIntent handles the LOAD, EXPAND and SAVE actions
 * directly or through loadPlaylist and savePlaylist, and reports each outcome as a local
 * broadcast. Each status change goes through setStatus, which stores it in a volatile field and
 * also writes it to shared preferences, so readStatus and the is... helpers can query it from any
 * context. CANCEL is handled in onStartCommand on the main thread, which flags the running loader
 * or expander; queued in onHandleIntent it would only run after the current job had finished.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502125_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the loader made for loading and the one made for
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked by the load and expand paths after their work
	 * returns.
	 */
	private volatile boolean cancelled;

	// Current playlist, accessed through get/setCurrentPlaylist
	private static Playlist currentPlaylist = null;

	private static final String INTENT_PREFIX = 
		"com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.";

	private static final String ACTION_LOAD   = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	
	// Name of the preferences file used by the PlaylistManager class.
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev657132.app837305.Audio502125.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	
	public Audio502125_PlaylistManager()
	{
		super("Audio502125_PlaylistManager");
	}
	
	public static String getIntentPrefix()
	{
		return INTENT_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio502125_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio502125_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander that onHandleIntent is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * IntentService delivers intents here one at a time on a single worker thread, so a later LOAD
	 * or EXPAND waits until the current job ends.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist = null;

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 1000*60*60*24 = 86,400,000 ms, one day;
				// createLoadIntent sends 0, which turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				playlist = loadPlaylist(filename, maxAgeMillis);
					
				// Cancellation is checked after loading returns and takes priority over any
				// playlist that was produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}						
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on an already loaded playlist, read once into a local so the
				// static can change without affecting this job.
				Playlist current = currentPlaylist;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String id = current.id;
				// Each id defaults to 0; getStringArray then throws Resources.NotFoundException,
				// which is caught below and ends as ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
					return;
				}
				else if (current != null)
				{
					Resources resources = getResources();
					if (resources == null)
						playlist = null;
					else
					{
						// Stored in the field before expand runs so that onStartCommand or
						// onDestroy can cancel it meanwhile.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null)
						{					
							try
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
							
								// Carry the current playlist's properties over to the expander.
								expander.owner = current.ownerClassName;
								expander.author = current.author;
								expander.artwork = current.artwork;
								expander.description = current.description;
								expander.link = current.link;
							
								// addTracks returns the expander itself, so expand runs on the
								// same object that holds the four arrays and the copied
								// properties.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
							}
							catch (Resources.NotFoundException e)
							{
								// A missing array leaves the playlist unexpanded: ERROR_EXPANDING.
							}
						}
					}
				}
				// A cancelled expander is reported as CANCELLED_EXPANDING even when expand
				// returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the static playlist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving runs on the same worker thread after the EXPANDED broadcast, so the
					// status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if none has been loaded, savePlaylist gets
				// null and reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This action is handled in onStartCommand
			}
		}
	}
	
	/** Load and parse the given playlist file.
	 * 
	 * @return loaded playlist, or null if it is missing, stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{			
				// The time is taken before loading, so the time the load takes is not counted in
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel without a failure leaves the status at LOADING, and onHandleIntent then
				// reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled - exit without doing anything; failed - ERROR_LOADING
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{				
					// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, so the file is STALE; a timestamp in the future gives a negative
					// age and is also STALE; maxAgeMillis of 0 or less accepts any age.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// Playlist file is too old to use
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Playlist file is fresh, parse it
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the parsed playlist before it is returned to
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader, which writes it to the named file; on success the status
	 * becomes SAVED and PLAYLIST_SAVED is broadcast; a null playlist, a null or empty filename, or
	 * an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field here means onDestroy, which sees the SAVING status,
			// leaves this saving loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
				
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored preference the same, so the static query methods report what
	 * the service is doing now.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(PLAYLIST_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
			return;
			
		prefsEditor.putString(key, value.name());
		// commit writes synchronously on the worker thread, so a readStatus call after it returns
		// sees the new value.
		prefsEditor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not the name of an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_STATUS))
			{
				String value = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING)
			result = true;
		
		return result;
	}

	/**
	 * True while a job that reads or replaces the current playlist is running, judged from the
	 * stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * True while the stored status shows the playlist is being written out or rebuilt.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio502125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell cancellation from failure; filename
	 * and playlist id are added only when not null, which lets one method serve the load, expand
	 * and save paths.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
