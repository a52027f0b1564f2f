/*
 * Drives the Audio502125 screen through a ScreenHost, whose m3u text the tests change and whose
 * run() they call after each step that starts work. There are three checks: the playlist is saved
 * when the screen stops and picks up server changes only on refresh; an AutoPlayTrack extra is
 * honoured on launch but not again on recreate; and track info for a bundled asset shows its tags.
 * Each test gets a fresh host in launch() and releases it in close(). A relaunch replaces
 * controller, so later lookups go to the new screen.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The Audio502125 screen where it goes its own way: its playlist manager, and an asset's track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio502125Test {
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void launch() throws Exception {
        host = new ScreenHost();
        controller = host.launch("Audio502125");
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Looks the adapter up on each call, because after a relaunch controller points at a different
     * screen with its own list.
     */
    private PlaylistAdapter rows() {
        return (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void playlistExpandsSavesOnStopLoadsBackAndRefreshes() throws Exception {
        // Three rows on the first start, with the remote M3U entry at index 1.
        assertEquals(3, rows().getItemCount());
        assertEquals("Remote A", rows().getItem(1).title);
        // Stopping is what saves the playlist, and host.run() comes before the relaunch so that
        // work is done when the new screen loads.
        controller.pause().stop().destroy();
        host.run();
        // the next start loads the saved playlist, so the server's new entry shows only after a refresh
        host.m3u += "#EXTINF:1,Remote E\nhttp://127.0.0.1:8000/track3.wav\n";
        controller = host.launch("Audio502125");
        assertEquals(3, rows().getItemCount());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.run();
        // Refresh reads the M3U again, giving four rows with the new entry at index 2 rather than
        // at the end.
        assertEquals(4, rows().getItemCount());
        assertEquals("Remote E", rows().getItem(2).title);
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackIsNotPlayedAgainWhenTheScreenRotates() throws Exception {
        // Stopped before the relaunch, so the title checked below can only come from the
        // AutoPlayTrack extra.
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 picks the row at index 1, "Remote A".
        controller = host.launch("Audio502125", new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Remote A", host.player.getTrackTitle());
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        // recreate() gives the new screen the same launch intent, so a player that stays stopped
        // shows the extra was acted on only once.
        controller.recreate();
        host.run();
        assertTrue(host.player.isStopped());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // the asset's file descriptor as the retriever's data source
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registers the album tag under that same data source, so the retriever finds it when the
        // screen opens the asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        final ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Scans the long-press menu for the item titled with the track-info string and clicks it.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(controller.get().getString(R.string.audio_context_menu_track_info))) {
                menu.clickOnItem(i);
            }
        }
        // The dialog's views are filled after the click returns, so the test polls for the album
        // view before reading any text.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.album_text) != null));
        assertEquals("Tones", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album_text)).getText().toString());
        assertEquals("440 Hz, one second", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }
}
