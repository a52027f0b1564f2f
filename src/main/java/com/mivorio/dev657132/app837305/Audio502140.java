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
import android.graphics.Color;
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
import com.mivorio.dev657132.app837305.Playlist.RepeatMode;
import com.mivorio.dev657132.app837305.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's listener for track taps and
 * track context menus, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu with a playlist index.
 */
public class Audio502140 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean isValid = true;
    /**
     * One checker shared by all instances; isParentReachable asks it, with the "material" key,
     * whether a parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Context-menu group ids: onCreateTrackContextMenu adds each entry with one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group to
     * pick the action, so each value must stay distinct.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_PLAY_CACHED = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_START_OVER_NOW = 18;
    private static final int MENU_DELETE_CACHED = 19;

    /**
     * The first three codes both ask for the storage permission and tell
     * ensureWriteStoragePermission and onRequestPermissionsResult which RingtoneManager type to
     * set; REQUEST_PERMISSION_WRITE_SETTINGS marks the return from the system write-settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog; the progress dialog starts a track-info fetch and the track-data dialog
     * shows its result.
     */
    static final int DIALOG_TRACK_DATA = 2;
    static final int DIALOG_GETTING_TRACK_DATA = 3;

    /**
     * Maximum playlist age passed to the manager's LOAD action: 86,400,000 ms is 24 hours (86,400
     * s times 1000). onCreate passes 0 instead when a track-info dialog is being restored.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL_MILLISECS = 86400000L;
    /**
     * Key given to every PlaylistExpander built here, both for the resource-built playlist and for
     * the one sent to the manager for expansion.
     */
    private final static String PLAYLIST_KEY = "Audio502140/playlist_1";
    /**
     * Array resources describing the tracks; isExpandableFromResources reads the track-type and
     * file arrays to decide whether the manager must expand the playlist, and all four ids go to
     * the manager as extras in expandPlaylist.
     */
    private final static int AUDIO_URIS_TYPE_ID = R.array.Audio502140_track_types;
    private final static int TITLES_TYPE_ID = R.array.Audio502140_track_titles;
    private final static int DESCRIPTIONS_TYPE_ID = R.array.Audio502140_track_descriptions;
    private final static int FILES_TYPE_ID = R.array.Audio502140_track_files;
    /**
     * JSON file the manager loads from, saves to and expands into; it is also named in the load
     * intent that MENU_PLAY_CACHED hands to the cache service.
     */
    private final static String PLAYLIST_JSON_FILENAME = "Audio502140_playlist.json";

    /**
     * Last non-white toolbar swatch color, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Text most recently given to setTrackTitle; it is saved in the instance state and compared
     * with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * The bound playback service; null until playerConnection connects and set back to null in
     * onDestroy, so every use checks it.
     */
    private AudioService player;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service has succeeded; onStop unbinds only when it is
     * set.
     */
    private boolean cacheBound;
    /**
     * The bound cache service; several menu actions fall back to starting AudioCacheService with
     * an intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single cache reconciliation task; startCacheRefresh creates it only when the field is
     * null, and onStop cancels and clears it.
     */
    private CacheRefresh cacheRefresh;
    /**
     * Root view of the track-data dialog, inflated in onCreateDialog and read in onPrepareDialog
     * and, for the scroll position, in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track-data dialog, filled by showTrackInfo and saved in the instance state
     * so the dialog can be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means the progress dialog's work is not
     * finished. It is saved as a Parcelable and restored in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running track-info fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI by isNewTrackInfo; a match makes onPrepareDialog skip
     * the metadata fetch and post NoTrackInfoRunnable instead. Being volatile, a write from
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for the manager to expand the playlist; it gates
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * True on a fresh launch that did not come from the notification; cleared once auto-play has
     * been decided, either in refreshPlaylistView or on service connection.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the current options menu, or null while no menu exists or the menu has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu shows it then. It is also carried across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-data dialog is open; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * White doubles as "not set yet": onCreate replaces it with the app accent color only while it
     * is still white.
     */
    int accentColor = Color.WHITE;
    /**
     * Request code and track index remembered between asking for a permission and receiving the
     * answer; -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the shown text instead of queuing
     * behind it.
     */
    private Toast statusToast = null;
    private int primaryColor = 0xdfffffff; // used for selected controls and playing track
    private int secondaryColor = 0xdfffffff; // used for repeat/shuffle controls and non-playing tracks
    /**
     * serviceBound is true between the player's connect and disconnect; bindingInProgress covers
     * the gap after bindService, so onStart does not bind twice and onStop unbinds in either
     * state.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Switches for the per-track context-menu entries and for showing share as an action-bar
     * button; onContextItemSelected checks the first four again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the current-time text, flipped on each blink tick.
     */
    private boolean timeVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread even when showTrackInfo is called from another thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra on a fresh creation, -1 otherwise;
     * consumed by the first auto-play decision.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent activities, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502140_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overrides the parent's leave-hint handling with an empty body.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls are inflated and wired, the recycler is set up before any
     * playlist can arrive so refreshPlaylistView can attach an adapter, saved state is restored,
     * auto-play is decided, and the playlist is then either built at once or requested from the
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers its receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio502140_activity_title);
        // The controls come from a ViewStub; with NO_ID as the inflated id, the inflated root
        // keeps the id its own layout gives it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub inflation, so views from the inflated layout can be
        // found; each listener is set only when its view exists.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler and its layout manager must exist before refreshPlaylistView runs below,
        // since that attaches the adapter and restores the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == Color.WHITE) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // true while the track info dialog is shown or its data is still being fetched
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote under the same keys; a restored
        // gettingTrackInfoItem counts as pending track info even when the dialog flag is false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the player is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reading the extra only when there is no saved state keeps a recreated activity from
        // auto-playing again. For example, launched with AutoPlayTrack 3 the index is 3; after a
        // rotation it is -1.
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification leaves the player as it is; any other fresh launch plays
        // track 0 once a player and a playlist are both ready, unless an explicit track index was
        // given.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio502140_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable: the manager loads the saved JSON, with the 24-hour maximum age normally
            // and 0 while a track-info dialog is shown or pending. The result arrives as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
            playlistIsExpandable = Playlist.isExpandableFromResources(this, AUDIO_URIS_TYPE_ID, FILES_TYPE_ID);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_REFRESH_INTERVAL_MILLISECS : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four arrays with
                // the stored shuffle and repeat modes, and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                expander = expander.withResources(this, FILES_TYPE_ID, TITLES_TYPE_ID, DESCRIPTIONS_TYPE_ID,
                        AUDIO_URIS_TYPE_ID);
                expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability flags are recomputed; after recreation the
            // restored values stand. If the manager is expanding, the refresh spinner is shown, or
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandableFromResources(this, AUDIO_URIS_TYPE_ID,
                        FILES_TYPE_ID);
            }
            if (Audio502140_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White means "no palette color", so the controls first take the theme's toolbar colors
        // until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Derives primaryColor and secondaryColor and tints the controls: play, pause, previous, next,
     * title and both time texts take the primary, shuffle and repeat the secondary. For a palette
     * color such as 0xFF336699 the primary is that color, and the secondary is what
     * ThemeUtils.getSecondaryColor returns for the toolbar theme and that primary, or the primary
     * itself when toolbar_theme resolves to 0. updateShuffleIcon and updateRepeatIcon later retint
     * the two indicators by mode.
     */
    private void applyToolbarColors(final int paletteColor) {
        // For white, the primary keeps its previous value when the toolbar theme cannot be
        // resolved; initially that is 0xdfffffff.
        if (paletteColor == Color.WHITE) { // not a palette color
            final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            primaryColor = paletteColor;
        }
        secondaryColor = primaryColor; // either backup or same as primary
        final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A white swatch leaves the controls' background unchanged; the text color is applied in any
     * case, and a white text color makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColorPrimary) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColorPrimary);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded so
     * a second onStart without an onStop neither binds nor registers twice. updatePlayerUi runs at
     * once with whatever player reference is held, and the connection callback runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent playIntent = new Intent("com.mivorio.dev657132.app837305.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start-stop cycle registers each receiver once.
        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track-change and error broadcasts from
            // the player service, handled by AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev657132.app837305.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Results of the manager's load, expand and save work, plus its errors, handled by
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are requested again on return: a manager status of EXPANDED
     * expands again, SAVED loads with the 24-hour maximum age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refreshAd();
            final PlaylistStatus playlistManagerStatus = Audio502140_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL_MILLISECS);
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
     * Stores the list scroll position and the current track before the activity may be killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache refresh, unbinds both services, unregisters the receivers and
     * clears the cached title and seek-bar views, which updatePlayerUi and setTrackTitle look up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio502140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefresh != null) {
            cacheRefresh.cancel(true);
            cacheRefresh = null;
        }
        if (serviceBound || bindingInProgress) {
            // Unbinding also happens while a bind is still in progress, since bindService has
            // already registered playerConnection.
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView also makes the next updatePlayerUi take the title from the
        // player when it has a track.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info fetch before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        player = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll position is read from the live
     * ScrollView only while the track-data dialog is showing; otherwise no position is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an expander-built playlist carrying key, source type, modes and owner
     * through the static setCurrentPlaylist, built without the resource arrays, which travel as
     * extras instead. SAVE_AFTER_EXPANDING asks the manager to save the result, which arrives as a
     * PLAYLIST_EXPANDED broadcast; the refresh spinner runs until then or until an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        final Intent i = new Intent("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio502140_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // setCurrentPlaylist runs before startService so the playlist is in place when the manager
        // handles the intent.
        Audio502140_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID", FILES_TYPE_ID);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID", TITLES_TYPE_ID);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_TYPE_ID);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID", AUDIO_URIS_TYPE_ID);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position and starts the cache refresh,
     * then makes the auto-play decision once both a playlist and a bound player exist. An explicit
     * index from the launching intent wins over the default of track 0; a stopped player is
     * started, a paused one only when it holds a different playlist, and a playing one is left
     * alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio502140));
        } else {
            final PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        startCacheRefresh();
        // Without a playlist or a player the decision waits; onServiceConnected applies the same
        // rule when the player arrives later.
        if (playlist == null || player == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
            // The condition parses as isStopped() || (isPaused() && !isSamePlaylist). A paused
            // player on this same playlist is therefore not restarted.
            if (player.isStopped() || player.isPaused() && !isSamePlaylist) {
                playTrack(autoPlayTrackIndex);
            }
            // Both flags are cleared whether or not a track was started, so auto-play is
            // considered only once.
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
            if (player.isStopped() || player.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current, hands the playlist to the player and sends the play action with
     * TRACK_INDEX to the service. The index is set before the checks, so without a bound player or
     * a row for the index the selection still moves but nothing plays. If the player is not bound,
     * the same intent is used to bind and onServiceConnected refreshes the controls; otherwise
     * they are refreshed at once.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = pla != null ? pla.getItem(trackIndex) : null;
        if (audioItem == null || player == null) {
            return;
        }
        player.setPlaylist(playlist);
        player.queueIndex = 0;
        player.prepareTrack(false);
        final Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Clearing the cached title view makes updatePlayerUi take the new title from the player.
        trackTitleView = null;
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * One private preferences file holds both the repeat and the shuffle mode.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev657132.app837305.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the player and the playlist, updates the indicator and stores the
     * enum name under REPEAT_MODE with a synchronous commit; a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String message) {
        if (player != null) {
            player.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on shuffles this activity's playlist, and the player's playlist too unless
     * isSameAs says it is this same one, so it is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (player != null) {
            currentPlaylist = player.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.isSameAs(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode falls back to OFF by itself and returns null only when the preferences object
     * is null, so the playlist and player fallbacks apply only then.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (player != null) {
                    repeatMode = player.getDefaultRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (player != null) {
                    shuffleMode = player.getDefaultShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the name written by setRepeatMode; valueOf throws IllegalArgumentException for a
     * stored string that is not a RepeatMode name.
     */
    private RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getModePreferences();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Same for the shuffle mode stored under PLAYLIST_MODE.
     */
    private ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getModePreferences();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first row saved by saveListState in this activity's own preferences, or to
     * the top when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), together with the playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Share becomes an always-shown action-bar button when shareActionEnabled, and is removed
     * otherwise. The refresh item is kept only for expandable playlists, and a spinner asked for
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown: any
     * shuffle mode other than SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                ShuffleMode sm = getShuffleMode();
                int id = (sm == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeItemToCheck = shuffleModeSubMenu.findItem(id);
                if (shuffleModeItemToCheck != null) {
                    shuffleModeItemToCheck.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }

                final MenuItem repeatModeItemToCheck = repeatModeSubMenu.findItem(id);
                if (repeatModeItemToCheck != null) {
                    repeatModeItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items left unconsumed go to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Refresh saves the scroll position and starts a fresh expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Repeat choices are applied only when a playlist exists; otherwise the item goes to
            // the parent.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // Builds the share text from the player when it has a track: the title unless it is
            // empty or the no_track text, plus the URI for a remote item. Without a track it uses
            // the playlist's current item, and if the text is still empty it names the station.
            case R.id.share:
                String shareMessage = "";
                if (player != null && player.hasTrack()) {
                    String currentTitle = player.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = player.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                consumed = true;
                break;

            // The shuffle choices leave consumed false, so the parent also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Stop asks the player service to stop; the item counts as consumed even without a
            // player.
            case R.id.stop:
                if (player != null) {
                    final Intent stopIntent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            default:
                break;
        }

        if (consumed) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True when the bound player holds this activity's playlist, in whatever playback state; used
     * to decide whether controls are routed to the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }

    /**
     * Every entry carries its action as group id and the track index as item id. Ringtone needs a
     * phone; pause and stop appear only for the current track of the playlist the player holds;
     * start-over appears for that track or whenever both services are bound.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        // No playlist or an invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_SET_AS_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_SET_AS_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // The cache and player cases, each under the condition its handler in onContextItemSelected checks.
        if (item != null && item.hasStream() && !item.stream.isLive()) {
            menu.add(MENU_PLAY_CACHED, trackIndex, 0, R.string.audio_context_menu_play_cached);
            menu.add(MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
        }
        if (item != null && cacheService != null) {
            menu.add(MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(MENU_PLAY_NOW, trackIndex, 0, R.string.audio_context_menu_play_now);
        menu.add(MENU_PLAY_TRACK, trackIndex, 0, R.string.audio_context_menu_play);
        final boolean isCurrentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentTrack(trackIndex);
        if (isCurrentTrack) {
            menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_STOP_TRACK, trackIndex, 0, R.string.audio_context_menu_stop);
        }
        if (isCurrentTrack || player != null && cacheService != null) {
            menu.add(MENU_START_OVER_NOW, trackIndex, 0, R.string.audio_context_menu_start_over);
        }
        if (item != null) {
            menu.add(MENU_DELETE_CACHED, trackIndex, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * Decodes the choice from onCreateTrackContextMenu: the item id is the track index and the
     * group id the action. An id of -1 and unknown groups go to the parent; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_DATA);
                    }
                }
                break;

            // Setting a sound first needs write-settings access, treated as granted below API 23;
            // when it is missing, the system screen is opened and onActivityResult resumes the
            // flow, after which the storage permission is checked.
            case MENU_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (isWriteSettingsAllowed()) {
                        ensureWriteStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (isWriteSettingsAllowed()) {
                        ensureWriteStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENU_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (isWriteSettingsAllowed()) {
                        ensureWriteStoragePermission(REQUEST_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                break;

            // Shares the selected track's text, falling back to the station name; a missing item
            // or playlist shows an error toast instead.
            case MENU_SHARE_TRACK:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareMessage = buildShareText(selectedItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getStationName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads the track and plays it afterwards: the play intent, with track index,
            // player type, playlist owner, manager prefix, title and a pending load intent, is
            // wrapped in a PendingIntent for the cache service to fire. Each PendingIntent gets
            // its own id from IdGenerator, so a new one does not match an earlier one with the
            // same request code. Live streams are skipped, matching the menu condition.
            case MENU_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.hasStream() && !audioItem.stream.isLive()) {
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String currentTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev657132.app837305.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_ID",
                                    currentPlaylist.ownerClassName);
                        }
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio502140_PlaylistManager.getActionPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev657132.app837305.extra.TITLE", currentTitle);
                        }
                        Intent loadIntent = Audio502140_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                        playIntent.putExtra("com.mivorio.dev657132.app837305.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY and the pending intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent i = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download path, without playback afterwards.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.hasStream() && !audioItem.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            final Intent i = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev657132.app837305.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries act like tapping the row.
            case MENU_PLAY_NOW:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_PLAY_TRACK:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop are checked again against the player's current track, since the
            // player can change tracks while the menu is open.
            case MENU_PAUSE:
                if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    player.queueIndex = 0;
                    player.prepareTrack(false);
                    final Intent i = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(i);
                }
                break;

            case MENU_STOP_TRACK:
                if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    player.queueIndex = 0;
                    player.prepareTrack(false);
                    final Intent i = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(i);
                }
                break;

            // For the current track the player seeks to 0 and the cached progress is reset; for
            // another track only the cached progress is reset, which needs the cache service. The
            // list is redrawn when either happened.
            case MENU_START_OVER_NOW:
                if (player != null && playlist != null) {
                    boolean playRequested = false;
                    if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                        player.queueIndex = 0;
                        player.prepareTrack(false);
                        player.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                        }
                        playRequested = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                        playRequested = true;
                    }
                    if (playRequested) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service or, without it, through a DELETE
            // intent to AudioCacheService.
            case MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            final Intent i = new Intent("com.mivorio.dev657132.app837305.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", audioItem.uri);
                            startService(i);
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
     * Remembers the request and track, then sets the sound at once if storage writes are granted.
     * Otherwise it either shows an explanation whose OK button asks for the permission or asks
     * directly; the answer arrives in onRequestPermissionsResult with the same code. Declining or
     * cancelling the explanation clears the pending values.
     */
    private void ensureWriteStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String description = getString(R.string.file_save_permission_request);
                showPermissionDialog(description,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio502140.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; the cancel
     * listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The first result decides, since one permission is requested at a time, and the track comes
     * from pendingTrackIndex stored before the request. The pending values are cleared after every
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system settings screen for this
     * package, and the answer comes back in onActivityResult under
     * REQUEST_PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String description = getString(R.string.write_settings_permission_request);
        showPermissionDialog(description,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev657132.app837305"));
                                startActivityForResult(i, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean isWriteSettingsAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ends a track-info fetch: clears the task and the pending item at once, then on the UI thread
     * removes the progress dialog, fills the dialog fields and shows the track-data dialog.
     * Artist, album and year are blanked, so onPrepareDialog hides those sections. Any result
     * other than null or none() adds its description to the title and builds the station lines;
     * for a description "Jazz" the title becomes the track title, two line separators, then
     * "Jazz".
     */
    void showTrackInfo(final AudioItem trackInfoItem, final DownloadResult downloadResult) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_DATA);
                    if (downloadResult != null && downloadResult != DownloadResult.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (downloadResult.getDescription().length() > 0) {
                            trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator +
                                    downloadResult.getDescription();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        // Online or offline status, then current and total listeners, peak
                        // listeners, maximum listeners and bitrate, each on its own line and
                        // formatted by string resources.
                        trackInfoShoutcast =
                                (getString(downloadResult.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(
                                            R.string.metadata_current_listeners,
                                            downloadResult.currentListeners,
                                            downloadResult.totalListeners) +
                                        lineSeparator +
                                        getString(
                                            R.string.metadata_peak_listeners,
                                            downloadResult.peakListeners) +
                                        lineSeparator +
                                        getString(
                                            R.string.metadata_max_listeners,
                                            downloadResult.maxListeners) +
                                        lineSeparator +
                                        getString(
                                            R.string.metadata_bitrate,
                                            downloadResult.bitrate);
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;

                    // A new result starts at the top; only a restored dialog uses a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_DATA);
                    isNewTrackInfo(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * A non-null URI is new unless it equals lastBadHtml; with lastBadHtml null, every non-null
     * URI is new.
     */
    private boolean isNewTrackInfo(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The track-data dialog keeps its inflated view in trackInfoView for onPrepareDialog; its OK
     * button and cancelling both clear showingTrackInfo, so the closed dialog is not saved as
     * showing. Cancelling the progress dialog while a fetch runs cancels the task, clears the
     * pending item and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_DATA:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_DATA:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_DATA);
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
     * Fills the track-data dialog from the trackInfo fields, or starts the fetch for the progress
     * dialog. Each section's heading, divider and text are shown when its string is non-empty and
     * hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_DATA:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so the
                            // scroll happens after the text has been laid out; the scroll view is
                            // moved only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams get a metadata fetch unless their URI equals lastBadHtml, in which case
            // NoTrackInfoRunnable is posted. Other items read their details from the bundled asset
            // or from the remote URI; each task reports through a handler built with this activity
            // and the item.
            case DIALOG_GETTING_TRACK_DATA:
                final AudioItem trackInfoItem = gettingTrackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.stream.isLive()) {
                        if (isNewTrackInfo(trackInfoItem.uri)) {
                            gettingTrackInfoItem = trackInfoItem;
                            OnTaskComplete metadataHandler = new MetadataListener(this, trackInfoItem);
                            MetadataTask metadataTask = new MetadataTask(metadataHandler);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            uiHandler.post(new NoTrackInfoRunnable(this, trackInfoItem));
                        }
                    } else {
                        gettingTrackInfoItem = trackInfoItem;
                        OnTaskComplete taskHandler = new TrackInfoLoadCallback(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(taskHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetUri = trackInfoItem.uri;
                                String assetFolder = playlist.folder;
                                // The asset path joins the playlist folder and the item URI:
                                // folder "music" and URI "a.mp3" give "music/a.mp3", and an empty
                                // or null folder gives "a.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + assetUri : assetUri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFailedRunnable(this));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskHandler);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog is removed in a posted runnable, after
                    // the current show has finished.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_DATA);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Back from the write-settings screen: with access now granted and a request pending, the flow
     * continues with the storage permission; without access the pending values are cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (isWriteSettingsAllowed()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone; a missing TelephonyManager counts as having
     * one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService after
     * checking that external storage is mounted, that the track is not a live stream, and that a
     * ringtone is set only on a device with a phone. The item and the playlist folder go to the
     * service as extras; its results arrive as broadcasts for SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name of a ringtone type for the error toasts; only the three RingtoneManager types
     * used here are accepted, and anything else throws.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, appends the URI for remote
     * items, and wraps the whole in the listening_to string. For title "Song", album "LP" and year
     * "1999" with no artist, the inner text is "Song (LP, 1999)". Without a title the inner text
     * is the URI; with a null item it is empty, but the result is still the formatted listening_to
     * string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareMessage = "";
        if (audioItem != null) {
            String currentTitle = audioItem.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String currentAlbum = audioItem.album;
                String currentArtist = audioItem.artist;
                String currentYear = audioItem.year;
                boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                boolean hasYear = currentYear != null && currentYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    currentTitle += " (";
                    if (hasAlbum) {
                        currentTitle += currentAlbum;
                        if (hasArtist) {
                            currentTitle += ", " + currentArtist;
                        }
                        if (hasYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else if (hasArtist){
                        currentTitle += currentArtist;
                        if (hasYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else if (hasYear) {
                        currentTitle += currentYear;
                    }
                    currentTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += audioItem.uri;
                }
                shareMessage = currentTitle;
            } else {
                String currentUri = audioItem.uri;
                if (currentUri != null && currentUri.length() > 0) {
                    shareMessage = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareMessage);
    }

    /**
     * Transport controls: play, pause and stop go to the player service; previous and next go to
     * the service when it holds this playlist, and otherwise just move this playlist's selection
     * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final Intent i;
        int id = view.getId();
        // Play hands this playlist to the player and starts it at the playlist's current index, or
        // at 0 without a playlist.
        if (id == R.id.play) {
            if (player != null) {
                player.setPlaylist(playlist);
                player.queueIndex = 0;
                i = new Intent(player.getPlayAction(), null, this, player.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev657132.app837305.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (player != null) {
                i = new Intent(player.getPauseAction(), null, this, player.getClass());
                startService(i);
            }
            return;
        }
        if (id == R.id.stop) {
            if (player != null) {
                i = new Intent(player.getStopAction(), null, this, player.getClass());
                startService(i);
            }
            return;
        }
        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                i = new Intent(player.getPrevAction(), null, this, player.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // force top to redraw
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                i = new Intent(player.getNextAction(), null, this, player.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // force top to redraw
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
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

                default:
                    break;
            }
        }
    }

    /**
     * Shows a spinner as the refresh item's action view; with no menu yet, the request is kept in
     * startRefreshWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the player. The seek
     * bar is looked up again on each call because onStop clears it. When no player holds this
     * playlist, the controls show the idle state with "0:00" times and the no_track title. A
     * position or duration of -1 shows "0:00", and while playing, progressUpdater is scheduled to
     * poll once a second.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (player == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (player.hasTrack()) {
                seekBar.setMax(player.getDuration());
                // The title is taken from the player only when no title view is cached or the
                // shown text is missing or the no_track text, so a title set by a broadcast is not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(player.getTrackTitle());
                }
                int currentPosition = player.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int currentTotalTime = player.getDuration();
                if (currentTotalTime != -1) {
                    setTotalTime(TimeFormatter.format(currentTotalTime));
                } else {
                    setTotalTime("0:00");
                }
                if (player.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the player holds this playlist; progress set by
            // code is ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (player != null) {
                            if (isCurrentPlaylistPlaying()) {
                                player.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            setPlayPauseVisible(player.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        Intent i = new Intent("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.action.LOAD", null, this,
                Audio502140_PlaylistManager.class);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.action.SAVE", null, this,
                Audio502140_PlaylistManager.class);
        i.putExtra("com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio502140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * On connect, the player is taken from the binder and the controls are refreshed, blinking if
     * this playlist is paused. If the player already holds a non-empty playlist that is the same
     * as this one, its instance replaces the activity's and goes to the adapter; an empty or
     * missing player playlist is replaced by the activity's. The pending auto-play is then
     * decided.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            player = (AudioService) binder.service.get();
            serviceBound = true;
            updatePlayerUi();
            if (player != null && isCurrentPlaylistPlaying() && player.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && player != null) {
                Playlist currentPlaylist = player.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // use media system's instance of the playlist.
                        // this ensures that playlist states are consistent.
                        playlist = currentPlaylist;
                        player.queueIndex = 0;
                        player.prepareTrack(false);
                        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pla != null) {
                            pla.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    player.setPlaylist(playlist);
                    player.queueIndex = 0;
                    player.prepareTrack(false);
                }
                // Auto-play waits for the service connection whenever the playlist was already
                // present on connect. refreshPlaylistView handles the case where the playlist
                // arrives after the connection. Both paths clear the pending flags, so the track
                // is started only once, and both leave a playing player, or one paused on this
                // same playlist, as it is.
                boolean canAutoPlay = player.isStopped() || player.isPaused() && !playlist.isSamePlaylist(player.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleAndRepeatIcons();
        }

        // Only the bound flag is cleared; the player reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Uses the same binder type as the player; once connected, the cache service is given its data
     * file names, and the cache refresh can start because it needs cacheService.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio502140_cache.dat");
            startCacheRefresh();
        }

        // Clears the bound flag and cacheListener; cacheService itself stays set.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; startBlinking runs it
     * while paused, and stopBlinking leaves the text visible.
     */
    private final BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the player's position once a second and reposts itself while the player is playing, so
     * the chain ends by itself once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (seekBar != null) {
                    int currentPosition = player.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (player.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /** Starts the cache refresh once the cache service and the playlist are there (onStop cancels it). */
    private void startCacheRefresh() {
        // Because a finished task is not cleared, a refresh runs at most once per start-stop
        // cycle; onStop's reset allows the next one.
        if (cacheRefresh == null && cacheService != null && playlist != null) {
            cacheRefresh = new CacheRefresh();
            cacheRefresh.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Resets the seek bar, looking it up again if onStop cleared it, and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the newly loaded playlist to the player, keeping the player's current track selected.
    private void syncPlaylistState(final Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field first, so the isEqualTo test
        // compares the player's playlist with the new one.
        if (player != null && newPlaylist != null) {
            Playlist currentPlaylist = player.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                // When they differ and are not the same playlist, the player keeps its own. When
                // they are the same playlist, the player's index is kept if its item is still the
                // player's current item; otherwise the item is looked up in the new playlist,
                // first as an item and then by URI. An index invalid in the new playlist leaves
                // its selection unchanged.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), player.getCurrentItem())) {
                        AudioItem currentItem = player.getCurrentItem();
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
                // Copies the player's playback state so the new playlist reflects whether it is
                // playing.
                newPlaylist.playerState = player.getPlaybackState();
            }
            // A player with no playlist simply takes the new one.
            player.setPlaylist(newPlaylist);
            player.queueIndex = 0;
        }
    }

    private void updateShuffleAndRepeatIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause is visible only while playing and while the player holds this playlist; play takes the
     * opposite visibility.
     */
    private void setPlayPauseVisible(boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the secondary color; shuffle keeps the drawable and
     * tints it primary.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleStatus = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleStatus != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    shuffleStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleStatus.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE :
                    shuffleStatus.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    shuffleStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleStatus.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
     * primary, ALL_TRACKS the plain icon in primary.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatStatus = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatStatus != null) {
            switch (repeatMode) {
                case OFF :
                    repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatStatus.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK :
                    repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatStatus.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatStatus.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatStatus.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatStatus.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Lazy lookup cached in the field; a missing view skips the update.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.mivorio.dev657132.app837305.SetRingtoneService.RINGTONE_SET".equals(event)) {
            } else if ("com.mivorio.dev657132.app837305.SetRingtoneService.ERROR".equals(event)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the stored modes, sync it into the
     * player, redraw and update the icons; LOADED also saves it and refreshes the controls.
     * NOT_LOADED falls back to expanding. EXPANDED and an ERROR_EXPANDING status stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Computed before playlist is replaced: true when the player has no playlist or
                // holds the old one, and in that case the player takes the new one too.
                boolean isSamePlaylist = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio502140_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeatIcons();
                    // Saves the adopted playlist, now carrying the stored modes, back through the
                    // manager.
                    savePlaylist();
                    if (isSamePlaylist) {
                        player.setPlaylist(playlist);
                        player.queueIndex = 0;
                    }
                    updatePlayerUi();
                    if (player != null && isCurrentPlaylistPlaying()
                            && player.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
            } else if ("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean isSamePlaylist = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio502140_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeatIcons();
                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (isSamePlaylist) {
                        player.setPlaylist(playlist);
                        player.queueIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
            } else if ("com.mivorio.dev657132.app837305.Audio502140.PlaylistManager.broadcast.ERROR".equals(event)) {
                String playlistManagerStatusName = intent.getStringExtra(
                        "com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS");
                if (playlistManagerStatusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    final PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistManagerStatusName);
                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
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

    /**
     * Ignores every player broadcast unless the player holds this playlist. STATE_CHANGED updates
     * buttons, blinking and title per state and redraws the list; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED".equals(event)) {
                String newState = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.STATE");
                intent.getIntExtra("com.mivorio.dev657132.app837305.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(newState);
                switch (playbackState) {
                    // Preparing shows the pause button and resets progress, so the new track
                    // starts at "0:00".
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getTrackTitle());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is cleared unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Redrawn so the rows reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev657132.app837305.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev657132.app837305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev657132.app837305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is dropped while the
                // player is stopped and a real title is shown, so a stopped player ends with an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (player != null && player.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev657132.app837305.broadcast.TRACK_CHANGED".equals(event)) {
            } else if ("com.mivorio.dev657132.app837305.broadcast.ERROR".equals(event)) {
                String message = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player's state in the background, returning whether anything changed; onPostExecute
     * then redraws the list. The loop checks isCancelled before each item, so onStop's cancel
     * stops it between items.
     */
    final class CacheRefresh extends AsyncTask {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updatedUI = false;
            Playlist pl = playlist;
            if (pl != null && cacheService != null) {
                // A pinned item stays pinned only while keepCached is set and its file exists; a
                // downloaded, unpinned item is pinned when both hold and reset to NONE otherwise.
                // For example, with keepCached off every pinned item is unpinned whatever is on
                // disk.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (player != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentAudioItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = keepCached && cachedFileExists(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        cacheService.setFlag(uri, false);
                                        updatedUI = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedFileExists = keepCached && cachedFileExists(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updatedUI = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are downloaded when auto-download is on, skipping
                                // live streams; a PLAYING or STREAMING mark on any item other than
                                // the player's current one becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.hasStream() && !audioItem.stream.isLive()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updatedUI = true;
                                    }
                                }
                            }
                            // The player's current item is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updatedUI = true;
                                } else if (player.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updatedUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run.
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = keepCached && cachedFileExists(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        cacheService.setFlag(uri, false);
                                        updatedUI = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedFileExists = keepCached && cachedFileExists(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updatedUI = true;
                                }
                            }
                        }
                    }
                }
            }
            return updatedUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is the boxed changed flag.
            boolean updatedUI = (Boolean) result;
            if (!isCancelled()) {
                if (updatedUI) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
