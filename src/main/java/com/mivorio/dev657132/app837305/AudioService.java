package com.mivorio.dev657132.app837305;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev657132.app837305.Playlist.RepeatMode;
import com.mivorio.dev657132.app837305.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * The playback service the screens bind to and drive with intents (PLAY, PAUSE, STOP, PREVIOUS,
 * NEXT): it plays its playlist's current track with a MediaPlayer, moves on through the playlist
 * when a track ends, and reports each change as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev657132.app837305.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev657132.app837305.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev657132.app837305.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' calls from their worker threads. */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds. The screens set it to 0 with each playlist they
     * hand over.
     */
    public int queueIndex;
    /** Whether a stopped track played again goes on from where it stopped. */
    private boolean resumeTrack = true;
    /**
     * Set only by stop() while playing or paused. onPrepared compares the item by identity, so an
     * equal item from a reloaded playlist does not resume.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The cached file the current track plays from, or null. */
    private String cachedPath;
    private String trackTitle = "";
    private PlaybackState state = PlaybackState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Final: the service never shuffles.
     */
    private final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The track a PLAY asked for while the playlist was still being loaded. */
    private int pendingTrackIndex = -1;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper runs the intents and the player callbacks, so playlist loads posted here
        // change fields on that same thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set after the handler exists, since onPlaylistLoaded posts through service.handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder; it holds the service only weakly.
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Cleared first so that later playlist loads post nothing to this service.
        instance = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent or an unknown action, nothing is done.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1), intent);
        } else if (getPauseAction().equals(action)) {
            // A pause is only taken while playing; one sent while preparing is ignored.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // When previous() or advance() finds nowhere to go, the player and state stay as they
            // are.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack();
            }
        }
        // Not sticky: a killed service is not restarted until an intent starts it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * A loaded playlist replaces the service's copy of the same playlist (or a missing one), keeping
     * the playing track current, and plays the track a PLAY asked for while it was loading.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist other than the one held is dropped; when none is held, any loaded
                    // playlist is taken.
                    if (service.playlist != null && !service.playlist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Matching by uri keeps the playing track current in the new object. A pending
                    // PLAY then overrides it and starts.
                    final int current = service.currentItem != null ? loaded.indexOfUri(service.currentItem.uri) : -1;
                    if (current != -1) {
                        loaded.setCurrentIndex(current);
                    }
                    service.playlist = loaded;
                    if (service.pendingTrackIndex >= 0) {
                        service.playlist.setCurrentIndex(service.pendingTrackIndex);
                        service.pendingTrackIndex = -1;
                        service.startTrack();
                    }
                }
            });
        }
    }

    /** The manager passes the expanded playlist, which the service takes as it takes a loaded one. */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The service's repeatMode is not copied into this playlist; only setRepeatMode does that.
        this.playlist = playlist;
    }

    /** With false, the next track starts at queueIndex even where it was stopped before. */
    public void prepareTrack(boolean resume) {
        // onPrepared reads this, so it applies to every track prepared until it is changed again.
        resumeTrack = resume;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public RepeatMode getDefaultRepeatMode() {
        return repeatMode;
    }

    public ShuffleMode getDefaultShuffleMode() {
        return shuffleMode;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's assets or the cache. */
    public boolean isStreaming() {
        // currentItem is set whenever the state is Playing, because startTrack sets it before
        // Preparing.
        return isPlaying() && currentItem.hasStream() && cachedPath == null;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The track being played (it stays after a stop), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /** In milliseconds; -1 while no track is playing or paused. */
    public int getPosition() {
        // The player is only asked in Playing or Paused; while Preparing or Stopped it is not in a
        // state to answer.
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is playing or paused. */
    public int getDuration() {
        return isPlaying() || isPaused() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            mediaPlayer.seekTo(position);
            // The broadcast carries the requested position, not where the player lands.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the track at trackIndex (the first one for an invalid index), or goes on with it when
     * it is paused. Without a playlist, the playlist manager's load intent is sent and the track is
     * played once the playlist is loaded.
     */
    private void play(int trackIndex, Intent intent) {
        if (playlist == null) {
            // Only the latest PLAY's index is kept, and its title shows at once.
            pendingTrackIndex = trackIndex;
            setTrackTitle(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent, the track waits for a playlist loaded some other way.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(e.toString());
                }
            }
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = 0;
        }
        // A paused track resumes without preparing again only when it is the same item object.
        if (state == PlaybackState.Paused && currentItem == playlist.getItem(trackIndex)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        startTrack();
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startTrack() {
        final AudioItem item = playlist.getCurrentItem();
        // With no current item, the player and state are left as they were.
        if (item == null) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // reset returns a used player to Idle so setDataSource can be called again.
            mediaPlayer.reset();
        }
        currentItem = item;
        // Cleared first so that an asset track or a failed source reports no stale cached file.
        cachedPath = null;
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows closing the descriptor once setDataSource returns.
                fd.close();
            } else {
                // A track the screens' cache holds ("audio_cache.dat") plays from its cached file.
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only a track whose file is in the cache plays from that file; any other plays
                // from its uri.
                cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
                mediaPlayer.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
        } catch (IOException e) {
            sendError(e.toString());
            stop();
            return;
        }
        // notification() reads trackTitle, so the title must be set before startForeground.
        setTrackTitle(item.title);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                .putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex()));
        setState(PlaybackState.Preparing);
        // The service goes into the foreground before prepareAsync, so it stays up while a stream
        // loads.
        startForeground(NOTIFICATION_ID, notification());
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The stop point is used only if resume is on and the same item object was stopped last;
        // otherwise playback starts at queueIndex. For example, a stop at 42000 ms resumes at
        // 42000.
        final int start = resumeTrack && currentItem == stoppedItem ? stoppedPosition : queueIndex;
        // A start of 0 needs no seek.
        if (start > 0) {
            mp.seekTo(start);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A track that ends is followed by the next one in the playlist's order, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack();
        } else {
            // With no next track, playback stops and the service ends itself.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError("Playback error " + what + "/" + extra);
        stop();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void stop() {
        // The position is saved only while the player is prepared; a stop while preparing keeps
        // the last saved one.
        if (isPlaying() || isPaused()) {
            stoppedItem = currentItem;
            stoppedPosition = mediaPlayer.getCurrentPosition();
        }
        if (mediaPlayer != null) {
            // reset rather than release keeps the player for the next track.
            mediaPlayer.reset();
        }
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf only ends the started state; the service stays alive while clients are bound.
        stopSelf();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so its holders can read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void setTrackTitle(String title) {
        // A null title becomes "" so the broadcast and the notification always have text.
        trackTitle = title != null ? title : "";
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", trackTitle));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, or these broadcasts do not match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playing track's title; tapping it opens the playlist's screen. */
    private Notification notification() {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from O; creating an existing channel again does not reset it.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_play).setContentTitle(trackTitle).setOngoing(true);
        // Only reached from startTrack, where the playlist is set.
        if (playlist.ownerClassName != null) {
            final Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // Request code 0 with the same class gives the same PendingIntent each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
