/*
 * Shows a list of audio tracks and drives their playback, caching, sharing and use as device
 * sounds through a bound AudioService and a bound AudioCacheService. onCreate builds the playlist
 * from resource arrays or asks Audio502128_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver later installs the result and hands it to the player. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so service references
 * and receivers may be absent between those calls. Whichever of refreshPlaylistAdapter and the
 * player connection runs with both a playlist and a player consumes the one-time auto-play
 * request.
 */
package com.mivorio.dev657132.app837305;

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
import android.graphics.PorterDuff.Mode;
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
import com.mivorio.dev657132.app837305.CacheItem.CacheStatus;
import com.mivorio.dev657132.app837305.Playlist.AdvanceMode;
import com.mivorio.dev657132.app837305.Playlist.PlaylistSourceType;
import com.mivorio.dev657132.app837305.Playlist.RepeatMode;
import com.mivorio.dev657132.app837305.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the track click and track
 * context-menu listener that PlaylistAdapter calls back; refreshPlaylistAdapter passes this
 * activity to the adapter for its first three arguments.
 */
public class Audio502128 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * One checker is shared by every instance of the class; isParentReachable asks it about the
     * "material" parent for this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502128_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and does not call super, so nothing runs here when the user leaves the
     * screen, including whatever MivorioActivity's own version does.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync right after construction and before execute(); doInBackground and
         * onPostExecute dereference it without a null check, so it must be assigned before the
         * task runs.
         */
        Audio502128 activity;

        /**
         * Runs on the AsyncTask background thread and reads the activity's playlist and service
         * fields from there. With a player bound it applies the cache-file rules, starts queued
         * downloads and copies the player's state onto the current track; with no player it
         * applies only the cache-file rules. The Boolean it returns says whether any state the
         * list shows was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made while the loop runs takes
                // effect on the next sync.
                boolean keepCachedFiles = CacheSettings.isKeepCached();
                boolean shouldDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // When the player holds some other playlist, the placeholder from
                    // AudioItem.empty() stands in for the current track; isCurrentTrack is then
                    // never acted on, because both checks below that use it also require
                    // playingCurrentPlaylist.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled() is checked on each track so that cancel(true) from onStop ends
                    // the loop between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            // Only tracks the cache service knows get the pinned and downloaded
                            // rules below; an untracked current track still gets its playing
                            // status set further down.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A pinned item keeps its pin only while cached files are kept and
                                // its file still exists; for example, keepCachedFiles true but a
                                // deleted file clears the flag and marks the list as changed.
                                if (item.pinned) {
                                    if (!(keepCachedFiles && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheStatus.DOWNLOADED) {
                                    // A finished download that is not pinned is pinned when its
                                    // file can be kept, otherwise its status falls back to NONE;
                                    // either way the row must be redrawn.
                                    if (keepCachedFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheStatus status = item.status;
                                // Queued tracks are downloaded only when auto-download is on and
                                // the track has a stream that is not live; starting a download
                                // does not set changed.
                                if (shouldDownload && status == CacheStatus.QUEUED) {
                                    if (track.hasStream() && !track.stream.isLive()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // player's current track on this playlist is marked STOPPED,
                                    // so at most the current track keeps a playing status.
                                    activity.audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: isStreaming picks
                            // STREAMING over PLAYING while playing, paused gives PAUSED, and any
                            // other player state leaves the status as it is.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is bound here, so only the pinned and downloaded rules run; play
                    // statuses and queued downloads wait for a later sync that has a player.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    // A pinned item whose file can still be kept needs no change,
                                    // so the loop moves to the next track without setting changed.
                                    if (keepCachedFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    // Unpinned items that are not DOWNLOADED are left untouched in
                                    // this branch.
                                    if (item.status != CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can cast it back from the raw AsyncTask result type.
            return Boolean.valueOf(changed);
        }

        /**
         * Left empty: a cancelled AsyncTask calls onCancelled instead of onPostExecute, so a sync
         * stopped by onStop never touches the list.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread once doInBackground returns, and redraws every row through
         * notifyDataSetChanged only when the run changed some cache state and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist this screen shows and plays. It is built in onCreate or replaced by
     * PlaylistManagerReceiver, and onServiceConnected swaps in the player's own instance when the
     * player already holds the same playlist, so both then share one object.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle, saved across recreation; several checks compare it
     * with the no_track string to tell whether a real title is shown.
     */
    private String statusText;
    private CacheListener cacheListener;
    /**
     * Set when the cache service connects and never cleared on disconnect; until it is set, the
     * cache actions in onContextItemSelected fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getStationName.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private int swatchColor;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it still points at
     * the service although the binding is gone; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm), or -1 for none.
     * The same number serves as the permission request code, so onRequestPermissionsResult can map
     * the reply back to the type.
     */
    private int pendingMediaType = -1;
    /**
     * Playlist position the pending sound request is for, or -1; it outlives the permission dialog
     * and the system settings screen and is cleared when the request ends.
     */
    private int pendingTrackIndex = -1;
    /**
     * The lookup task behind the progress dialog; dialog 3's cancel listener and onDestroy cancel
     * it, and each result handler clears it.
     */
    TrackInfoTask trackInfoTask;
    private SeekBar seekBar;
    private PlayerType playbackMode = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and then reused for every status message.
     */
    private Toast statusToast = null;
    /**
     * Both colors are overwritten by applyToolbarColors whenever a theme color or a swatch color
     * is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True once onServiceConnected has run for the audio service; onServiceDisconnected clears it.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService request until onStop; together with serviceBound it stops onStart
     * from binding twice and tells onStop there is a binding to undo even if the connection has
     * not arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value and is set again when the service connects; onStop unbinds
     * only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * No code here changes these five flags, so each menu entry they gate is always offered; the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every tick of blinkTimer's runnable to alternate the elapsed-time text between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * refreshPlaylistAdapter and onServiceConnected that has both a playlist and a player starts
     * track 0 if the player is idle, and clears it.
     */
    private boolean autoStartPending;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, -1 otherwise; consumed
     * once like autoStartPending and taking priority over it.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Whether the track resource arrays describe a playlist that Audio502128_PlaylistManager has
     * to load or expand, rather than one built directly from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * The refresh entry of the current options menu, or null when the menu is not created yet or
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds it set, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being looked up; onPrepareDialog(3) reads it to start the lookup,
     * and it is saved in instance state while set.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The five trackInfo text fields and trackInfoScrollY are what dialog 2 displays; the lookup
     * handlers fill them and onSaveInstanceState keeps them so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The uri whose stream metadata lookup last failed; isNewHtml compares against it to avoid
     * repeating that lookup. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running or finished cache sync of this start cycle; onStop cancels it and sets it back
     * to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated content of dialog 2, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Passing -1 takes the primary color from the toolbar theme attribute, and any other value is
     * used as given; the secondary color is then derived from that theme, or equals the primary
     * color when the attribute does not resolve. Transport icons and time texts get the primary
     * color and the shuffle and repeat indicators the secondary one, which is their off look.
     */
    private void applyToolbarColors(int primaryColor) {
        int toolbarTheme;
        // If the attribute does not resolve either, primaryColor keeps whatever value it had.
        if (primaryColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the colors are reapplied in either
     * case, so the given primary color replaces the theme color that onCreate set.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Yields "audio_event", built from the lowercased type name.
     */
    private static String getEventName() {
        StringBuilder sbPrefix = new StringBuilder();
        sbPrefix.append("Audio".toLowerCase());
        sbPrefix.append("_event");
        return sbPrefix.toString();
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sets up the controls and list, restores the saved screen state, then gets a playlist in one
     * of three ways: load or expand it through the playlist manager, build it straight from
     * resources, or wait for a load the manager already has under way. Service binding is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onStart and onStop register and unregister the receivers through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio502128_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID leaves the inflated layout with its own id, so the later
            // findViewById(R.id.music_controls) calls still find it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons switches their visibility;
        // the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // List view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip a layout
        // pass when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true if the track info dialog was showing or a lookup was running before
        // recreation; the playlist load below then asks for a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Each key read here must match the one written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only when there is no saved state, so recreating the screen,
            // for example on rotation, does not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification or recreating the screen never auto-starts playback.
        this.autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already busy with this playlist, an expandable playlist is
        // requested from the saved file, and every other playlist is built here, synchronously,
        // from the four resource arrays.
        if (!Audio502128_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandableFromResources(this, R.array.Audio502128_track_types, R.array.Audio502128_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, sent as the maximum age of the
                // saved playlist file; the answer comes back as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Uses the same key, source type, modes and owner that expandPlaylist gives its
                // builder.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio502128/playlist_2";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio502128_track_files, R.array.Audio502128_track_titles, R.array.Audio502128_track_descriptions, R.array.Audio502128_track_types);
                resourceBuilder.sourceType = PlaylistSourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                this.playlist = resourceBuilder.build();
                // Shows the new playlist right away; with a player already bound this can also
                // trigger auto-play.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its result will arrive by broadcast. Only a fresh launch
            // recomputes the expandable flags; after recreation the saved values read above are
            // kept.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandableFromResources(this, R.array.Audio502128_track_types, R.array.Audio502128_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // Shows the spinner while an expansion runs; if the menu does not exist yet the
            // request is remembered in startProgressWhenReady.
            if (Audio502128_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Applies the theme colors now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Binds the player with a START intent carrying player type 0, binds the cache service,
     * registers the three receivers and draws the controls. The controls are drawn before the
     * player connects, so they first show the idle state and are redrawn by onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so that a second onStart before the connection
        // arrives does not bind again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev657132.app837305.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // Stores whether the bind request was accepted, so onStop unbinds only a binding that
            // exists.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED starts a new expansion, SAVED reloads the saved file with a
     * one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refreshAd();
            PlaylistStatus status = Audio502128_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saves the list's scroll position, and the playlist's player state and current index, each
     * time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, stops the cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio502128_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also interrupts the worker thread; clearing the field lets startCacheSync
        // run a fresh sync after the next start.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when the connection never arrived, since serviceBinding means the bind
        // request is still registered.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again; with
        // trackTitleView null, the next refreshPlaybackUi takes the title from the player.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup so its listener does not reach the dialogs of a destroyed activity,
     * and drops the player reference kept since onServiceConnected.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every field that onCreate reads back; the track info texts are stored even when the
     * dialog is closed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup runs; on recreation the managed-dialog restore run by
        // onRestoreInstanceState shows dialog 3 again, and onPrepareDialog(3) restarts the lookup
        // from this item.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog view, so the rebuilt dialog puts its
        // text back where the user left it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager an empty playlist shell with this screen's key, modes and owner, then asks
     * it to rebuild the playlist from the resource arrays and save it as Audio502128_playlist.json
     * afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio502128_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio502128/playlist_2";
        builder.sourceType = PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio502128_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502128_track_files);
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502128_track_titles);
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502128_track_descriptions);
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502128_track_types);
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502128_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing adapter the current playlist; then
     * restores the scroll position, starts the cache sync and, with a player bound, consumes a
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        boolean samePlaylist;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio502128));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            startCacheSync();
            if (this.playlist != null && this.audioService != null) {
                // An explicit track wins over the generic auto-start. For example, autoPlayTrack 3
                // with a stopped player plays track 3; with the player busy on another track it
                // plays nothing, and either way the request is dropped.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Starts when the player is stopped (idle), or when it is paused on some other
                    // playlist.
                    if (this.audioService.isStopped()) {
                        playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !samePlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoStartPending) {
                    return;
                } else {
                    // The generic auto-start begins from the first track under the same
                    // idle-or-paused-elsewhere rule.
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(0);
                    } else if (this.audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                // Cleared after both branches, so auto-start happens at most once per fresh
                // launch, even when the player was busy and nothing was started.
                this.autoStartPending = false;
            }
        }
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track current in the playlist, then hands the playlist to the player, prepares it
     * and sends the play action with the track index. Nothing is sent when the adapter has no item
     * at that position or the player is not bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = 0;
            this.audioService.prepareTrack(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forgetting the title view makes the next refreshPlaybackUi take the title from the
            // player.
            this.trackTitleView = null;
            // Binds again with the play intent when the connection is not up yet, and
            // onServiceConnected then redraws the controls; otherwise they are redrawn here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Player settings live in their own preferences file, apart from the per-activity preferences
     * used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev657132.app837305.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player, the playlist and the indicator, then stores it with
     * commit(), which writes synchronously, so getRepeatMode returns it at once. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Shuffling reorders the local playlist; the player's playlist is shuffled separately only
     * when there is no local one or isSameAs does not match it to the local playlist, which was
     * already shuffled above.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String statusMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameAs(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * The stored mode comes first and is read with OFF as its default, so the playlist, player and
     * OFF fallbacks below apply only when the preferences object is null. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getDefaultRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default and as the last fallback.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = getSavedPlaylistMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            repeatMode = RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedPlaylistMode() {
        ShuffleMode shufflemode = null;
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            shufflemode = ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shufflemode;
    }

    /**
     * Reads the position from this activity's own preferences file, with 0 when none is stored,
     * and scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index, in this activity's preferences file; commit() writes before the method
     * returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            SharedPreferences.Editor editor;
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example on an empty list; position 0 is
            // stored then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share entry is pinned to the toolbar with its icon or removed; the refresh entry is kept
     * only for an expandable playlist, and a spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry matching the current modes: any mode other than SEQUENTIAL checks
     * shuffle on, and ONE_TRACK or ALL_TRACKS check their entries while any other repeat mode
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_off;
                if (getPlaylistMode() != ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the base class also gets the item: the repeat entries count as
     * handled only when a playlist exists, and the shuffle entries set the mode but leave handled
     * false, so super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshPlaylistAdapter can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Builds the share text from the player first: its title unless that is empty or
                // the no_track text, followed by the item's uri when the item is remote. Without a
                // player track it uses the playlist's current item, and with nothing at all the
                // station name.
                String songText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        songText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (songText.length() > 0) {
                            songText = songText + " ";
                        }
                        songText = songText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    songText = getListeningToText(this.playlist.getCurrentItem());
                }
                if (songText.length() == 0) {
                    songText = getString(R.string.listening_to, AppInfo.getStationName(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", songText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a player is bound, a playlist exists and the player holds that same playlist;
     * the transport buttons, the receivers and the seek bar all rely on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * The group id of each entry names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Entries appear only under the same conditions their handlers
     * check, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player cases, each under the condition its handler in onContextItemSelected checks.
            if (audioItem != null && audioItem.hasStream() && !audioItem.stream.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_play_cached);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioItem != null && this.audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play_now);
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the track the player currently has on this
            // playlist.
            boolean isCurrentTrack = isPlayingCurrentPlaylist() && this.playlist.isCurrentTrack(position);
            if (isCurrentTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Start over also appears for other tracks when both services are bound, because it
            // then resets their cached progress.
            if (isCurrentTrack || this.audioService != null && this.audioCacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }
            if (audioItem != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * The item id is the row position set by onCreateTrackContextMenu and the group id the action;
     * an id of -1 or an unknown group goes to the base class. Every known group returns true even
     * when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int groupId = item.getGroupId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent sharingIntent;
        switch (groupId) {
            case 1:
                // Cases 1 to 3 share one path: with permission to write system settings the
                // storage permission step comes next, otherwise the user first goes through the
                // write-settings screen.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                        break;
                    }
                    requestWriteSettingsAndSetSound(1, position);
                    break;
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                        break;
                    }
                    requestWriteSettingsAndSetSound(2, position);
                    break;
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                        break;
                    }
                    requestWriteSettingsAndSetSound(3, position);
                    break;
                }
                break;
            case 4:
                if (this.shareItemEnabled) {
                    sharingIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String songText = getListeningToText(audioItem);
                            if (songText.length() == 0) {
                                songText = getString(R.string.listening_to, AppInfo.getStationName(this, this.accentColor));
                            }
                            sharingIntent = new Intent("android.intent.action.SEND");
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra("android.intent.extra.TEXT", songText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the lookup
                        // for this item when the dialog is shown.
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.hasStream() && !audioItem.stream.isLive()) {
                        // Builds a play request for AudioService and hands it to the cache service
                        // along with the download, so the player can be started once the file is
                        // there.
                        int pendingResultId = IdGenerator.nextId();
                        Playlist cachePlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev657132.app837305.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_ID", cachePlaylist.ownerClassName);
                        }
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_MANAGER_PREFIX", Audio502128_PlaylistManager.getIntentPrefix());
                        if (!(trackTitle == null || trackTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio502128_PlaylistManager.createLoadIntent(this, "Audio502128_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one, and with flags 0 that existing one would be returned with
                        // its old extras.
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingResultId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.hasStream() && !audioItem.stream.isLive()) {
                        // A plain download without autoplay, through the bound service or through
                        // a DOWNLOAD intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;
            // The two play entries do the same thing.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Acts only when the row is the player's current track on this playlist; the
                // player is given queueIndex 0 and prepared before the pause action is sent.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.prepareTrack(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                // Same checks and preparation as pause, followed by the stop action.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.prepareTrack(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // groupId is reused from here on as a flag that becomes 1 when something was reset
                // and the list needs redrawing.
                groupId = 0;
                if (this.audioService != null && this.playlist != null) {
                    // For the player's current track the playback position returns to 0 as well as
                    // the cached progress; for any other track only the cached progress is reset,
                    // which needs the cache service.
                    boolean sameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position);
                    if (sameTrack) {
                        this.audioService.queueIndex = 0;
                        this.audioService.prepareTrack(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                        }
                        groupId = 1;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                        groupId = 1;
                    }
                    if (groupId != 0) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            // Deleting goes through the bound cache service, or through a DELETE
                            // intent to AudioCacheService when it is not bound.
                            this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            sharingIntent = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            sharingIntent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
                            startService(sharingIntent);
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
     * Stores the request first so it survives the dialogs. Without the storage permission it shows
     * a rationale dialog when the framework asks for one, or requests the permission directly with
     * mediaType as the request code; with the permission it sets the sound at once and clears the
     * request.
     */
    private void requestStorageAndSetSound(int mediaType, final int position) {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer but the positive button clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingMediaType, still 1, 2 or 3, becomes the request code that
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Audio502128.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingMediaType);
                                return;
                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            return;
        }
        // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm constants;
        // any other number sets nothing.
        switch (mediaType) {
            case 1:
                setDeviceSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setDeviceSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setDeviceSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingMediaType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The same click listener handles both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStorageAndSetSound, and a grant sets
     * that sound for the stored position. The pending request is cleared afterwards whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingMediaType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The positive answer opens the system screen for granting this package permission to write
     * settings, with request code 50; onActivityResult picks the request up from there.
     */
    private void requestWriteSettingsAndSetSound(int mediaType, int position) {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev657132.app837305"));
                        startActivityForResult(permissionIntent, 50);
                        return;
                    default:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called by StreamStatusListener with the stream's status. It clears the lookup state at once
     * and posts the dialog work to mainHandler, which was created on the thread that built the
     * activity, so the dialogs are handled on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // DownloadResult.none() is compared by identity as the no-data marker; then
                    // only the title is shown.
                    if (result == null || result == DownloadResult.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With data, the description follows the title after a blank line, and the
                        // status block gets five lines: online or offline, current over total
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        String ll = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + ll + ll + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sbShoutcast = new StringBuilder();
                        sbShoutcast.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sbShoutcast.append(ll);
                        sbShoutcast.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners)));
                        sbShoutcast.append(ll);
                        sbShoutcast.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
                        sbShoutcast.append(ll);
                        sbShoutcast.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
                        sbShoutcast.append(ll);
                        sbShoutcast.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        trackInfoShoutcast = sbShoutcast.toString();
                    }
                    // A stream has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Used with a stream's uri: it is true for any non-null uri except the one whose lookup last
     * failed, so a failing stream is not queried again until some other stream fails.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Builds managed dialogs: 2 is the track info view and 3 the indeterminate progress dialog.
     * The framework creates each once and reuses it until removeDialog, while onPrepareDialog runs
     * on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next showDialog(3) builds it afresh; with no task running, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * For dialog 2, fills each section from the trackInfo fields, hiding the heading, rule and
     * text of any empty one; for dialog 3, starts the lookup for pendingTrackInfoItem, or removes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text instead of a blank field.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(this.trackInfoTitle);
                }
            }
            View header = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so that the scroll happens after the text has been laid out;
                    // trackInfoScrollY is read when the runnable runs.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3 && this.pendingTrackInfoItem != null) {
            final AudioItem item = this.pendingTrackInfoItem;
            // Live streams are queried for their status unless their uri failed last time, in
            // which case NoTrackTagsRunnable shows title and description only.
            if (item.stream.isLive()) {
                if (isNewHtml(item.uri)) {
                    this.pendingTrackInfoItem = item;
                    // The stream's status goes to StreamStatusListener, which shows it.
                    MetadataTask streamInfoTask = new MetadataTask(new StreamStatusListener(this, item));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    this.mainHandler.post(new NoTrackTagsRunnable(this, item));
                }
            } else {
                this.pendingTrackInfoItem = item;
                // A file's tags go to TrackTagsListener, which shows them.
                OnTaskComplete listener = new TrackTagsListener(this, item);
                // Bundled assets are read through a file descriptor, under the playlist's folder
                // when one is set; for example folder sounds and uri bell.mp3 open
                // sounds/bell.mp3. Other items are read from their uri by RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String name = item.uri;
                        String folder = this.playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            name = folder + "/" + name;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                    } catch (IOException e) {
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is missing or stored compressed; the lookup state is cleared and
                        // the failure runnable closes the progress dialog with a toast.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new TrackInfoFailureRunnable(this));
                        }
                    }
                } else {
                    RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                }
            }
        } else if (id == 3) {
            // Dialog 3 shown with no item is removed again through a posted runnable.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen: if the permission is now held,
     * the stored request continues to the storage step, otherwise it is dropped. super runs for
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingMediaType != -1 && this.pendingTrackIndex != -1) {
                    requestStorageAndSetSound(this.pendingMediaType, this.pendingTrackIndex);
                }
            } else {
                this.pendingMediaType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, reported on
     * devices without a phone radio, makes this false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid position, a non-live item
     * and, for a ringtone, a phone radio, showing a toast for the first failed check; when all
     * pass, SetRingtoneService gets the item, the playlist's folder and the sound type.
     */
    private void setDeviceSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setIntent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setIntent.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the state of readable and writable
     * external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text passed to the listening_to string: the title with its available artist,
     * album and year in parentheses, then a space and the uri for a remote item. For example title
     * Song, artist A and year 1999 give Song (A, 1999), and album Al alone gives Song (Al); with
     * no title the uri alone is used, and with neither the format gets an empty string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String shareString = "";
        if (audioItem != null) {
            StringBuilder sbShareString;
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAuthor = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasAuthor = trackAuthor != null && trackAuthor.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAuthor || hasAlbum || hasYear) {
                    sbShareString = new StringBuilder();
                    sbShareString.append(trackTitle);
                    sbShareString.append(" (");
                    trackTitle = sbShareString.toString();
                    if (hasAuthor) {
                        sbShareString = new StringBuilder();
                        sbShareString.append(trackTitle);
                        sbShareString.append(trackAuthor);
                        trackTitle = sbShareString.toString();
                        if (hasAlbum) {
                            sbShareString = new StringBuilder();
                            sbShareString.append(trackTitle);
                            sbShareString.append(", ");
                            sbShareString.append(trackAlbum);
                            trackTitle = sbShareString.toString();
                        }
                        if (hasYear) {
                            sbShareString = new StringBuilder();
                            sbShareString.append(trackTitle);
                            sbShareString.append(", ");
                            sbShareString.append(trackYear);
                            trackTitle = sbShareString.toString();
                        }
                    } else if (hasAlbum) {
                        sbShareString = new StringBuilder();
                        sbShareString.append(trackTitle);
                        sbShareString.append(trackAlbum);
                        trackTitle = sbShareString.toString();
                        if (hasYear) {
                            sbShareString = new StringBuilder();
                            sbShareString.append(trackTitle);
                            sbShareString.append(", ");
                            sbShareString.append(trackYear);
                            trackTitle = sbShareString.toString();
                        }
                    } else if (hasYear) {
                        sbShareString = new StringBuilder();
                        sbShareString.append(trackTitle);
                        sbShareString.append(trackYear);
                        trackTitle = sbShareString.toString();
                    }
                    sbShareString = new StringBuilder();
                    sbShareString.append(trackTitle);
                    sbShareString.append(")");
                    trackTitle = sbShareString.toString();
                }
                if (audioItem.isRemote()) {
                    shareString = trackTitle;
                    if (shareString.length() > 0) {
                        shareString = shareString + " ";
                    }
                    sbShareString = new StringBuilder();
                    sbShareString.append(shareString);
                    sbShareString.append(audioItem.uri);
                    shareString = sbShareString.toString();
                } else {
                    shareString = trackTitle;
                }
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    shareString = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareString);
    }

    /**
     * Play gives the player this playlist and plays its current index, or 0 without one. Previous
     * and next go to the player when it holds this playlist; otherwise they only move this
     * playlist's current index and redraw the rows. The indicators toggle shuffle and cycle repeat
     * from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vId = view.getId();
            if (vId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.queueIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (vId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (vId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh entry's icon with a ProgressBar; before the menu exists it only sets
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Removing the action view brings back the entry's icon; the flag is cleared so a later menu
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and, when no player holds this playlist, shows the idle state:
     * disabled bar, 0:00 times, the no_track title, blinking time and redrawn rows. Otherwise it
     * copies duration, position and title from the player, installs the seek listener and shows
     * play or pause to match.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The player's title replaces the shown one only when the view is not cached
                    // yet or no real title is shown, so a now-playing text received by broadcast
                    // is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int progress = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressRunnable posts itself again
                        // while the player keeps playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the player's own playlist; the time
                        // text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load Audio502128_playlist.json if it is no older than cacheMillis; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts
     * an expansion.
     */
    private void loadPlaylist(long cacheMillis) {
        Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.LOAD", null, this, Audio502128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502128_playlist.json");
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(intent);
    }

    /**
     * Polls the player each second while it plays, updating the bar and the elapsed time; it stops
     * rescheduling once the player is not playing or either reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The playlist object is handed over through the manager's static setter before the SAVE
     * intent is sent, so the service saves that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.SAVE", null, this, Audio502128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", "Audio502128_playlist.json");
        Audio502128_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Pause shows only while this screen's playlist is playing; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color; SEQUENTIAL and any other mode restore the
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ only in tint, secondary for off and
     * primary for all; ONE_TRACK switches to the repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Empty messages are ignored; one Toast instance is reused, its text replaced before each
     * show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * The three view setters look their view up on first use and keep it; onStop drops the cached
     * title view but not the time views.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is not found, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Runs only when the time view has been found, which happens once setCurrentTime has been
     * called.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts the cache sync once the cache service and the playlist are there (onStop cancels it). */
    private void startCacheSync() {
        // Called from refreshPlaylistAdapter and from the cache connection, so whichever of
        // playlist and cache service arrives second starts it. The field is cleared only in
        // onStop, so each start cycle runs at most one sync.
        if (this.cacheSyncTask == null && this.audioCacheService != null && this.playlist != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * True only for a non-empty name whose file exists at the path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the player, keeping the player's current track where it can.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the player's playlist is equal to this one, only the playback state is copied; if it
        // is a different playlist the method returns without handing anything over. Otherwise the
        // loaded copy takes the player's position: the player's index is kept while it still
        // points at the player's item, else the item is looked up in the loaded list, first as an
        // item and then by uri.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // For example, with the player's index at -1 and its item at position 6 of the
                    // loaded list, position 6 becomes current; an item found nowhere leaves the
                    // loaded list's index unchanged.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = loadedPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The loaded list takes over the player's playback state, which saveListPosition
                // later stores.
                loadedPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the player had no playlist, which skips all matching and goes
            // straight to the handover.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.queueIndex = 0;
        }
    }

    /**
     * Each tick flips blinkVisible and sets the time view to match, so the elapsed time alternates
     * between shown and hidden; stopping it can leave the view hidden, which is why every stop is
     * followed by setting it visible.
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
     * On connection the controls are redrawn, blinking stops for a paused track of this playlist,
     * and the playlists are reconciled: an empty player receives this playlist, and a player
     * already holding the same playlist lends its instance to this screen and the adapter. Then
     * any pending auto-play runs and the indicators are refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to AudioServiceBinder and the service taken from its service
            // field.
            audioService = (AudioService) ((AudioServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (!(audioService == null || !isPlayingCurrentPlaylist() || audioService.getPlaybackState() != PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                    // The blinking can stop on its hidden phase, so the text is shown again.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.prepareTrack(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.prepareTrack(false);
                    PlaylistAdapter recyclerListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (recyclerListAdapter != null) {
                        recyclerListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is run here as well because the playlist can be ready before the
                // service connects. It starts when the player is stopped (idle), or when it is
                // paused on some other playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects audio_cache.dat as the cache's current file and passes this screen's own
            // cache file to mergeAndDelete before the sync starts, so the sync sees the state
            // after that call.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio502128_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its last value after a disconnect.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Applies the player's broadcasts to the controls, but only while the player holds this
     * screen's playlist; broadcasts arriving while it holds another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED".equals(action)) {
                    PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev657132.app837305.extra.STATE"));
                    switch (state) {
                        // Preparing shows the new title and the pause button, with the time at
                        // 0:00 and blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets bar and time, shows play, blinks, and blanks the title
                        // unless it is the no_track text, which stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio502128.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            startBlink();
                            if (!(statusText == null || statusText.equals(Audio502128.this.getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing redraws everything from the player, which also starts the
                        // progress loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            startBlink();
                            break;
                        // Paused stops blinking and leaves the time visible.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                                if (currentTimeView != null) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their play markers follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev657132.app837305.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; a real text is blanked instead while the
                    // player is stopped and a real title is already shown.
                    String textMessage = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.NOW_PLAYING_TEXT");
                    if (textMessage == null || textMessage.length() == 0) {
                        textMessage = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getPlaybackState() != PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        textMessage = "";
                    }
                    setTrackTitle(textMessage);
                } else if (!"com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev657132.app837305.broadcast.ERROR".equals(action)) {
                    String textMessage = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE");
                    if (textMessage != null) {
                        setTrackTitle(textMessage);
                    }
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
            if (!"com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev657132.app837305.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager finishes loading or expanding, starts an expansion when the
     * saved file could not be loaded, and stops the spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the player is updated if it holds no
                // playlist or this screen's old one. The modes are also read first, so their
                // fallbacks still see the old playlist.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio502128_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back to the file.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (!(audioService == null || !isPlayingCurrentPlaylist() || audioService.getPlaybackState() != PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // controls are not redrawn; the spinner stops even when no playlist came back.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio502128_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; load and save errors are ignored
                    // here. A status name that is not a PlaylistStatus constant makes valueOf
                    // throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // The track-info lookup's listeners, nested so that they reach this class's private members.
    static final class StreamStatusListener implements OnTaskComplete {
      /**
       * The listener is static and reaches the activity's members only through this reference,
       * together with the item being looked up.
       */
      final Audio502128 audio;
      final AudioItem item;

      StreamStatusListener(Audio502128 activity,final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
      }

      /** A MetadataTask's result: the stream's status, or DownloadResult.none() when its page could not be read. */
      @Override
      public final void onTaskComplete(AudioItem completedItem, Object data) {
        // A missing result records the uri as failed with code -1, and the info is then shown
        // anyway; showTrackInfo shows only the title in that case.
        DownloadResult result = (DownloadResult) data;
        if (result == null || result == DownloadResult.none()) {
          onError(item.uri, -1);
        }
        onResult(result);
      }

      public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
      }

      /**
       * Only codes -3 and -1 mark the uri as failed for isNewHtml; other codes record nothing.
       */
      public final void onError(String html, int errorCode) {
        if(errorCode == -3 || errorCode == -1){
          audio.lastBadHtml = html;
        }
      }
    }

    static final class TrackTagsListener implements OnTaskComplete {
      final Audio502128 audio;
      final AudioItem item;

      TrackTagsListener(Audio502128 activity,final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
      }

      /**
       * Receives the tag lookup's result as trackInfo, or null when there are no tags; closes the
       * progress dialog, clears the lookup state and fills the info fields, with empty strings
       * standing in for missing tags.
       */
      @Override
      public final void onTaskComplete(AudioItem trackInfo, Object data) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if(trackInfo != null){
          audio.trackInfoArtist = trackInfo.artist;
          audio.trackInfoAlbum = trackInfo.album;
          audio.trackInfoYear = trackInfo.year;
        }else{
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
        }
        // Files have no stream status, so that section is hidden.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll is reset and showingTrackInfo is set before dialog 2 opens.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // onPrepareDialog(2) fills the dialog from these fields when showDialog(2) shows it.
        audio.showDialog(2);
      }
    }

    static final class NoTrackTagsRunnable implements Runnable {
      final Audio502128 audio;
      final AudioItem item;

      NoTrackTagsRunnable(Audio502128 activity,final AudioItem audioItem){
        audio = activity;
        item = audioItem;
      }

      /**
       * Posted by onPrepareDialog(3) when a live stream's last lookup failed; shows title and
       * description without querying again.
       */
      @Override
      public final void run(){
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        // onPrepareDialog(2) fills the dialog from these fields when showDialog(2) shows it.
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

    static final class TrackInfoFailureRunnable implements Runnable {
      final Audio502128 audio;

      TrackInfoFailureRunnable(Audio502128 activity){
        audio = activity;
      }

      /**
       * Posted after the asset could not be opened: closes the progress dialog and reports the
       * failure.
       */
      @Override
      public final void run(){
        audio.removeDialog(3);
        Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
      }
    }
}
