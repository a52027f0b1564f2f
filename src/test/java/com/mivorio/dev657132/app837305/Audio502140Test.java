/*
 * Runs the Audio502140 screen through its user actions. These cover row taps and the transport
 * buttons; the share, stop and refresh menu items; the shuffle and repeat indicators across a
 * recreate; and each action in a row's long-press menu (track info, ringtone, download, delete
 * cached, play cached). ScreenHost supplies the local server, the player and the cache the asserts
 * read. host.run() follows every UI action so the work it queues has happened before checking. The
 * helpers row, click and contextItem wrap that pattern, and @Before gives every test a fresh
 * launch.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/** The Audio502140 screen as the app starts it, its player, menus and track context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio502140Test {
    /**
     * Row 3's URL on the local server; retriever metadata and cache lookups are keyed by it.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/track1.wav";
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void launch() throws Exception {
        host = new ScreenHost();
        controller = host.launch("Audio502140");
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Scrolls first and runs the host, because findViewHolderForAdapterPosition returns null for a
     * row that is not laid out.
     */
    private View row(int index) {
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.scrollToPosition(index);
        host.run();
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and picks the item with that label from its context menu. */
    private void contextItem(int index, int label) {
        // The long press opens the row's menu as an AlertDialog, and the latest such dialog is the
        // one searched.
        row(index).performLongClick();
        final ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(screen.getString(label))) {
                menu.clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("No context menu item " + screen.getString(label));
    }

    @Test
    public void rowTapPlaysPauseBlinksNextPreviousStopAndShare() {
        assertEquals("Audio 502140", screen.getTitle());
        // Row 2 is "Tone E". A tap plays it, swaps the play button for pause and marks the row
        // activated.
        row(2).performClick();
        host.run();
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.player.getPlaybackState());
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertTrue(row(2).isActivated());

        // The intent started by Share carries text naming the playing track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone E",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.pause);
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        // While paused, the time text blinks: hidden right after the pause and visible again 500
        // ms later.
        assertFalse(shows(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(R.id.time_current));

        // Next moves from row 2 to row 3, the remote copy of Tone A, and Previous moves back.
        click(R.id.next);
        assertEquals("Tone A (remote)", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone E", text(R.id.track_title));
        // Stop clears the title and leaves the play button showing.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRememberedAfterRecreate() {
        // Each indicator click changes one setting and shows a toast. Shuffle toggles on and off;
        // repeat cycles off, current song, all songs, then off again.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

        // After the recreate the repeat icon is still the repeat-one drawable, so the mode
        // outlived the old screen.
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Picks the cycle up from repeat-one, so two clicks reach "off".
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // Tags stored for row 3's URL; the shadow retriever returns them once the screen sets that
        // URL as its data source.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextItem(3, R.string.audio_context_menu_track_info);
        // The dialog's views appear only after the click, so the test polls for the artist view
        // before reading text.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
    }

    /** (Robolectric's showDialog prepares a dialog only when it creates it: one dialog a test.) */
    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // Row 4 is the live stream. Its status text is empty until the server's answer has been
        // shown, so the test polls on its length.
        contextItem(4, R.string.audio_context_menu_track_info);
        assertTrue(host.runUntil(() -> dialogText(R.id.shoutcast_text).length() > 0));
        // Each field of the status gets its own line, and the listener count is shown against the
        // second number as "3 of 5".
        assertEquals("Stream is online\nListeners: 3 of 5\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        // The song title follows the stream's title after a blank line.
        assertEquals("Live tone radio\n\nTone radio hour", dialogText(R.id.title_text));
    }

    @Test
    public void setAsRingtoneWithPermissionsAndRefusedForALiveStream() throws Exception {
        // Write permission and mounted external storage are both set before the ringtone action.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(0, R.string.audio_context_menu_ringtone);
        // The default ringtone URI now resolves to the new media entry, which is queried below for
        // its columns and its bytes.
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (Cursor sound = screen.getContentResolver().query(ringtone, null, null, null, null);
             InputStream in = screen.getContentResolver().openInputStream(ringtone)) {
            assertTrue(sound.moveToFirst());
            assertEquals("Tone A", sound.getString(sound.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, sound.getInt(sound.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            // The stored sound is exactly as long as the bundled track1.wav, so row 0's asset was
            // copied whole.
            assertEquals(new File("src/main/assets/audio/track1.wav").length(), in.readAllBytes().length);
        }

        // For the live stream in row 4 the same action only shows a refusal toast.
        contextItem(4, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Six rows before the refresh; the appended M3U entry lands at the end, at index 6.
        assertEquals(6, rows.getAdapter().getItemCount());
        host.m3u += "#EXTINF:1,Remote E\nhttp://127.0.0.1:8000/track3.wav\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("Remote E", ((PlaylistAdapter) rows.getAdapter()).getItem(6).title);
    }

    @Test
    public void contextMenuDownloadsDeletesAndPlaysOnceCached() throws Exception {
        // The download action is run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(3, R.string.audio_context_menu_download);
        // Polls the cache, not the screen, until it reports the URL, then checks that the file has
        // content.
        assertTrue(host.runUntil(() -> host.cache.isCached(REMOTE)));
        final File cached = new File(host.cache.getFilePath(REMOTE));
        assertTrue(cached.length() > 0);

        contextItem(3, R.string.audio_context_menu_delete_cached);
        // Delete removes the file itself as well as the cache entry.
        assertTrue(host.runUntil(() -> !cached.exists()));
        assertFalse(host.cache.isCached(REMOTE));

        // Play-cached on a URL that is no longer cached downloads it again and then plays it, so
        // both conditions are polled together.
        contextItem(3, R.string.audio_context_menu_play_cached);
        assertTrue(host.runUntil(() -> host.cache.isCached(REMOTE) && "Tone A (remote)".equals(text(R.id.track_title))));
        assertTrue(host.player.isPlaying());
        assertFalse(host.player.isStreaming()); // from the cached file
    }
}
