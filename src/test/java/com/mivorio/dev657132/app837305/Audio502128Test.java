package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Where Audio502128 takes its own path: its playlist goes through Audio502128_PlaylistManager, and
 * its time text blinks while a track plays and stays shown once paused (Audio502140 blinks it paused).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio502128Test {
    private ScreenHost host;

    @Before
    public void serve() throws Exception {
        host = new ScreenHost();
    }

    private ActivityController<? extends Activity> launch() throws Exception {
        return host.launch("Audio502128");
    }

    @After
    public void close() {
        host.close();
    }

    private static PlaylistAdapter rows(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void playlistIsExpandedSavedOnStopAndLoadedBackByItsManager() throws Exception {
        final ActivityController<? extends Activity> first = launch();
        assertEquals("Audio 502128", first.get().getTitle());
        // not in the file yet: the manager expands the arrays (the M3U track becomes its entry) and saves them
        assertEquals(5, rows(first.get()).getItemCount());
        assertEquals("Remote A", rows(first.get()).getItem(4).title);
        assertEquals(PlaylistStatus.SAVED, Audio502128_PlaylistManager.getStatus(first.get()));
        first.pause().stop().destroy();
        // Peeked, not taken, so host.run still hands the intent to the manager's service.
        assertEquals("com.mivorio.dev657132.app837305.Audio502128.PlaylistManager.action.SAVE",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.run();

        // the next start loads the saved playlist (a day old at most) instead of expanding the changed M3U
        host.m3u += "#EXTINF:1,Remote E\nhttp://127.0.0.1:8000/track3.wav\n";
        final Activity screen = launch().get();
        assertEquals(5, rows(screen).getItemCount());
        // Loading from the file keeps the status SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio502128_PlaylistManager.getStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        // The refresh re-expands the M3U; the new entry follows the five rows.
        assertEquals("Remote E", rows(screen).getItem(5).title);
    }

    private static boolean timeShown(Activity screen) {
        return screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE;
    }

    @Test
    public void timeBlinksWhilePlayingAndStaysShownOncePaused() throws Exception {
        final Activity screen = launch().get();
        assertTrue(host.player.isPlaying()); // the first start plays track 0
        final boolean shown = timeShown(screen);
        // One blink phase is 500 ms, so the visibility has flipped by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, timeShown(screen));
        // Waits one more phase so the pause lands on the hidden phase.
        if (timeShown(screen)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // paused on the hidden phase: the text is shown and stays
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(timeShown(screen));
        // Two phases later it is still shown: no blinking while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(timeShown(screen));
    }
}
