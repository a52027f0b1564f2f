/*
 * Exercises the Audio502127 screen in two areas. First, its playlist manager expands the playlist
 * on first start, writes Audio502127_playlist.json when the screen stops, and loads that file on
 * restart. Second, a live stream's status lookup, once failed, is remembered. The screen is
 * launched once per test and kept in screen, and the stream test plugs its own status page into
 * the host's HTTP server.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** The Audio502127 screen where it goes its own way: its playlist manager, and a live stream's status it remembers as failed. */
@RunWith(RobolectricTestRunner.class)
public class Audio502127Test {
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void launch() throws Exception {
        host = new ScreenHost();
        controller = host.launch("Audio502127");
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void expandsOnFirstStartSavesOnStopAndLoadsTheSavedPlaylistOnRestart() {
        assertEquals("Audio 502127", screen.getTitle());
        // Five rows, and the manager already reports SAVED after the first start.
        assertEquals(5, rows());
        assertEquals(PlaylistStatus.SAVED, Audio502127_PlaylistManager.getStatus(screen));
        // Adds an entry to the remote M3U before stopping; the restart must not show it.
        host.m3u += "#EXTINF:1,Remote E\nhttp://127.0.0.1:8000/track3.wav\n";
        controller.pause().stop();
        host.run();
        // getFileStreamPath points into the app's private files directory, where the playlist file
        // must exist after the stop.
        assertTrue(screen.getFileStreamPath("Audio502127_playlist.json").exists());
        // restart().start().resume() keeps the same screen object, so screen still refers to it.
        controller.restart().start().resume();
        host.run();
        // loaded from the saved file: the remote playlist's new entry is not there
        assertEquals(5, rows());
        // The M3U's own entry stays last of the five, at index 4.
        assertEquals("Remote A", Audio502127_PlaylistManager.getLastPlaylist().getItem(4).title);
    }

    /**
     * Scrolls the row into view and runs the host so its view holder is bound before the long
     * press. Throws an AssertionError when the context menu has no track-info item.
     */
    private void trackInfo(int index) {
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.scrollToPosition(index);
        host.run();
        rows.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        final ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                menu.clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no track info item");
    }

    @Test
    public void aLiveStreamWhoseStatusFailedIsNotAskedAgainUntilALookupSucceeds() throws Exception {
        // Counts requests to the stream's status page, whose body is whatever statusLine holds
        // when each request arrives.
        final AtomicInteger asked = new AtomicInteger();
        final String[] statusLine = {"down"};
        host.server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            final byte[] body = statusLine[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // What the track-info dialog shows (Robolectric prepares a managed dialog only when it creates it)
        final Audio502127 shown = (Audio502127) screen;
        // Row 3 is the live stream. Its first lookup gets "down", so the status text stays empty.
        trackInfo(3);
        assertTrue(host.runUntil(() -> shown.showingTrackInfo));
        assertEquals("Live tone radio", shown.trackInfoTitle);
        assertEquals("", shown.trackInfoShoutcast);

        // A well-formed status in Shoutcast's 7.html field order: current listeners 3, status 1,
        // peak 9, max 100, unique 5, bitrate 128, song title.
        statusLine[0] = "3,1,9,100,5,128,Tone radio hour";
        // Cleared so the next assert proves that the second request showed the dialog again.
        shown.showingTrackInfo = false;
        trackInfo(3);
        // Shown at once with still no status, and asked is still 1: the failure is remembered and
        // the server is not asked again.
        assertTrue(shown.showingTrackInfo);
        assertEquals("", shown.trackInfoShoutcast);
        assertEquals(1, asked.get());

        // Track info for row 0, an ordinary track, is the successful lookup that lets the stream
        // be asked again.
        trackInfo(0);
        assertTrue(host.runUntil(() -> "Tone A".equals(shown.trackInfoTitle)));
        trackInfo(3);
        assertTrue(host.runUntil(() -> shown.trackInfoShoutcast.length() > 0));
        // Only now is the status page asked a second time. The song title is added to the stream
        // title after a blank line.
        assertEquals(2, asked.get());
        assertEquals("Live tone radio\n\nTone radio hour", shown.trackInfoTitle);
    }
}
