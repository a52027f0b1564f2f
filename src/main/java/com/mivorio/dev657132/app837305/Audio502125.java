package com.mivorio.dev657132.app837305;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio502125 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * One ParentChecker held statically, so every instance of this activity shares it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, passing this activity and a fixed string.
		return activityHelper.isReachable(this, "material");
	}
	
	/**
	 * Keys in the named preferences file returned by getPrefs; each mode is stored as its enum
	 * name() and read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Keys in the activity's own getPreferences file, written by savePlayerState; restoreListIndex
	 * reads listIndex back to scroll the list.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, so track-info and refresh
	 * state survive recreation such as rotation.
	 */
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Mirror of the text last put in the title view; updatePlayerControls and the receivers
	 * compare it with the no_track placeholder to decide whether to overwrite it.
	 */
	private String statusText;
	/**
	 * Item whose info is being fetched for the progress dialog; non-null only while a fetch is
	 * pending, and its presence in the saved bundle makes onCreate load the playlist with a zero
	 * max age.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri compared against in isNewHtml; volatile makes a write from any thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills dialog 2
	 * only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown in the info dialog, set by showTrackInfo and saved in the bundle so the dialog
	 * can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, restored with a posted scrollTo after the dialog
	 * is filled.
	 */
	int trackInfoScrollY;
	/**
	 * Set by beginRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * starts the spinner once it creates the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Bundle extras
	private static final String AUTO_PLAY_TRACK	= "AutoPlayTrack";
	/**
	 * AUTO_PLAY_TRACK holds a track index, with -1 for none; FROM_NOTIFICATION stops a launch from
	 * a notification being treated as a fresh start.
	 */
	private static final String FROM_NOTIFICATION = "fromNotification";
	
	private int toolbarColor;

	// Context menu entries that are offered for a track.
	private boolean ringtoneEnabled = true;
	/**
	 * Read by onCreateTrackContextMenu to decide which entries to add and by onContextItemSelected
	 * before acting on them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible action icon; when
	 * false it removes the item.
	 */
	private boolean showShare = true;

	/**
	 * Replaced in every onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheListener cacheListener;
	/**
	 * Obtained in onCreate, which runs before onStart registers receivers through it and before
	 * onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return activityType;
	}
	private static final String activityType = "Audio";
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502125_activity_title);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * At most one reconciliation task runs: null means none has been started since the last
	 * onStop, which cancels it and clears the field.
	 */
	private Audio502125.AudioCacheUpdateTask cacheUpdateTask;
	/**
	 * Walks the displayed playlist on a background thread and reconciles each tracked item's cache
	 * record with the files on disk and with what the audio service is playing. doInBackground
	 * returns Boolean true when any record changed, so onPostExecute redraws the list only then.
	 */
	final class AudioCacheUpdateTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a check.
		 */
		Audio502125 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean updated = false;
			// Without both a playlist and the cache service the walk is skipped and false is
			// returned, so no redraw happens.
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				// When keep-cached is off, fileIsThere below is false for every item, so every
				// pinned flag is cleared and every unpinned DOWNLOADED record is reset to NONE.
				boolean checkTrackedFiles = CacheSettings.isKeepCached();
				boolean autodownloadEnabled = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					// The play-status fixes below apply only when the service is playing this same
					// playlist.
					boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current item; isCurrent is acted on only together with isCurrentPlaylist, so
					// that match result does not decide anything.
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// walk between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						// A null item has no uri to look up and is skipped.
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.matches(current);

						// Only uris the cache service tracks have a record to reconcile; untracked
						// items skip straight to the current-track check.
						boolean tracked = activity.cacheService.isTracked(uri);
						if (tracked) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// Is the flag still set?
							if (cacheItem.pinned) {
								// Yes, but is the file still present?
								boolean fileIsThere = checkTrackedFiles && activity.fileExists(cacheItem.fileName);
								
								if (!fileIsThere) {
									// File not there, clear the flag.
									activity.cacheService.setFlag(uri, false);
									updated = true;
								}
							} else {
								CacheItem.CacheStatus status = cacheItem.status;
								// Only an unpinned DOWNLOADED record is reconciled. With
								// keep-cached on and the file present it becomes pinned, otherwise
								// it is set to NONE; both outcomes count as an update.
								if (status == CacheItem.CacheStatus.DOWNLOADED) {
									// File is downloaded but the flag is not set.
									boolean fileIsThere = checkTrackedFiles && activity.fileExists(cacheItem.fileName);

									// Still there?
									if (fileIsThere) {
										// Yes, set the flag.
										activity.cacheService.setFlag(uri, true);
									} else {
										// No, set the status to none
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
							}
							
							// Check to see if tracks that are queued should be started.
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued items are sent to download only when auto-download is on;
							// when it is off, a PLAYING or STREAMING record is instead checked
							// against the service's current track.
							if (autodownloadEnabled && (status == CacheItem.CacheStatus.QUEUED)) {
								// Live streams are not submitted for caching.
								if (item.hasStream() && !item.stream.isLive()) {
									// download is called for non-live streams only, since a live
									// stream has no finite file to cache.
									activity.cacheService.download(item.uri);
								}
							} else {
								if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									// Example: a record left PLAYING for track 2 while the service
									// plays track 5 of this list, or plays another list, is set to
									// STOPPED.
									if (!isCurrentPlaylist || !isCurrent) {
										// This track is not being played
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
						}

						// If this is on the playing playlist, make sure its status is correct.
						if (isCurrentPlaylist && isCurrent) {
							// Writes the service's live state onto the current track's record:
							// playing and streaming gives STREAMING, playing from a file gives
							// PLAYING, paused gives PAUSED. A stopped service leaves the record
							// unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// No audio service
					int count = activity.currentPlaylist.size();
					// With no audio service connected, only the pin and file checks run; queued,
					// playing and streaming records are left as they are.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						boolean tracked = activity.cacheService.isTracked(uri);
						if (tracked) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// Is the flag still set?
							if (cacheItem.pinned) {
								// Yes, but is the file still present?
								boolean fileIsThere = checkTrackedFiles && activity.fileExists(cacheItem.fileName);
								
								if (!fileIsThere) {
									// File not there, clear the flag.
									activity.cacheService.setFlag(uri, false);
									updated = true;
								}
							} else {
								CacheItem.CacheStatus status = cacheItem.status;
								if (status == CacheItem.CacheStatus.DOWNLOADED) {
									// File is downloaded but the flag is not set.
									boolean fileIsThere = checkTrackedFiles && activity.fileExists(cacheItem.fileName);

									// Still there?
									if (fileIsThere) {
										// Yes, set the flag.
										activity.cacheService.setFlag(uri, true);
									} else {
										// No, set the status to none
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return updated;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// onPostExecute runs on the UI thread; the cast relies on doInBackground returning a
			// Boolean.
			if (!isCancelled() && (Boolean) result && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					// A full redraw, because any row's cache status may have changed.
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/** Starts the cache update once the cache service and the playlist are there (onStop cancels it). */
	private void startCacheUpdate()
	{
		// Called from both refreshAdapter and the cache connection, so whichever of playlist and
		// cache service arrives last starts the walk. The field stays set after the task finishes,
		// so the walk runs once per start until onStop clears it.
		if (cacheUpdateTask == null && cacheService != null && currentPlaylist != null)
		{
			cacheUpdateTask = new AudioCacheUpdateTask();
			cacheUpdateTask.activity = this;
			cacheUpdateTask.execute();
		}
	}

	private boolean fileExists(String fileName)
	{
		// A null or empty file name counts as missing; otherwise the name is resolved to a path by
		// the cache service and checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * -1 means not yet resolved; onCreate then fills it from AppInfo.
	 */
	int accentColor = -1;
	/**
	 * Defaults used until applyToolbarColors resolves colors from the toolbar theme or the swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * A textColor of -1 means take the primary color from the toolbar theme; if the theme
	 * attribute does not resolve, the previous primary value is kept. The secondary color defaults
	 * to the primary and is replaced by the theme's secondary color when the theme resolves.
	 * Primary tints play, pause, prev, next, the title and both time labels; secondary tints the
	 * shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			// Try getting it by theme
			int themeLayout = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeLayout != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeLayout));
		}
		else
		{
			primaryColor = textColor;
		}

		// Start by assuming the secondary color is the same as primary
		secondaryColor = primaryColor;
		int themeLayout = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeLayout != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeLayout), primaryColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);

		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null)
			time_current.setTextColor(primaryColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null)
			time_total.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 carries no swatch color, so the control bar keeps its current
		// background and only the text colors are applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart, which registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio502125_activity_title);

		// The control bar is a ViewStub that is inflated once here with the music_controls layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID leaves the inflated layout's own id in place, so
			// R.id.music_controls lookups elsewhere find the inflated LinearLayout.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			// If inflation produced nothing, the stub is hidden so it takes no space.
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}
		
		// play and pause are cached in fields; setPlayPauseVisible also looks them up on first
		// use.
		if (play == null)
			play = (ImageButton)findViewById(R.id.play);
		if (play != null)
			play.setOnClickListener(this);

		if (pause == null)
			pause = (ImageButton)findViewById(R.id.pause);
		if (pause != null)
			pause.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// Create the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip relayout of its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		// skipCache becomes true when an info fetch was pending at save time, and a zero max age
		// is then passed to the playlist load.
		boolean skipCache = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null)
				skipCache = true;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			// setStatusText also stores the text back into statusText and shows it in the title
			// view.
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_IS_EXPANDABLE);
		}

		// Get info from launch intent
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The autoplay extra is honoured only on a fresh creation, so recreating the activity
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		// A first launch that is not from a notification starts track 0 once both playlist and
		// service are ready and the service is idle.
		startFromScratch = (savedInstanceState == null) && !fromNotification;

		// Can't load/save if we are expanding.
		if (!Audio502125_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable resources are loaded through the playlist manager with a one-day limit of
			// 86,400,000 ms, or 0 while track info is shown or being fetched. The result arrives
			// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers startExpand.
			playlistExpandable = Playlist.isExpandableFromResources(this, R.array.Audio502125_track_types, R.array.Audio502125_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = TimeUnit.DAYS.toMillis(1);
				if (showingTrackInfo || skipCache)
					maxAge = 0;
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// Non-expandable resources are turned into a playlist right away, with the saved
				// shuffle and repeat modes and a fixed key and owner that identify it, and shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio502125/playlist_4";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio502125_track_files, R.array.Audio502125_track_titles,
						R.array.Audio502125_track_descriptions, R.array.Audio502125_track_types);
				builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				currentPlaylist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a recreation keeps the restored expandable flag; a fresh
			// creation computes it again, and a running expansion shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandableFromResources(this, R.array.Audio502125_track_types, R.array.Audio502125_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio502125_PlaylistManager.isExpanding(this))
				beginRefresh();
		}

		// Make sure the volume controls remain with this activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

		// The banner is loaded into contentAdLayout; onDelayedAdLoad loads it again later.
		AdManager.loadBannerAd(this, adContainer);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        // Stores the display rotation at creation time.
	        rotation = display.getRotation();
	    }

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * True when the track resources must be expanded by the playlist manager; it controls the
	 * refresh action, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared once autoplay has been decided, in refreshAdapter or onServiceConnected, whether or
	 * not a track was started.
	 */
	private boolean startFromScratch;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again if the item is
     * removed; beginRefresh and endRefresh check it.
     */
    private MenuItem refreshItem;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared in onPause; nothing reads it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending fetch is saved, so a null item leaves the key absent and onCreate reads
		// null.
		if (gettingTrackInfoItem != null)
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfoItem);

		outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is shown;
		// otherwise no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager receives an empty playlist carrying key, modes and owner through the static
	 * setter, plus the resource ids as extras. It replies with PLAYLIST_EXPANDED or ERROR, both
	 * handled in PlaylistManagerReceiver, which ends the spinner.
	 */
	private void startExpand()
	{
		// Request that the PlaylistManager start building another playlist.
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio502125_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio502125/playlist_4";
		expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
		// Handed over before startService is called, so the manager's intent is sent after the
		// playlist is in place.
		Audio502125_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502125_track_files);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502125_track_titles);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502125_track_descriptions);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502125_track_types);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502125_playlist.json");
		// Asks the manager to write the expanded playlist to the same JSON file that
		// requestPlaylistLoad reads.
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the spinner now, or once the options menu exists.
		beginRefresh();
	}

	private void refreshAdapter()
	{
		// Does nothing before onCreate has found the recycler.
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			// Set the RecyclerView's Adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_audio502125));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		// Scrolls back to the saved position, then starts the cache reconciliation now that a
		// playlist exists.
		restoreListIndex();
		startCacheUpdate();

		// Autoplay track
		if (currentPlaylist == null || (audioService == null))
			return;
		
		// Autoplay needs both playlist and service; onServiceConnected runs the same check, so
		// whichever arrives last starts the track. Example: launched with AutoPlayTrack 2 and the
		// service stopped, track 2 plays; the flags are cleared even when the service is busy, so
		// the attempt is made only once.
		if (autoPlayTrack >= 0)
		{
			boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			// Plays only if the service is stopped, or paused on a different playlist; a service
			// playing anything, or paused on this playlist, is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			startFromScratch = false;
		}
		else if (startFromScratch)
		{
			boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
			{
				playTrack(0);
			}
			startFromScratch = false;
		}
	}

	/**
	 * Replaced by PlaylistManagerReceiver when a playlist loads or expands, and by
	 * onServiceConnected, which adopts the service's own instance when it holds the same playlist.
	 */
	private Playlist currentPlaylist; 					// The playlist currently being displayed
	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		trackEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// Record which track is playing in the current playlist.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);
		// The current index is recorded before the item check, so a position the adapter cannot
		// resolve still moves the index but starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null)
			return;

		// Without a connected service the selection stays only in the playlist.
		if (audioService != null)
		{
			// The service gets this playlist, its queue is reset to the start, and the track is
			// prepared before the play intent with the index is sent.
			audioService.setPlaylist(currentPlaylist);
			audioService.queueIndex = 0;
			audioService.prepareTrack(false);

			// Tell AudioService to play the currently selected track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes updatePlayerControls treat the title as unset and replace
			// it with the service's track title.
			titleView = null;
			// If there is no audioservice yet, bind to it.
			if (!serviceBound)
			{
				// serviceBinding is set first so onStop unbinds even if the connection has not yet
				// been made; updatePlayerControls then runs from onServiceConnected.
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerControls();
		}
	}

	/**
	 * Builds the share text from an item's tags. Example: title "Song", album "A", no artist and
	 * year "1999" gives "Song (A, 1999)", and a remote item adds a space and its uri. Without a
	 * title only the uri is used, and with neither the listening_to string is formatted with an
	 * empty name.
	 */
	private String describeItem(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}

					title += ")";
				}

				// Remote items carry their uri so the shared text points to the stream.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackName = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	private SharedPreferences getPrefs()
	{
		// A named file, separate from the activity's own getPreferences file that restoreListIndex
		// and savePlayerState use.
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	private static final String prefsName = "com.mivorio.dev657132.app837305.AudioActivity";

	/**
	 * Applies the mode to the service, the displayed playlist and the icon, stores it with a
	 * synchronous commit, then shows the message if one is given.
	 */
	private void setRepeat(Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffle(Playlist.ShuffleMode shuffleMode, final String message)
	{
		// The displayed playlist is shuffled first when shuffle is turned on.
		Playlist playlist = this.currentPlaylist;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The variable is reused for the service's playlist.
		playlist = null;
		if (audioService != null)
			playlist = audioService.getPlaylist();
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE))
			{
				// The service's playlist is shuffled again only when there is no displayed
				// playlist or isSameAs reports it differs from the displayed one, which was
				// already shuffled above.
				boolean doRandomize = currentPlaylist == null || !playlist.isSameAs(currentPlaylist);
				if (doRandomize)
					playlist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference comes first; only a null result falls back to the playlist's mode,
		// then the service's default, then OFF.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode
					: (audioService != null ? audioService.getDefaultRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup order as getRepeatMode, ending at SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			shuffleMode = currentPlaylist != null ? currentPlaylist.shuffleMode
					: (audioService != null ? audioService.getDefaultShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// An unstored key yields OFF; a stored value must be a RepeatMode constant name, because
		// valueOf throws IllegalArgumentException on any other string.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// An unstored key yields SEQUENTIAL, and valueOf requires a ShuffleMode constant name.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scroll back to the saved list position.
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlayerState()
	{
		// Called from onPause and before a refresh. Example: if row 7 is the first fully visible
		// row, 7 is saved and restoreListIndex later scrolls to it.
		if (layoutManager != null)
		{
			// Find the index of the view which is on screen.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no item is fully visible, so the list restores to the top.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save the current state.
					editor.putInt(PREF_LIST_INDEX, listIndex);

					if (currentPlaylist != null)
					{
						// The playback state is stored by enum name together with the playlist's
						// current index.
						editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// pauses further.
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With share enabled the item is promoted to an always-visible action with the share icon.
		if (showShare)
		{
			// Change the share menu item into an action if there is room.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If a refresh began before the
		// menu existed, startProgressWhenReady is set and the spinner is started here.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				beginRefresh();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false to the base class's three-argument menu method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the current modes each time the menu opens; any
		// shuffle mode other than SEQUENTIAL checks the "on" entry.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int resourceId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = submenu.findItem(resourceId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode currentMode = getRepeatMode();
				// Starts at the OFF entry, which the default branch keeps for any mode other than
				// ONE_TRACK and ALL_TRACKS.
				int resourceId = R.id.repeat_mode_off;
				switch (currentMode)
				{ 
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = submenu.findItem(resourceId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases leave handled false, so those items are also passed to
		// super.onOptionsItemSelected. The repeat cases count as handled only when a playlist
		// exists.
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		// The list position is saved first, because the expansion replaces the adapter's playlist.
		case R.id.refresh:
			{
				savePlayerState();
				startExpand();
				trackEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null)
			{
				setRepeat(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null)
			{
				setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null)
			{
				setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Priority: the service's track title (unless it is the no_track placeholder) plus the uri
		// for remote tracks; otherwise the displayed playlist's current item; otherwise the
		// station name.
		case R.id.share:
			{
				String textToShare = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare = textToShare + currentTrack.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					textToShare = describeItem(currentPlaylist.getCurrentItem());
				}
				if (textToShare.length() == 0)
				{
					textToShare = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				
				startActivity(intent);
				
				handled = true;
			}
			break;
		// handled becomes true even when no service is connected.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private static String trackEventName() {
		// Lowercases the activity type and appends a suffix: "Audio" gives "audio_event".
		return activityType.toLowerCase() + "_event";
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react here. An EXPANDED status starts a new expansion and
		// returns; a SAVED status loads the file with a one-day limit; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refreshAd();
			PlaylistStatus status = Audio502125_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on each pause.
		savePlayerState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner again into the same container used in onCreate.
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Unbind from the service and unregister the receivers registered in onStart().
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio502125_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheUpdateTask != null)
		{
			// Cancelled and cleared so the next start can launch a fresh walk.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// serviceBinding covers a bindService call whose connection has not arrived yet, which
		// still has to be unbound.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Each receiver field is nulled after unregistering, which lets onStart register a new
		// one.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so these views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		// Stops the spinner; a running expansion still reports later through the receiver
		// registered in onStart.
		endRefresh();
	}

	@Override
	public void onDestroy()
	{
		// A cancelled task is dropped so no dialog result is delivered to a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Bind to the service and register the receivers; undone in onStop().
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Re-read on each start, so a preference change takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both flags are checked so a start during a pending bind does not bind twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
	     	final Intent intent = new Intent("com.mivorio.dev657132.app837305.audio.action.START", null, this, AudioService.class);
	     	intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
	     	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			// Register for broadcasts from the playback services
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Register for broadcasts from the SetRingtoneService
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Use Local Broadcasts from the playlist manager.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service connects, this shows the idle state; onServiceConnected calls it
		// again with the service.
		updatePlayerControls();
	}

	private void savePlaylist()
	{
		// Hands the playlist over through the static setter, then asks the manager to write it to
		// the same JSON file that loads read.
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.action.SAVE", null, this, Audio502125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502125_playlist.json");
		Audio502125_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Index from the launch intent, consumed once by refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBinding is true from bindService until onStop; serviceBound is set when the
	 * connection arrives and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Connects to the audio service and reconciles playlists in both directions before deciding on
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( final ComponentName name, final IBinder service)
		{
			// The binder holds a reference to the service; get() returns the instance used for
			// direct calls from now on.
			audioService = (AudioService) ((AudioServiceBinder)service).service.get();
			serviceBound = true;
			updatePlayerControls();

			// Set current playing state
			if (audioService != null && isCurrentPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				startBlinking();

			// Copy the current running playlist or create a new one as needed.
			if (currentPlaylist != null && audioService != null) {
				// If the service holds a non-empty copy of the same playlist, this screen adopts
				// the service's instance so both share one current index. If the service's
				// playlist is null or empty, it gets this screen's playlist. A different non-empty
				// playlist is left in the service unchanged.
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(oldPlaylist))
					{
						currentPlaylist = oldPlaylist;
						audioService.queueIndex = 0;
						audioService.prepareTrack(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else
				{
					// Set the audioService playlist to our playlist.
					audioService.setPlaylist(currentPlaylist);
					audioService.queueIndex = 0;
					audioService.prepareTrack(false);
				}

				// An autoplay request replaces the service's track only if the service is stopped,
				// or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
				// Mirrors the autoplay step in refreshAdapter, since the service may connect after
				// the playlist arrived.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromScratch = false;
				} else if (startFromScratch) {
					if (canAutoPlay)
						playTrack(0);
					startFromScratch = false;
				}
			}
			// Icons are refreshed from the saved modes now that the service can supply defaults.
			updateModeIcons();
		}
 
		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// audioService is kept; only the bound flag is cleared, so the next onStart binds
			// again.
			serviceBound = false;
		}
	};
	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( final ComponentName name, final IBinder service)
		{
			// Selects the shared cache file, then merges and deletes this activity's own cache
			// file, then starts the reconciliation walk.
			cacheService = (AudioCacheService) ((AudioServiceBinder)service).service.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Audio502125_cache.dat");
			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	private void stopBlink()
	{
		// Needs both the timer and the time view; the view is left visible so it does not stop
		// mid-blink while hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Flipped on each timer tick: ticks alternate the current-time label between visible and
	 * invisible, giving the paused blink.
	 */
	private boolean blinkOn = false;
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			} 
	});
	/**
	 * Created on the thread that builds the activity; used to post dialog work to the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Refreshes the seek bar and time label, then reschedules itself every 1000 ms through the
	 * seek bar while the service is playing; it stops once playback stops or onStop has cleared
	 * seekBar. A position of -1 shows 0:00, and ProgressBar clamps the -1 progress to 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Update the player controls to match the state of the audio service.
	 */
	private void updatePlayerControls()
	{
		// Shows the idle state, with disabled seek bar, 0:00 times and the no_track title, when no
		// service is connected or the service plays another playlist; otherwise it copies
		// duration, position and play state from the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlink();
				// The rows are redrawn so no row still looks like the playing track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar range is the track duration, so progress and seekTo use the
					// same units as getPosition.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view has not been looked up, nothing is
					// recorded, or the placeholder is shown, so a now-playing text set by the
					// receiver is kept.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setStatusText(audioService.getTrackTitle());
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the progress updater chain only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// Replaced on every call; only drags by the user seek, and progress set by code is
				// ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser)
						{
							if (audioService != null)
							{
								// Seeks only while the service plays this playlist, but the time
								// label follows the drag either way.
								if (isCurrentPlaying())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	// Ask the playlist manager to load the saved playlist.
	private void requestPlaylistLoad(long maxAgeInMillis)
	{
		// maxAgeInMillis limits how old the saved file may be; the manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.action.LOAD", null, this, Audio502125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502125_playlist.json");
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void setPlayPauseVisible(boolean visible) {
		// visible means playing, so pause is shown and play hidden; it is forced false while the
		// service is on another playlist.
		visible = visible && isCurrentPlaying();
		if (play == null)
			play = (ImageButton)findViewById(R.id.play);
		if (play != null) {
			if (visible) {
				play.setVisibility(View.GONE);
			} else {
				play.setVisibility(View.VISIBLE);
			}
		}

		if (pause == null)
			pause = (ImageButton)findViewById(R.id.pause);
		if (pause != null) {
			if (visible) {
				pause.setVisibility(View.VISIBLE);
			} else {
				pause.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// SHUFFLE keeps the current drawable and tints it primary; other modes reset the
			// shuffle drawable and tint it secondary.
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain drawable
			// tinted primary, and OFF tints it secondary.
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// This call replaces the filter set on the line above, so ALL_TRACKS ends up
				// tinted with the primary color.
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so a rapid second message replaces the text instead of queueing behind
	 * the first.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)	{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Cached on first use by the setters; onStop clears titleView and seekBar so they are looked
	 * up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setStatusText(String text) {
		// The text is recorded even when the view cannot be found, so it is still saved in the
		// bundle.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Group ids select the action and the item id carries the position: 1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 info, 11 to 13 cache, 14 to 18 playback, 19 delete.
		// Nothing is added for an invalid position.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// The itemId holds the track position and the groupId identifies the action.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			// The cache and player cases, each under the condition its handler in onContextItemSelected checks.
			if (item != null && item.hasStream() && !item.stream.isLive())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_play_cached);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (item != null && cacheService != null)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(14, position, 0, R.string.audio_context_menu_play_now);
			menu.add(15, position, 0, R.string.audio_context_menu_play);
			// The track counts as current only when the service plays this playlist and this
			// position is its current track.
			boolean isCurrent = isCurrentPlaying() && currentPlaylist.isCurrentTrack(position);
			if (isCurrent)
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// && binds tighter than ||, so start over is offered for the current track, or
			// whenever both services are connected.
			if (isCurrent || audioService != null && cacheService != null)
				menu.add(18, position, 0, R.string.audio_context_menu_start_over);
			if (item != null)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		// Items with id -1 carry no track position and go to the base class.
		if (itemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		boolean handled = false;
		switch (item.getGroupId())
		{
		// If settings can already be written, the flow goes straight to the storage permission;
		// otherwise it first asks for write-settings access, and onActivityResult resumes it.
		case 1:	// Set Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings())
					requestStoragePermission(1, itemIndex);
				else
					requestWriteSettings(1, itemIndex);
			}
			return true;
		case 2:	// Set Notification Sound
			if (notificationEnabled) {
				if (canWriteSettings())
					requestStoragePermission(2, itemIndex);
				else
					requestWriteSettings(2, itemIndex);
			}
			return true;
		case 3:	// Set Alarm Sound
			if (alarmEnabled) {
				if (canWriteSettings())
					requestStoragePermission(3, itemIndex);
				else
					requestWriteSettings(3, itemIndex);
			}
			return true;
		// Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for it.
		case 6:	// Get Track Info
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null)
				{
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		case 4:	// Share Track
			if (shareEnabled)
			{
				Intent intent = null;
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null)
					{
						String textToShare = describeItem(audioItem);
						if (textToShare.length() == 0)
						{
							textToShare = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, textToShare);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				handled = true;
			}
			return true;
		// Builds a play intent and hands it, as a PendingIntent, to the cache service to fire once
		// the download finishes. It is passed directly when the cache service is bound, and
		// through a DOWNLOAD intent otherwise.
		case 11:	// Stream Track
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null)
				{
					boolean startPlay = audioItem.hasStream() && (!audioItem.stream.isLive());
					if (startPlay)
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, so it
						// does not match and overwrite an earlier one built from an equal intent.
						int callbackId = IdGenerator.nextId();
						Playlist playlist = currentPlaylist;
						// Request that AudioService start playing this file.
						String title = audioItem.title;
			     		Intent playIntent = new Intent("com.mivorio.dev657132.app837305.audio.action.PLAY", null, this, AudioService.class);
			     		playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", itemIndex);
			     		playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
			     		if (playlist != null)
			     			playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_ID", playlist.ownerClassName);
			     		playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_MANAGER_PREFIX", Audio502125_PlaylistManager.getIntentPrefix());
			     		if ((title != null) && (!title.isEmpty()))
			     			playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TITLE", title);
			     		// Lets the audio service load the playlist that the playlist manager wrote.
			     		Intent loadIntent = Audio502125_PlaylistManager.createLoadIntent(this, "Audio502125_playlist.json");
			     		// Nests a PendingIntent for the manager's load intent, so whoever fires it
			     		// can reload the saved playlist file.
			     		playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
			     		
			     		// After downloading completes, have audioService play the file.
			     		PendingIntent playPendingIntent = PendingIntent.getService(this, callbackId, playIntent, 0);
			     		if (playPendingIntent != null)
			     		{
			     			if (cacheService != null)
			     				// Request that the AudioCacheService download this file.
			     				cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
			     			else
			     			{
			     				Intent intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			     				intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
			     				intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", true);
			     				intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT", playPendingIntent);
			     				startService(intent);
			     			}
			     			trackEventName();
			     			getActivityTitleForAnalytics();
			     		}
			     		else
			     		{
			     			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			     		}
					}
				}
			}
			break;
		case 12:	// Download Track
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				// Download is requested only for non-live streams, the same condition under which
				// the menu entry is added.
				if ((audioItem != null) && audioItem.hasStream() && (!audioItem.stream.isLive()))
				{
					if (cacheService != null)
						cacheService.download(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:	// Cancel Download
			if (currentPlaylist != null && cacheService != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
					break;
				}
			}
			break;
		// Play now and play both call playTrack with the long-pressed position.
		case 14:	// Play Track
			playTrack(itemIndex);
			trackEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:	// Play Single
			playTrack(itemIndex);
			trackEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:	// Pause
			if (audioService != null && currentPlaylist != null)
			{
				// Pause and stop act only when the long-pressed row is the service's current track
				// on this same playlist.
				boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemIndex);
				if (isCurrent)
				{
					audioService.queueIndex = 0;
					audioService.prepareTrack(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:	// Stop
			if (audioService != null && currentPlaylist != null)
			{
				boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemIndex);
				if (isCurrent)
				{
					audioService.queueIndex = 0;
					audioService.prepareTrack(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:	// Reset Progress
			if (audioService != null && currentPlaylist != null)
			{
				// For the current track the service seeks to 0 and the saved progress is cleared;
				// for any other track only the saved progress is cleared, which needs the cache
				// service. Rows are redrawn after either.
				boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemIndex);
				if (isCurrent)
				{
					audioService.queueIndex = 0;
					audioService.prepareTrack(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(currentPlaylist.uriAt(itemIndex), 0);
					handled = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(currentPlaylist.uriAt(itemIndex), 0);
					handled = true;
				}
				if (handled)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:	// Delete
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null)
				{
					if (cacheService != null)
						cacheService.deleteCached(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled above reports the item as consumed.
		return handled || true;
	}

	// The request in progress while waiting for a permission.
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Stores the request and position first, since both the rationale dialog and
	 * onRequestPermissionsResult read them later. With the permission already granted, the
	 * ringtone type is set at once and the pending fields are cleared.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code equals the context-menu group id, so
							// onRequestPermissionsResult can map it back to a ringtone type.
							ActivityCompat.requestPermissions(Audio502125.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// Any answer other than OK drops the pending request.
						default:
							// Cancel
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
			}
		} else {
			// Permission has already been granted.
			switch (pendingPermissionRequest)
			{
			case 1:	// Set Ringtone
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:	// Set Notification Sound
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:	// Set Alarm Sound
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. Example: code 2 with a grant sets the
        // item at pendingItemIndex as notification sound; a denial or an empty result does
        // nothing.
        switch (requestCode) {
            case 1: // Set Ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // Set Notification Sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // Set Alarm Sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
		// The pending request is cleared after any result, including those passed to super.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	
	private void requestWriteSettings(int requestCode, int itemIndex) {
		// Stored before the dialog so onActivityResult can continue the same request.
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Open the system screen where the user can allow modifying system settings.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev657132.app837305"));
					startActivityForResult(intent, RESULT_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}	

	private final static int RESULT_WRITE_SETTINGS = 50;

	private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; earlier versions have no runtime grant
        // for this, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RESULT_WRITE_SETTINGS)
		{
			// canWriteSettings is checked again rather than resultCode; with access granted and a
			// request pending, the flow continues to the storage permission, and without access
			// the request is dropped.
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
	    // Dialog 2 shows the info view kept in trackInfoView; dialog 3 is the indeterminate
	    // progress shown while fetching. onPrepareDialog fills them each time they are shown.
	    switch(id) {
	    case 2:
			LayoutInflater factory = LayoutInflater.from(this);
		    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag, so a later recreation does not reopen the
					// dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
	        break;
	    case 3:
	        dialog = new ProgressDialog(this);
	        ProgressDialog progress = (ProgressDialog) dialog;
	        progress.setMessage(getString(R.string.getting_track_info));
	        progress.setIndeterminate(true);
	        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Removing dialog 3 makes the next showDialog(3) create a new dialog, and
					// onPrepareDialog then starts a new fetch.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
	    return dialog;
	}

	/**
	 * True only for a non-null uri other than lastBadHtml, so a stream whose status page could not
	 * be read is not fetched again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fills only while showingTrackInfo is set and the view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty title shows the track_has_no_title placeholder.
			if (tv != null)
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					tv.setText(trackInfoTitle);
				else
					tv.setText(getString(R.string.track_has_no_title));

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View underline = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section below shows heading, underline and text only when its field is
			// non-empty, and hides all three otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (heading!= null)
					heading.setVisibility(View.VISIBLE);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading!= null)
					heading.setVisibility(View.GONE);
				if (underline != null)
					underline.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			underline = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (heading!= null)
					heading.setVisibility(View.VISIBLE);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading!= null)
					heading.setVisibility(View.GONE);
				if (underline != null)
					underline.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			underline = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (heading!= null)
					heading.setVisibility(View.VISIBLE);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading!= null)
					heading.setVisibility(View.GONE);
				if (underline != null)
					underline.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			underline = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (heading!= null)
					heading.setVisibility(View.VISIBLE);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading!= null)
					heading.setVisibility(View.GONE);
				if (underline != null)
					underline.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			underline = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (heading!= null)
					heading.setVisibility(View.VISIBLE);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the new text has been laid out;
					// otherwise the offset could exceed the content height at that moment.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
						scroll.post(new Runnable() {
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (heading!= null)
					heading.setVisibility(View.GONE);
				if (underline != null)
					underline.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		}
		else if (id == 3) {
			// Chooses the fetch by kind: a live stream runs MetadataTask on its uri, an asset runs
			// AssetInfoTask on the opened file, and any other item runs RemoteInfoTask on its uri.
			// Each listener later reports back to this activity.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.stream.isLive()) {
					// A live stream whose uri matches the last one whose status page failed gets an empty result and
					// no new network fetch.
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						OnTaskComplete listener = new Audio502125DownloadListener(this, item);
						
						MetadataTask task = new MetadataTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, DownloadResult.none());
				}
				else {
					gettingTrackInfoItem = item;
					OnTaskComplete listener = new Audio502125LoadCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
				        try {
							String uri = item.uri;
							String folder = currentPlaylist.folder;
							// Asset paths are resolved relative to the playlist folder; for
							// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if ((folder != null) && !"".equals(folder))
								uri = folder + "/" + uri;
				            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
				            task.execute(assetFileDescriptor);
						} catch (IOException e) {
				            // On a failed open the pending state is cleared and a refresh runnable
				            // for the item is posted to the handler.
				            e.printStackTrace();
				            infoTask = null;
				            gettingTrackInfoItem = null;
				    		if (handler != null) {
				    			handler.post(new Audio502125RefreshRunnable(this, item));
				    		}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
	    		if (handler != null) {
	    			// With no pending item, an error runnable is posted instead.
	    			handler.post(new Audio502125ErrorRunnable(this));
	    		}

		}

	}
	
	private View trackInfoView;

	/**
	 * Clears the pending fetch, then on the UI thread removes the progress dialog, fills the info
	 * fields from the item and result, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Without a result only the title is shown and the statistics text is empty.
					// Otherwise a non-empty description is appended after a blank line, and five
					// statistics lines are built; for example online 1 selects the online status
					// string.
					if (result == null || result == DownloadResult.none()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");
						if (result.getDescription().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + result.getDescription();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills dialog 2 only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(2);
					// Uses isNewHtml for its comparison only; the return value is discarded and
					// lastBadHtml is not changed.
					isNewHtml(item.uri);
				}
    		});
		}
	}

	/**
	 * Updates the controls from the audio service's local broadcasts, but ignores every broadcast
	 * while the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isCurrentPlaying()) {
				return;
			}
						
			else if( "com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED".equals( action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name; valueOf throws on any other
				// string, including null.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					// Stopped resets the bar and time, shows play, stops blinking and blanks any
					// real title, leaving the placeholder in place.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00"); // Reset now playing time
					setPlayPauseVisible(false);
					stopBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setStatusText("");
					break;
				case Playing:
					updatePlayerControls();
					setPlayPauseVisible(true);
					stopBlink();
					break;
				case Paused:
					// Paused shows the play button and blinks the current-time label.
					setPlayPauseVisible(false);
					startBlinking();
					break;
				case Preparing:
					// Preparing shows the incoming title and the pause button and resets the
					// position to 0:00.
					if (audioService != null)
					{
						setStatusText(audioService.getTrackTitle());
					}
					setPlayPauseVisible(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00"); // Reset now playing time
					break;
				default:
					break;
				}

				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if( "com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED".equals( action))
			{
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev657132.app837305.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action))
			{
				String nowPlayingText = intent.getStringExtra( "com.mivorio.dev657132.app837305.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the placeholder; a non-empty one is blanked
				// while the service is stopped and a real title is shown.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
               
				setStatusText(nowPlayingText);

				return;
			}

			if( "com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED".equals( action))
			{
				return;
			}

			if( "com.mivorio.dev657132.app837305.broadcast.ERROR".equals( action))
			{
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra( "com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both SetRingtoneService results arrive here; neither branch changes anything in this
			// activity.
			String action = intent.getAction();
			if("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	private void setRingtone(int item, int type) {
		// Checks, in order, external storage, a playlist, a valid index, a non-live item and, for
		// ringtones only, telephony, showing a toast for the first that fails. When all pass, the
		// item, folder and type are handed to SetRingtoneService.
		if (isStorageMounted())
		{
			if (currentPlaylist != null)
			{
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(item))
					audioItem = currentPlaylist.getItem(item);
				if (audioItem != null)
				{
					if (audioItem.stream.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String typeName(int type) {

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types used by setRingtone have names; any other value
		// throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	// Hands the new playlist to the audio service, keeping the current track if the service plays the same playlist.
	private void syncServicePlaylist(Playlist playlist)
	{
		// Nothing to sync until both the service and a playlist exist.
		if (audioService == null || playlist == null)
			return;

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			// Playlist.sync runs before the comparison below.
			Playlist.sync();
			// Callers pass currentPlaylist, so this compares the service's playlist with the new
			// one. When isEqualTo reports a difference and the playlists are not the same playlist
			// either, the service keeps its own and nothing is handed over.
			if (!oldPlaylist.isEqualTo(currentPlaylist))
			{
				if (!oldPlaylist.isSamePlaylist(playlist))
					return;

				// Transfer the old playlist's current track index
				// to the new playlist.
				int currentIndex = oldPlaylist.getCurrentIndex();
				// The old index is kept if it still points at the service's current item;
				// otherwise the item is looked up in the new playlist, first as an item and then
				// by uri. Example: old index 3 but the playing track sits at 5 in the new list, so
				// 5 is used.
				if ((currentIndex == -1) || !AudioItem.isSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					// Use the currently playing item, if any, to set the current index.
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						currentIndex = playlist.indexOf(currentTrack);
						if (currentIndex == -1) {
							currentIndex = playlist.indexOfUri(currentTrack.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (playlist.isValidIndex(currentIndex))
					playlist.setCurrentIndex(currentIndex);
			}

			// The new playlist takes over the service's playback state.
			playlist.playerState = audioService.getPlaybackState();
		}
		// Also reached when the service had no playlist, which then receives this one.
		audioService.setPlaylist(playlist);
		audioService.queueIndex = 0;
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist is installed and synced, a
	 * failed load starts an expansion, and an expansion error ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			
			if ("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Computed before currentPlaylist is replaced, so it compares the service with the
				// previously displayed playlist; a service with no playlist counts as current.
				final boolean isCurrentPlaylist = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))  : false;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Apply the current modes to the loaded playlist.
				Playlist playlist = Audio502125_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					// The playlist from the manager is given the saved modes, handed to the
					// service, shown through refreshAdapter (which may autoplay) and saved again.
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshAdapter();
					updateModeIcons();
					savePlaylist();

					if (isCurrentPlaylist)
					{
						// When the service was on this playlist, it is pointed at the new instance
						// and its queue reset.
						audioService.setPlaylist(currentPlaylist);
						audioService.queueIndex = 0;
					}
					
					updatePlayerControls();

					// Set current playing state
					if (audioService != null && isCurrentPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
				return;
			}

			if ("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				startExpand();
				return;
			}

			if ("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				final boolean isCurrentPlaylist = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))  : false;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Apply the current modes to the expanded playlist.
				Playlist playlist = Audio502125_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// The same steps as a load, without a save here, followed by endRefresh.
					syncServicePlaylist(currentPlaylist);

					refreshAdapter();
					updateModeIcons();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.queueIndex = 0;
					}
				}
				endRefresh();
				return;
			}

			if ("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
				return;
			}

			if ("com.mivorio.dev657132.app837305.Audio502125.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// Only ERROR_EXPANDING ends the spinner; the status must be a PlaylistStatus name
				// for valueOf.
				String status = intent.getStringExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS");
				if (status != null)
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						endRefresh();
						return;
					default:
						break;
					}
				return;
			}
		}
	}

	private void beginRefresh() {
        // With the menu item present the spinner becomes its action view; otherwise
        // onCreateOptionsMenu starts it later through startProgressWhenReady.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        	startProgressWhenReady = false;
        } else {
        	startProgressWhenReady = true;
        }
	}

	private void endRefresh() {
        if (refreshItem != null) {
            // Restores the plain refresh icon and cancels any deferred spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
    	startProgressWhenReady = false;
	}

	private boolean isCurrentPlaying()
	{
		// True only when both exist and the service holds the same playlist as this screen; a
		// service playing another playlist counts as not current.
		if (audioService == null || currentPlaylist == null)
			return false;

		return currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private int rotation = -1;

	private ImageButton play = null;
	private ImageButton pause = null;

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        final int id = v.getId();
        
        if (id == R.id.play)
        {
        	// Gives the service this screen's playlist and plays its current index; with no
        	// displayed playlist, index 0 is sent.
        	if (audioService != null)
        	{
        		// Copy this activity's playlist to the service.
				audioService.setPlaylist(currentPlaylist);
				audioService.queueIndex = 0;

        		// Tell AudioService to play the currently selected track.
        		int currentTrackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
				startService(intent);
				trackEventName();
				getActivityTitleForAnalytics();
        	}
        }
        else if (id == R.id.pause)
        {
        	if (audioService != null)
        	{
				// Tell AudioService to pause.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        }
        else if (id == R.id.stop)
        {
        	if (audioService != null)
        	{
				// Tell AudioService to stop.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
           }
        }
        else if (id == R.id.prev)
        {
        	// When the service plays this playlist, it moves to the previous track; otherwise only
        	// the displayed playlist's current index moves and the rows are redrawn, with nothing
        	// played.
        	if (isCurrentPlaying())
        	{
				// Tell audioService to move to the previous track.
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else if (id == R.id.next)
        {
        	// The same split as prev, using a MANUAL advance on the displayed playlist.
        	if (isCurrentPlaying())
        	{
				// Tell audioService to move to the next track.
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	else if (currentPlaylist != null)
			{
				currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else if (id == R.id.indicator_shuffle)
        {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
       }
        else if (id == R.id.indicator_repeat)
        {
       		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
       		Playlist.RepeatMode repeatMode = getRepeatMode();
       		switch (repeatMode)
       		{
       		case OFF:
				setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
       			break;
       		case ONE_TRACK:
				setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
       			break;
       		case ALL_TRACKS:
				setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
       		}
       }
        
    }

	@Override
	protected void onUserLeaveHint()
	{
	}
	
}
