/*
 * Robolectric tests that drive AudioService with the same start-command intents the screens send,
 * and check the state strings it broadcasts locally along with its current track. setUp builds a
 * playlist from resource arrays, registers a receiver that appends each broadcast's STATE extra to
 * states, then creates the service and binds to it to reach the instance. Each command goes
 * through send(), which runs onStartCommand and then drains the main looper. Because the shadow
 * media player gives every source a 1000 ms duration, idling for 1100 ms lets the current track
 * finish and the service react to its end.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven with the intents the screens send, reporting through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the service's extra keys; the tests append STATE, TRACK_INDEX, TITLE and
     * PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.mivorio.dev657132.app837305.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcast states in the order they arrived across the whole test, so assertions on
     * states.toString() compare the full sequence, for example "[Preparing, Playing]".
     */
    private final List<String> states = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService player;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: every data source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The receiver is registered before the service is created so that no state broadcast is
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, new IntentFilter("com.mivorio.dev657132.app837305.broadcast.STATE_CHANGED") {{
            // The filter also lists the default category, so broadcasts that carry it still match.
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio502140_track_files, R.array.Audio502140_track_titles,
                R.array.Audio502140_track_descriptions, R.array.Audio502140_track_types);
        expander.key = "Audio502140/playlist_1";
        expander.owner = "com.mivorio.dev657132.app837305.Audio502140";
        playlist = expander.build();
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev657132.app837305.audio.action.START", null, context, AudioService.class));
        // Binding returns an AudioServiceBinder, and its service reference is unwrapped to reach
        // the instance that the later commands act on.
        player = (AudioService) ((AudioServiceBinder<?>) controller.create().get().onBind(controller.getIntent())).service.get();
    }

    /**
     * Callers pass -1 as the track index when the action does not use it, and every command uses
     * start id 1.
     */
    private void send(String action, int trackIndex) {
        controller.withIntent(new Intent(action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex)).startCommand(0, 1);
        // Local broadcasts are delivered from the main looper, so without this idle the receiver
        // would not have added the new state before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        player.setPlaylist(playlist);
        // The track is set to index 0 and prepared without playing, so the PLAY for index 1 that
        // follows yields exactly Preparing then Playing, and the title is that of track 1.
        player.queueIndex = 0;
        player.prepareTrack(false);
        send(player.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Tone C sharp", player.getTrackTitle());

        // NEXT from track 1 moves both the playlist's index and the service's current item to 2.
        send(player.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(2), player.getCurrentItem());
        send(player.getPauseAction(), -1);
        assertEquals("Paused", states.get(states.size() - 1));
        send(player.getPlayAction(), 2);
        assertEquals("Playing", states.get(states.size() - 1));
        send(player.getStopAction(), -1);
        // NEXT adds a second Preparing and Playing pair, and the single Paused sits between the
        // two PLAYs.
        assertEquals("[Preparing, Playing, Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void aTrackThatEndsIsFollowedInShuffledOrderUntilTheLast() {
        // The shuffled order is fixed before the playlist is handed to the service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        player.setPlaylist(playlist);
        send(player.getPlayAction(), 0);
        final List<AudioItem> played = new ArrayList<AudioItem>();
        // Each pass records the current item and then idles 1100 ms, which is past the 1000 ms
        // duration, so the track ends and the service moves on. The loop stops once the service is
        // no longer playing, and the count of 20 caps it.
        for (int i = 0; i < 20 && player.isPlaying(); i++) {
            played.add(player.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertEquals(true, player.isStopped());
        // Track 0 was played first: the tracks before it in the shuffled order are never reached.
        assertEquals(playlist.getItem(0), played.get(0));
        // Each played item appears exactly once, so no track repeats before playback stops.
        for (AudioItem item : played) {
            assertEquals(1, java.util.Collections.frequency(played, item));
        }
        // After the last track ends, the service keeps it as its current item.
        assertEquals(played.get(played.size() - 1), player.getCurrentItem());
    }

    @Test
    public void repeatOneReplaysTheEndedTrackAndRepeatAllWrapsToTheFirst() {
        player.setPlaylist(playlist);
        // With ONE_TRACK repeat, the end of track 1 starts track 1 again, and the service keeps
        // playing.
        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(player.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(playlist.getItem(1), player.getCurrentItem());
        assertEquals(true, player.isPlaying());
        // With ALL_TRACKS repeat, playing the last index (size - 1) and letting it end wraps the
        // service to item 0.
        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(player.getPlayAction(), playlist.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(playlist.getItem(0), player.getCurrentItem());
        assertEquals(true, player.isPlaying());
    }

    /** A PLAY that finds no playlist (a cached track's autoplay) has the manager load it first. */
    @Test
    public void playWithoutPlaylistLoadsItThenPlays() {
        // The PLAY carries track index 3, a display title and a PendingIntent that starts the
        // playlist manager's LOAD for the saved file. No playlist has been given to the service.
        final Intent play = new Intent(player.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3).putExtra(EXTRA + "TITLE", "Tone A (remote)")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio502140_PlaylistManager.createLoadIntent(context, "Audio502140_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        // No idle is run here: the test only checks that the manager's LOAD was started and that
        // the title from the extra is shown before any playlist exists.
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(Audio502140_PlaylistManager.ACTION_LOAD,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Tone A (remote)", player.getTrackTitle());

        // The static callback hands over the loaded playlist, and idling lets the service prepare
        // and play the pending index 3 as a stream.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(playlist.getItem(3), player.getCurrentItem());
        assertEquals(true, player.isStreaming());
    }
}
