/*
 * Shows a playlist in a RecyclerView and controls its playback through a bound AudioService,
 * keeping the seek bar, times, title and play/pause buttons in step with the service's local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three receivers;
 * onStop saves an expandable playlist, cancels the cache sync and undoes each bind and
 * registration. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by Audio502127_PlaylistManager, whose broadcasts swap in the new playlist and pass it to
 * the service. A per-track context menu adds cache actions, sharing, a track info dialog and
 * ringtone, notification or alarm setting.
 */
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

import com.mivorio.dev657132.app837305.AudioService.PlaybackState;
import com.mivorio.dev657132.app837305.Playlist.AdvanceMode;
import com.mivorio.dev657132.app837305.Playlist.RepeatMode;
import com.mivorio.dev657132.app837305.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the control buttons and is passed three times to each
 * PlaylistAdapter it creates, so track selection, long-press menus and button clicks all arrive in
 * this class's methods.
 */
public class Audio502127 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean firstRunDone = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private ServiceConnection audioConnection;
	/**
	 * Builds "audio_event" by lowercasing "Audio" and appending "_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy, so after onStop it
	 * can still hold the reference from the previous bind while audioServiceBound is false.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from bindService's return value in onStart, so it is true as soon as the bind request
	 * is accepted, before onServiceConnected; onStop unbinds whenever it is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Null until the cache connection arrives; context groups 11, 12 and 19 fall back to starting
	 * AudioCacheService with an intent while this is null.
	 */
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;

	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one CacheSyncTask is held here; startCacheSync starts one only while this is null,
	 * and onStop cancels and clears it, so a finished task still blocks a new sync until the next
	 * stop.
	 */
	private CacheSyncTask loadTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, saved in onSaveInstanceState and
	 * reapplied by onPrepareDialog(2) after recreation; each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog(2) shows; every lookup path sets all of them
	 * before calling showDialog(2), and an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; set by context group 6 before showDialog(3), read by
	 * onPrepareDialog(3), kept across recreation under "GettingTrackInfo", and cleared once a
	 * result or failure arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, kept so onDestroy and the progress dialog's cancel can stop it with
	 * cancel(true).
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose status lookup failed, compared by isNewHtml so the same
	 * stream is not queried again; volatile, so writes are visible across threads. Saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502127_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up both service connections, the controls, the list and restored state, then decides
	 * how the playlist is obtained: built now from resource arrays, or requested from
	 * Audio502127_PlaylistManager when the resources make it expandable. The services themselves
	 * are bound in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio502127_activity_title);
		// On connect the two playlists are reconciled: an empty service queue takes this
		// activity's playlist, a matching one replaces this activity's copy, and any other is left
		// playing untouched.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder must be an AudioServiceBinder; the service comes from its service
				// reference's get(), and the null checks below cover a get() that returns null.
				audioService = (AudioService)((AudioServiceBinder)binder).service.get();
				audioServiceBound = true;

				// Load current song info
				updatePlaybackUi();

				// If the service is already paused on this playlist, the current time starts
				// blinking here, the same blink AudioServiceReceiver starts on a Paused broadcast.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				// Hand our playlist to the service, or take over the service's matching one
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by this activity's, with
					// the queue index reset to 0 before prepareTrack(false).
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
						audioService.prepareTrack(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance makes the list show the service's
						// current track and state; the adapter is pointed at the same object so
						// both read one playlist.
						playlist = servicePlaylist;

						audioService.queueIndex = 0;
						audioService.prepareTrack(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// An explicit AutoPlayTrack from the launch intent takes priority over the
					// plain auto-start. Both flags are cleared so autoplay happens once per
					// launch. Autoplay does not interrupt current playback: it only starts when
					// the service is stopped, or paused on a different playlist.
					boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
					// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
					// plays; with the service playing this playlist, canAutoPlay is false and only
					// the flags are cleared.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						startAutoPlay = false;
					} else if (startAutoPlay) {
						if (canAutoPlay) {
							playTrack(0);
						}
						startAutoPlay = false;
					}
				}

				// Icons are refreshed after the possible playlist swap above, because
				// getShuffleMode and getRepeatMode fall back to the playlist's or service's modes
				// when no preference is read.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				audioServiceBound = false;
			}
		};

		// The cache service is pointed at "audio_cache.dat" and then given mergeAndDelete with
		// "Audio502127_cache.dat"; only after that does startCacheSync run, since the sync needs
		// audioCacheService set.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService)((AudioServiceBinder)binder).service.get();
				cacheServiceBound = true;
				audioCacheService.setCurrent("audio_cache.dat");

				audioCacheService.mergeAndDelete("Audio502127_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// cacheListener is dropped on disconnect; audioCacheService itself stays set.
				cacheServiceBound = false;
				cacheListener = null;
			}
		};

		// Add the playback options buttons
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a ViewStub; when the layout has no such stub, the buttons below
		// are looked up directly and may be missing, which every null check allows for.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so later findViewById calls by the layout's
			// ids still work.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already hold a view, so each is looked up only when null;
		// setPlayButtonsVisible uses the same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// prev, next, shuffle and repeat are not kept in fields; onClick tells them apart by view
		// id.
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout is expected to contain R.id.recycler: setHasFixedSize runs on it directly,
		// and playTrack and the receivers call its getAdapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the accent color as not yet known; it is fetched once and later passed to
		// AppInfo.getStationName for share texts.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean hasGettingTrackInfo = false;
		// Every key read here is written by onSaveInstanceState, so both must change together;
		// missing booleans default to false and missing strings to null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a lookup was running at save time; hasGettingTrackInfo
			// then keeps the playlist load below from using the 24-hour age limit.
			if (pendingItem != null) {
				hasGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once instead of waiting for the service to reconnect.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		boolean fromNotification = false;
		final Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// AutoPlayTrack is honoured only on a fresh launch; on recreation it becomes -1 so
			// rotating the screen does not restart the track.
			autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

		// Plain autoplay of track 0 also needs a fresh launch, and is skipped when the intent came
		// from the notification.
		startAutoPlay = savedInstanceState == null && !fromNotification;
		// When the manager is idle, the resource arrays decide: an expandable playlist is loaded
		// from the saved JSON file, otherwise the playlist is built right here.
		if (!Audio502127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandableFromResources(this, R.array.Audio502127_track_types, R.array.Audio502127_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 86400000 ms (24 h), or 0 while a track info dialog is shown or
				// being fetched; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast.
				loadPlaylist(!showingTrackInfo && !hasGettingTrackInfo ? 86400000L : 0L);
			} else {
				// We need to get the playlist here so it can be displayed before the service connects
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The key matches the one expandPlaylist uses, so both paths produce playlists
				// under the same key.
				expander.key = "Audio502127/playlist_3";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio502127_track_files, R.array.Audio502127_track_titles, R.array.Audio502127_track_descriptions, R.array.Audio502127_track_types);
				tracks.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.owner = getClass().getName();
				playlist = tracks.build();
				// updateAdapter also starts the cache sync, and the autoplay when the service is
				// already there.
				updateAdapter();
			}
		} else {
			// While the manager is still busy, a fresh launch recomputes the flags from resources;
			// after recreation the restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandableFromResources(this, R.array.Audio502127_track_types, R.array.Audio502127_track_files);
			}
			// An expansion already in progress gets its spinner back; its end is signalled by
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
			if (Audio502127_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		@SuppressWarnings("ConstantConditions")
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current rotation is stored in lastRotation; a null display leaves it at -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the primary color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Resolves primary and secondary colors, then tints the controls: play, pause, prev, next and
	 * the time and title texts get the primary color, shuffle and repeat the secondary. Example:
	 * with primaryColor -1 and a toolbar_theme attribute resolving to 0, this.primaryColor keeps
	 * its previous value and secondaryColor equals it.
	 */
	private void applyToolbarColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// secondaryColor starts equal to the primary color and is only replaced when a toolbar
		// theme exists; updateShuffleIcon and updateRepeatIcon later retint those two buttons by
		// mode.
		secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		// -1 means no swatch: the controls background and swatchColor stay as they were, while the
		// colors are still reapplied with primaryColor.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// audioServiceBindPending stops a second bindService while the first is waiting for
		// onServiceConnected; onStop unbinds when either flag is set.
		if (!audioServiceBound && !audioServiceBindPending) {
			// Connect to service
			audioServiceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev657132.app837305.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent through the same
		// in-process manager reach them; each is created only when null, matching onStop, which
		// unregisters and nulls it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev657132.app837305.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager results arrive here: loaded, not loaded, saved, expanded and error,
		// each handled in PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With audioService still holding the previous bind's reference, this can draw from it
		// before the new connection arrives; onServiceConnected calls updatePlaybackUi again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return: an EXPANDED status from the manager
		// expands again, a SAVED one reloads the JSON file with the 24-hour limit, and any other
		// status only refreshes the ad.
		if (playlistExpandable) {
			AdManager.refreshAd();

			PlaylistStatus saved = Audio502127_PlaylistManager.getStatus(this);
			if (saved == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (saved == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);		// 24 hours
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row, the player state and the current index;
		// retainingInstance is cleared here and set again by
		// onRetainCustomNonConfigurationInstance.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved on stop unless a save or expand is already running, so the manager's
			// file is not written twice at once.
			if (!Audio502127_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

		}

		// The cache sync is cancelled so its loop stops at the next isCancelled check, and cleared
		// so startCacheSync can run a fresh one after the next start.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding also covers a bind still pending, since bindService was already called for it.
		if (audioServiceBound || audioServiceBindPending) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// titleView and seekBar are dropped so they are looked up again; stopBlinking still needs
		// currentTimeView, which is kept.
		titleView = null;
		seekBar = null;
		stopBlinking();
	}

	@Override
	public void onDestroy() {
		// The track info lookup is cancelled and pendingItem cleared; audioService is dropped
		// here, not in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only while a lookup runs, so its presence in the bundle tells
		// onCreate that the progress dialog was up.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks Audio502127_PlaylistManager to expand the playlist from the four resource arrays and
	 * save it to "Audio502127_playlist.json". A seed playlist with the same key, source type,
	 * modes and owner is handed over through setLastPlaylist before the service starts; the result
	 * comes back as PLAYLIST_EXPANDED, which also hides the spinner shown at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio502127_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio502127/playlist_3";
		expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
		Audio502127_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502127_track_files);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502127_track_titles);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502127_track_descriptions);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502127_track_types);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502127_playlist.json");
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Both are set once in onCreate; updateAdapter returns early while recyclerView is null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, then restores
	 * the scroll position and starts the cache sync. The autoplay block mirrors the one in
	 * onServiceConnected: whichever of the playlist and the service connection comes last starts
	 * playback, and both clear the flags so it happens once.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio502127));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();
		startCacheSync();

		// Without the service, the flags are kept for onServiceConnected to use.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsLoaded) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startAutoPlay) {
				boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsLoaded) {
					playTrack(0);
				}
			} else {
				// With neither autoplay flag set, startAutoPlay needs no clearing.
				return;
			}

			startAutoPlay = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves this activity's playlist to trackIndex, then, when both the adapter item and the
	 * service exist, gives the service this playlist and a play intent carrying the index.
	 * startService keeps the service running after unbinding, unlike the bind alone. If the bind
	 * has not completed, the same intent is used to bind; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				audioService.prepareTrack(false);

				// Play current track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// titleView is dropped so setTrackTitle looks it up again.
				titleView = null;
				if (!audioServiceBound) {
					audioServiceBindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Shuffle and repeat live in this named file, while the list position is kept in
	 * getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev657132.app837305.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, this activity's playlist and the icon, then persists its
	 * enum name synchronously with commit. Menu choices pass a null message and stay silent; the
	 * repeat button passes a toast text.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles this activity's playlist and also the service's, except when
	 * servicePlaylist.isSameAs(playlist) holds; with no activity playlist the service's is always
	 * reshuffled. Turning it off only sets the mode on both.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Order of sources: stored preference, then this activity's playlist, then the service's
	 * default, then OFF. Because loadRepeatPref supplies OFF for a missing key, the fallbacks only
	 * apply when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getDefaultRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL; a missing key already yields SEQUENTIAL
	 * from loadShufflePref.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getDefaultShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stored values are enum names written by setRepeatMode; valueOf throws
	 * IllegalArgumentException for a string that is not a RepeatMode name.
	 */
	private RepeatMode loadRepeatPref() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Reads the name written by setShuffleMode under "PLAYLIST_MODE"; as with repeat, a stored
	 * string that is not a ShuffleMode name makes valueOf throw.
	 */
	private ShuffleMode loadShufflePref() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when none was saved.
	 */
	private void restoreListIndex() {
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// When no row is fully visible, NO_POSITION (-1) is stored as 0. The player state and
			// current index are written only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Cached so showRefreshAction can put a spinner on it; null whenever the refresh item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;
		// The share action is shown in the bar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set; a spinner requested before
		// the menu existed (startProgressWhenReady) is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get option menu items
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSub = shuffleItem.getSubMenu();
			if (shuffleSub != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = shuffleSub.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSub = repeatItem.getSubMenu();
			if (repeatSub != null) {
				MenuItem item;
				RepeatMode repeatMode = getRepeatMode();
				// Each repeat mode checks its own entry; an unknown one falls back to off.
				switch (repeatMode) {
					case OFF:
						item = repeatSub.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item = repeatSub.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = repeatSub.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = repeatSub.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false go to the superclass; this includes both shuffle items,
		// which are applied first, and repeat items chosen while there is no playlist.
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share text: the service's current title, unless empty or equal to the no_track
				// text, plus the uri for a remote item; otherwise the text for this playlist's
				// current item; if both give nothing, the station name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			// The list position is saved before the expansion replaces the playlist, so
			// restoreListIndex in updateAdapter scrolls back to it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True only when both exist and the service's playlist passes isSamePlaylist against this
	 * activity's; AudioServiceReceiver, button visibility, the seek bar and the prev and next
	 * buttons depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each flag gates both a context menu entry and its handler in onContextItemSelected; all
	 * start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	/**
	 * Gates the toolbar share action, separately from the per-track share entry.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Each entry's group id names the action and its item id carries the track index, so
	 * onContextItemSelected can read both back. Example: long-pressing track 7 adds share as group
	 * 4, id 7, and choosing it shares playlist item 7. Invalid indices get no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
		if (playlist == null || !playlist.isValidIndex(selectedIndex)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(selectedIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info (group 6) needs a real item; without one the header falls back to a
			// generic title.
			menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony; notification and alarm sounds do not.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareContextEnabled) {
			menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
		}
		// The cache and player cases, each under the condition its handler in onContextItemSelected checks.
		if (audioItem != null && audioItem.hasStream() && !audioItem.stream.isLive()) {
			menu.add(11, selectedIndex, 0, R.string.audio_context_menu_play_cached);
			menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
		}
		// Cancel download only needs a bound cache service, since its handler calls the service
		// directly with no intent fallback.
		if (audioItem != null && audioCacheService != null) {
			menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
		}
		menu.add(14, selectedIndex, 0, R.string.audio_context_menu_play_now);
		menu.add(15, selectedIndex, 0, R.string.audio_context_menu_play);
		// Pause and stop are offered only for the service's current track on this playlist.
		boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentTrack(selectedIndex);
		if (isCurrentTrack) {
			menu.add(16, selectedIndex, 0, R.string.audio_context_menu_pause);
			menu.add(17, selectedIndex, 0, R.string.audio_context_menu_stop);
		}
		// Start over appears for the current track, or for any track when both services are
		// present, matching case 18's two branches.
		if (isCurrentTrack || audioService != null && audioCacheService != null) {
			menu.add(18, selectedIndex, 0, R.string.audio_context_menu_start_over);
		}
		// Delete cached is offered for every real item, whether or not the cache service is bound,
		// because its handler falls back to an intent.
		if (audioItem != null) {
			menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not a track index and is left to the superclass; groups not matched
		// below also go there.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Track info: stores the item and shows progress dialog 3, whose onPrepareDialog
			// starts the lookup.
			case 6:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null) {
						pendingItem = currentItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Groups 1 to 3 share a flow: on API 23 and above, without the write-settings
				// right the system settings screen comes first; with it, the storage permission
				// step follows, and the group number is reused as the request code mapping to the
				// sound type.
				if (ringtoneMenuEnabled) {
					boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
					if (!canWrite) {
						requestWriteSettings(1, itemId);
					} else {
						requestWriteStoragePermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
					if (!canWrite) {
						requestWriteSettings(2, itemId);
					} else {
						requestWriteStoragePermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
					if (!canWrite) {
						requestWriteSettings(3, itemId);
					} else {
						requestWriteStoragePermission(3, itemId);
					}
				}
				break;
			case 4:
				// Shares the chosen track, not the playing one; an empty text falls back to the
				// station name.
				if (shareContextEnabled) {
					String nowPlayingText = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							nowPlayingText = buildNowPlayingText(currentItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Play cached: a PLAY intent for AudioService, with index, playlist id, manager
			// prefix, optional title and a playlist reload PendingIntent, is wrapped into a
			// PendingIntent and passed as the autoplay intent of a download request. Fresh request
			// codes from IdGenerator keep these PendingIntents from matching earlier ones built
			// from equal intents.
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null && currentItem.hasStream()) {
						if (!currentItem.stream.isLive()) {
							int requestId = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String trackTitle = currentItem.title;
							Intent intent = new Intent("com.mivorio.dev657132.app837305.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_MANAGER_PREFIX", Audio502127_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev657132.app837305.extra.TITLE", trackTitle);
							}

							// The reload intent for "Audio502127_playlist.json" gets its own
							// PendingIntent with another fresh request code.
							Intent playlistIntent = Audio502127_PlaylistManager.createLoadIntent(this, "Audio502127_playlist.json");
							intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

							if (pendingIntent != null) {
								// A bound cache service takes the request directly; otherwise
								// AudioCacheService is started with a DOWNLOAD action carrying the
								// same uri and PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(currentItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", currentItem.uri);
									intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}

						}
					}
				}
				break;
			case 12:
				// Download only: same two routes as play cached, with AUTOPLAY false and no
				// PendingIntent; live streams are skipped.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null && currentItem.hasStream()) {
						if (!currentItem.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancel needs the bound cache service and does nothing without it.
				if (playlist != null && audioCacheService != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			case 19:
				// Delete cached uses the bound service or, failing that, a DELETE intent.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(currentItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Play now and play both start the track through playTrack.
			case 14:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				{
					// The current-track test is redone here because playback may have moved since
					// the menu was built; a track that is no longer current gets no pause.
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist)) {
							if (playlist.isCurrentTrack(itemId)) {
								isCurrentTrack = true;
							}
						}
					}

					if (isCurrentTrack) {
						audioService.queueIndex = 0;
						audioService.prepareTrack(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				{
					// Same test as pause, then a stop intent.
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist)) {
							if (playlist.isCurrentTrack(itemId)) {
								isCurrentTrack = true;
							}
						}
					}

					if (isCurrentTrack) {
						audioService.queueIndex = 0;
						audioService.prepareTrack(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				{
					// Start over: for the current track, seeks to 0 and resets its stored cache
					// progress when the cache service is present; for another track with the cache
					// service present, only the stored progress is reset. Either way the list is
					// redrawn so the row shows the reset.
					boolean playNow = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist)) {
							if (playlist.isCurrentTrack(itemId)) {
								playNow = true;
							}
						}

						if (playNow) {
							audioService.queueIndex = 0;
							audioService.prepareTrack(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(itemId), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(itemId), 0);
							playNow = true;
						}

						if (playNow) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Request code and track index remembered across the asynchronous permission and settings
	 * steps; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;
	/**
	 * Runs setRingtone at once when storage permission is held; otherwise asks for it, first
	 * explaining in a dialog when the system says a rationale should be shown, and the result
	 * arrives in onRequestPermissionsResult under the same request code. Declining or cancelling
	 * the dialog clears the pending request.
	 */
	private void requestWriteStoragePermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionItemId = itemId;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio502127.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds, the same
			// numbers as the context menu groups.
			switch (requestCode) {
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog by back goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The granted item index comes from permissionItemId, not the callback; both stored values
		// are cleared afterwards whatever the outcome.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	/**
	 * Explains, then opens the system write-settings screen for this package with request code 50;
	 * onActivityResult case 50 picks up the remembered request when the user returns.
	 */
	private void requestWriteSettings(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev657132.app837305"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		});
	}

	/**
	 * Called from StreamStatusListener with a live stream's status. Clears the pending lookup at
	 * once, then posts through handler to drop dialog 3, fill the track info fields and show
	 * dialog 2. DownloadResult.none() is compared by reference, so only that exact object counts
	 * as no result.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String nl = System.getProperty("line.separator");
					// With a result, the title gains the stream description after two line
					// separators, and the status block lists online state, current and total
					// listeners, peak, maximum and bitrate, one per line; without one, only the
					// item title is shown and the status section is hidden.
					if (result != null && result != DownloadResult.none()) {
						if (result.getDescription().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline) + nl
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + nl
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared for a stream, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when html is non-null and differs from lastBadHtml. Example: after a failure on stream
	 * uri U, isNewHtml(U) is false until a successful lookup clears lastBadHtml, while any other
	 * uri is still true.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog, inflated into trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its views; closing it either way clears showingTrackInfo.
		// Dialog 3 is the indeterminate progress dialog of a lookup.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// so the next showDialog(3) builds a new one; with no task running, the listener
				// does nothing.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);

		}
	}

	/**
	 * Runs on every showDialog, including the automatic reshow of managed dialogs after
	 * recreation. For dialog 2 it fills the views from the trackInfo fields; for dialog 3 it
	 * starts the lookup, so a progress dialog restored after rotation with a saved pendingItem
	 * restarts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// A dialog 2 prepared while showingTrackInfo is false is left unfilled.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				// An empty title shows the track_has_no_title text instead.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, status and description follow one rule: heading, divider
				// line and text are shown only when the string is non-empty, and hidden otherwise.
				View textHeading = trackInfoView.findViewById(R.id.artist_heading);
				View textLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is applied by a posted runnable, so the scroll happens
						// after the new text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			case 3:
				// With no pending item, removal of the dialog and the error toast are posted
				// rather than done during preparation.
				final AudioItem audioItem = pendingItem;
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								showToast(getString(R.string.error_could_not_get_selected_item));
							}
						});
					}
					return;
				}

				// Live streams get their metadata from the stream server
				if (audioItem.stream.isLive()) {
					// A live stream's page is fetched only when its uri is not the last one that
					// failed; a repeat of that uri goes straight to NoTrackTagsRunnable, which
					// shows just the item's own title and description.
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						OnTaskComplete listener = new StreamStatusListener(this, audioItem);
						MetadataTask task = new MetadataTask(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
					} else {
						handler.post(new NoTrackTagsRunnable(this, audioItem));
					}
				} else {
					pendingItem = audioItem;
					OnTaskComplete listener = new TrackTagsListener(this, audioItem);

					// Asset files are read from the app's assets, other tracks from their location
					if (audioItem.isAsset()) {
						// The asset path is prefixed with the playlist folder when it is
						// non-empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
						// null or empty folder opens "a.mp3". An asset that cannot be opened
						// clears the lookup and posts the failure toast.
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String uri = audioItem.uri;
							String folder = playlist.folder;
							String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailureRunnable(this));
							}
						}
					} else {
						// Other tracks are looked up by their uri.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen: the right is checked again,
	 * and if granted the remembered request moves on to the storage permission step; if not, it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
				if (canWrite) {
					if (permissionRequestCode != -1 && permissionItemId != -1) {
						requestWriteStoragePermission(permissionRequestCode, permissionItemId);
					}
				} else {
					permissionRequestCode = -1;
					permissionItemId = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as telephony; otherwise only PHONE_TYPE_NONE reports a
	 * device without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, non-live track,
	 * and telephony when the type is a ringtone, each failure with its own toast. Passing all
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
	 * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtone(int itemId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem currentItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (currentItem != null) {
					if (!currentItem.stream.isLive()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_ITEM", currentItem);
							intent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Writing the sound needs external storage in the MEDIA_MOUNTED state; read-only media does
	 * not count.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the listening_to text from the title, then artist, album and year in parentheses,
	 * then the uri for remote items. Example: title "Song", artist "A", no album, year "1999",
	 * remote uri U gives "Song (A, 1999) U". With no title the uri alone is used, and a null item
	 * yields the format with an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String fullTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist  = artist != null && artist.length() > 0;
				boolean hasAlbum  = album != null && album.length() > 0;
				boolean hasYear  = year != null && year.length() > 0;

				fullTitle = title;
				if (hasArtist || hasAlbum || hasYear) {
					fullTitle += " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
				}

				if (audioItem.isRemote()) {
					if (fullTitle.length() > 0) {
						fullTitle += " ";
					}
					fullTitle += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					fullTitle = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, fullTitle);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play always hands this activity's playlist to the service and asks for its current
			// index, or 0 without a playlist, so pressing play switches the service over from any
			// other playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist, prev and next are sent to it; otherwise
				// only this activity's playlist cursor moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
				// step with a toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * With no menu item yet, the request is remembered in startProgressWhenReady and applied by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * This activity's playlist; after onServiceConnected or a manager broadcast it may be the very
	 * instance the service plays.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * -1 until onCreate fetches it.
	 */
	int accentColor = -1;

	/**
	 * Redraws the seek bar, times, title and buttons from the service, but only when it plays this
	 * playlist; otherwise everything is reset to no_track and 0:00. The seek bar is looked up on
	 * each call, and the method returns at once when the layout lacks one.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none is shown yet or it shows
				// no_track; otherwise a title already set, for example from
				// NOW_PLAYING_TEXT_CHANGED, is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int currentPosition = audioService.getPosition();
				// -1 from the service means no known position or duration; the labels then read
				// 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int maxPosition = audioService.getDuration();
				if (maxPosition != -1) {
					setTotalTime(TimeFormatter.format(maxPosition));
				} else {
					setTotalTime("0:00");
				}

				// The once-a-second progress loop is started only while playing; progressUpdater
				// keeps itself going from there.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Only user drags seek, and only while the service still plays this playlist; the
				// time label follows the thumb either way.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			setPlayButtonsVisible(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Get rid of progress bar, etc.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to read "Audio502127_playlist.json" with maxAgeMillis as its age limit;
	 * PLAYLIST_LOADED hands over the result and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.action.LOAD", null, this, Audio502127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502127_playlist.json");
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist to write is passed through the manager's static setLastPlaylist before the SAVE
	 * intent, under the same file name as load and expand.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.action.SAVE", null, this, Audio502127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502127_playlist.json");
		Audio502127_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	/**
	 * When both buttons exist, exactly one is visible: pause while the service plays this
	 * playlist, play in every other case.
	 */
	private void setPlayButtonsVisible(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and
	 * anything else restore the shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with the
	 * primary color, OFF and any other mode with the secondary.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView playOptionsIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (playOptionsIndicator != null) {
			switch (repeatMode) {
				case OFF:
					playOptionsIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					playOptionsIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					playOptionsIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					playOptionsIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					playOptionsIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					playOptionsIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					playOptionsIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					playOptionsIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					playOptionsIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Created with the activity, so its posted runnables run on the thread that built the
	 * activity, the one that owns the views.
	 */
	private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop; a null seekBar after onStop ends it too. updatePlaybackUi restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Keep updating every second while the track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * One Toast is reused, so each new message replaces the text of the previous one; empty or
	 * null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Each time label view is looked up once and then cached; a missing view drops the text.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Last title text set, kept even when the view is missing; saved across recreation and
	 * compared with the no_track text by updatePlaybackUi and AudioServiceReceiver.
	 */
	private String statusText;
	private void setTrackTitle(String name) {
		statusText = name;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(name);
		}
	}

	/**
	 * Each tick flips the current time label between visible and invisible; started for the Paused
	 * state and ended by stopBlinking.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Both the timer and the time view must exist; if the view was never looked up, neither the
	 * stop nor the visibility reset happens. Otherwise the label is left visible.
	 */
	private void stopBlinking() {
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/** Starts the cache sync task once the cache service and the playlist are there (onStop cancels it). */
	private void startCacheSync() {
		// Called after the playlist arrives in updateAdapter and after the cache service connects,
		// so whichever comes last starts the sync.
		if (loadTask == null && audioCacheService != null && playlist != null) {
			loadTask = new CacheSyncTask();
			loadTask.activity = this;
			loadTask.execute();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file that exists at the
	 * service's path for it.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * If the service's playlist differs from this activity's old one and is not the same playlist
	 * as the new one, nothing is handed over. Otherwise the player state is copied and the service
	 * gets newPlaylist with queue index 0; with no service playlist it gets newPlaylist directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// A service playlist equal to the old one needs no index repair, only the player
				// state copy.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service playlist's index 3 no longer holds the service's
					// current item; that item is searched in newPlaylist, first as an item, then
					// by uri, and if found at 5, index 5 becomes current. -1 or an out-of-range
					// index leaves the new playlist's index as it was.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring every broadcast unless
	 * isPlayingThisPlaylist holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.STATE");
				intent.getIntExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
				// The state extra is parsed by enum name; every state ends with the list being
				// redrawn.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopBlinking();
						// Stopping clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						setPlayButtonsVisible(true);
						stopBlinking();
						break;
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						// Preparing shows the pause button and resets the time so the new track
						// starts from 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						setPlayButtonsVisible(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev657132.app837305.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty one is blanked while the service is
				// stopped and the title shows something other than no_track, so a stopped player
				// does not show new track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev657132.app837305.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message keeps the old one.
				String errorMessage = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results: loaded and expanded playlists both replace this activity's
	 * playlist with getLastPlaylist(), keep the current shuffle and repeat modes, and go to the
	 * service; not loaded falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer must be computed before playlist is replaced: the service gets the
				// new playlist only if it had none or was on the old one.
				boolean updatePlayer = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					updatePlayer = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio502127_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back at once through the manager.
					savePlaylist();
					if (updatePlayer) {
						// updatePlayer is only true when audioService was non-null at the check above.
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updatePlaybackUi();

					// A service paused on this playlist resumes the blinking time label after the
					// swap.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, without the save, which the expand request
				// already asked for with SAVE_AFTER_EXPANDING, and without the UI refresh; the
				// spinner is hidden even when no playlist came back.
				boolean updatePlayer = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					updatePlayer = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio502127_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideRefreshAction();

			} else if ("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the screen, by hiding the spinner; saving and
				// loading errors are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist track's cache entry with the files on disk and the service's
	 * playback in the background, then redraws the list in onPostExecute when anything changed and
	 * the task was not cancelled. activity must be set before execute, since both methods read
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio502127 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The loops check isCancelled on every track, so onStop's cancel ends them early;
			// without a playlist or cache service nothing changes.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keepCached = CacheSettings.isKeepCached();
				boolean downloadAllowed = CacheSettings.isAutoDownload();
				// With a service, the current item is the service's only when it plays this
				// playlist; otherwise AudioItem.empty() is used, so no track counts as current.
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry gets setFlag(uri, false) unless keep-cached is on
								// and its file exists; an unpinned DOWNLOADED entry gets
								// setFlag(uri, true) when both hold and status NONE otherwise.
								// Example: keepCached true, file present, status DOWNLOADED, not
								// pinned: setFlag(uri, true) and changed becomes true.
								if (cacheItem.pinned) {
									if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus state = cacheItem.status;
								// Queued entries start downloading when auto-download is allowed
								// and the track is not live; a PLAYING or STREAMING entry that is
								// not the current track of this playlist becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
									if (item.hasStream() && !item.stream.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!isThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left
							// alone.
							if (isThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the pinned and downloaded rules run; entries that
					// need no change are skipped by continue before changed is set.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private boolean audioServiceBound = false;
	/**
	 * True from bindService until onStop, so a slow connection is not bound twice.
	 */
	private boolean audioServiceBindPending = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not from the notification, cleared once autoplay has been
	 * decided.
	 */
	private boolean startAutoPlay;
	/**
	 * -1 means no requested track; otherwise the index from the launch intent's AutoPlayTrack.
	 */
	private int autoPlayTrack = -1;
	private boolean blinkVisible = false;
	/**
	 * Remembers a spinner request made before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private int swatchColor;
	/**
	 * Initial tints, used until applyToolbarColors finds a toolbar theme or receives a color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int lastRotation = -1;
	/**
	 * True while the track info dialog should be shown with content; onPrepareDialog(2) fills it
	 * only then.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// The track-info lookup's listeners, nested so that they reach this class's private members.
	static final class StreamStatusListener
	    implements OnTaskComplete
	{

	    /**
	     * The activity and the stream whose status was requested; item, not the completedItem
	     * argument, decides what is shown.
	     */
	    final Audio502127 audio;
	    final AudioItem item;

	    StreamStatusListener(Audio502127 audio, AudioItem item)
	    {
	        this.audio = audio;
	        this.item = item;
	    }

	    /** A MetadataTask's result: the stream's status, or DownloadResult.none() when its page could not be read. */
	    @Override
	    public final void onTaskComplete(AudioItem completedItem, Object data)
	    {
	        // On failure the uri is recorded through onError with -1, so a later request for the
	        // same stream skips the fetch; showTrackInfo runs in both cases, showing only the
	        // title for a missing result.
	        DownloadResult result = (DownloadResult) data;
	        if (result != null && result != DownloadResult.none()) {
	            audio.lastBadHtml = null;
	        } else {
	            onError(item.uri, -1);
	        }
	        onResult(result);
	    }

	    public final void onResult(DownloadResult downloadresult)
	    {
	        audio.showTrackInfo(item, downloadresult);
	    }

	    public final void onError(String s, int i)
	    {
	        // Records s only for the two codes tested; other codes leave lastBadHtml unchanged.
	        if(i == -3 || i == -1)
	            audio.lastBadHtml = s;
	    }
	}

	/**
	 * Completes an asset or remote tag lookup by filling the activity's track info fields and
	 * showing dialog 2.
	 */
	static final class TrackTagsListener
	    implements OnTaskComplete
	{

	    final Audio502127 audio;
	    final AudioItem item;

	    TrackTagsListener(Audio502127 audio, AudioItem item)
	    {
	        this.audio = audio;
	        this.item = item;
	    }

	    /** The tags an AssetInfoTask or RemoteInfoTask read: trackinfo is null when there are none. */
	    @Override
	    public final void onTaskComplete(AudioItem trackinfo, Object data)
	    {
	        // A finished lookup forgets the stream page that failed.
	        audio.lastBadHtml = null;
	        // The progress dialog is removed and the pending lookup forgotten before dialog 2 is
	        // shown.
	        audio.removeDialog(3);
	        audio.pendingTask = null; audio.pendingItem = null;
	        audio.trackInfoTitle = item.title;
	        // With no tags, artist, album and year become empty, which hides those sections.
	        if(trackinfo != null)
	        {
	            audio.trackInfoArtist = trackinfo.artist;
	            audio.trackInfoAlbum = trackinfo.album;
	            audio.trackInfoYear = trackinfo.year;
	        } else
	        {
	            audio.trackInfoArtist = "";
	            audio.trackInfoAlbum = "";
	            audio.trackInfoYear = "";
	        }
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.trackInfoScrollY = 0;
	        audio.showingTrackInfo = true;
	        // onPrepareDialog(2) fills the dialog from these fields when showDialog(2) shows it.
	        audio.showDialog(2);
	    }
	}

	/**
	 * Posted from onPrepareDialog(3) when a live stream's uri matches the last failure, so no
	 * fetch is made.
	 */
	static final class NoTrackTagsRunnable
	    implements Runnable
	{

	    final Audio502127 audio;
	    final AudioItem item;

	    NoTrackTagsRunnable(Audio502127 audio, AudioItem item)
	    {
	        this.audio = audio;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        audio.removeDialog(3);
	        audio.pendingTask = null; audio.pendingItem = null;
	        // onPrepareDialog(2) fills the dialog from these fields when showDialog(2) shows it.
	        // Fallback path showing only the item's own title and description, with every looked-up
	        // field cleared.
	        audio.trackInfoTitle = item.title;
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.trackInfoScrollY = 0;
	        audio.showingTrackInfo = true;
	        audio.showDialog(2);
	    }
	}

	/**
	 * Posted when an asset file cannot be opened for a tag lookup.
	 */
	static final class TrackInfoFailureRunnable
	    implements Runnable
	{

	    final Audio502127 audio;

	    TrackInfoFailureRunnable(Audio502127 audio)
	    {
	        this.audio = audio;
	    }

	    @Override
	    public final void run()
	    {
	        audio.removeDialog(3);
	        // Dialog 3 is dismissed first so it is not left over the message.
	        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
