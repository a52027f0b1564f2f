/*
 * Robolectric tests for the playlist manager intent services, started with the same LOAD, EXPAND,
 * SAVE and CANCEL intents the screens send. One receiver, registered in listen(), records every
 * broadcast of the five managers, and last() reduces a recorded intent to its action suffix plus
 * any STATUS extra. The expand tests run a local server on port 8000 that serves the M3U file
 * named by Audio502125's arrays, and they give the manager a shell playlist to fill. SAVE writes
 * the playlist to FILE in the app's files directory; a later LOAD with a maximum age reads it back
 * or reports why it could not. The MANAGERS table lets two of the tests repeat the same steps for
 * each manager.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra prefix is the same for all managers, unlike the action prefixes, which carry the
     * manager number.
     */
    private static final String EXTRA = "com.mivorio.dev657132.app837305.PlaylistManager.extra.";
    /**
     * The file name sent with every intent; SAVE writes it and LOAD reads it in the app's files
     * directory.
     */
    private static final String FILE = "Audio502140_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Whole intents are kept so that last() can read the STATUS extra as well as the action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    /** Each manager: its number, its class and the setter of the playlist it expands. */
    @SuppressWarnings("unchecked")
    private static final Object[][] MANAGERS = {
            {"24", Audio502124_PlaylistManager.class, (Consumer<Playlist>) Audio502124_PlaylistManager::setLoadedPlaylist},
            {"25", Audio502125_PlaylistManager.class, (Consumer<Playlist>) Audio502125_PlaylistManager::setCurrentPlaylist},
            {"27", Audio502127_PlaylistManager.class, (Consumer<Playlist>) Audio502127_PlaylistManager::setLastPlaylist},
            {"28", Audio502128_PlaylistManager.class, (Consumer<Playlist>) Audio502128_PlaylistManager::setPlaylist},
            {"40", Audio502140_PlaylistManager.class, (Consumer<Playlist>) Audio502140_PlaylistManager::setCurrentPlaylist}};

    /**
     * Registers one filter for 5 managers × 5 broadcast names = 25 actions.
     */
    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        for (String nn : new String[]{"24", "25", "27", "28", "40"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev657132.app837305.Audio5021" + nn + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the M3U playlist that Audio502125's arrays name. */
    private void serveM3u() throws Exception {
        // The port is fixed at 8000 because the playlist URL and the track URLs in the M3U point
        // there; stopServer stops the server after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/playlist.m3u", exchange -> {
            // Two entries, each an EXTINF line with a title followed by a URL on this server.
            final byte[] body = ("#EXTM3U\n#EXTINF:1,Remote A\nhttp://127.0.0.1:8000/track1.wav\n"
                    + "#EXTINF:1,Remote E\nhttp://127.0.0.1:8000/track3.wav\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The playlist shell a screen hands its manager before EXPAND. */
    private Playlist shell() {
        // No resource arrays are set here: the EXPAND intent supplies them, and the manager fills
        // this shell.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio502125/playlist_4";
        expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        expander.owner = "com.mivorio.dev657132.app837305.Audio502125";
        return expander.build();
    }

    /**
     * Every intent, CANCEL included, carries the FILENAME extra.
     */
    private Intent intent(String nn, String action, Class<?> manager) {
        return new Intent("com.mivorio.dev657132.app837305.Audio5021" + nn + ".PlaylistManager.action." + action,
                null, context, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent(String nn, Class<?> manager) {
        // All managers are given Audio502125's arrays. SAVE_AFTER_EXPANDING makes a successful
        // EXPAND broadcast PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        return intent(nn, "EXPAND", manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio502125_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio502125_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio502125_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio502125_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The tests load with 0 right after a save and still get the playlist. With 86400000 ms (one
     * day), a file dated two days back is reported as STALE.
     */
    private Intent load(long maxAge) {
        return intent("40", "LOAD", Audio502140_PlaylistManager.class).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void handle(Intent intent) {
        // A fresh service instance is built for each intent, and handleIntent runs onHandleIntent
        // on the test thread.
        Robolectric.buildIntentService(Audio502140_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An argument of 0 gives the newest broadcast. For example, an action ending in ".ERROR" with
     * status ERROR_EXPANDING yields "ERROR ERROR_EXPANDING".
     */
    private String last(int fromEnd) {
        final Intent i = broadcasts.get(broadcasts.size() - 1 - fromEnd);
        final String action = i.getAction();
        final String status = i.getStringExtra(EXTRA + "STATUS");
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    @Test
    public void expandsSavesAndLoadsBackFresh() throws Exception {
        serveM3u();
        // The manager's static current playlist is the one EXPAND fills and SAVE writes.
        Audio502140_PlaylistManager.setCurrentPlaylist(shell());
        handle(expandIntent("40", Audio502140_PlaylistManager.class));
        assertEquals("PLAYLIST_EXPANDED", last(1));
        assertEquals("PLAYLIST_SAVED", last(0));
        assertEquals(PlaylistStatus.SAVED, Audio502140_PlaylistManager.getStatus(new android.content.ContextWrapper(context)));
        final Playlist expanded = Audio502140_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Remote E", expanded.getItem(2).title);

        // The file was just written, so it is well within the one-day limit.
        handle(load(86400000L));
        assertEquals("PLAYLIST_LOADED", last(0));
        final Playlist loaded = Audio502140_PlaylistManager.getCurrentPlaylist();
        // LOAD replaces the static playlist with a new instance read from the file, which keeps
        // the id, the owner and the track URIs.
        assertNotSame(expanded, loaded);
        assertEquals("Audio502125/playlist_4", loaded.id);
        assertEquals(shell().ownerClassName, loaded.ownerClassName); // the screen the player's notification opens
        // Index 2 is the M3U's second entry, and item 3 is expected to be a live stream.
        assertEquals("http://127.0.0.1:8000/track3.wav", loaded.uriAt(2));
        assertEquals(AudioItem.Stream.LIVE, loaded.getItem(3).stream);
    }

    @Test
    public void expandFailsWhenTheRemotePlaylistIsMissing() throws Exception {
        // No context is registered, so the server answers any request with 404 and EXPAND reports
        // ERROR_EXPANDING.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0); // answers 404
        server.start();
        Audio502140_PlaylistManager.setCurrentPlaylist(shell());
        handle(expandIntent("40", Audio502140_PlaylistManager.class));
        assertEquals("ERROR ERROR_EXPANDING", last(0));
    }

    @Test
    public void savedPlaylistKeepsItsOrderAndTurnsStale() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio502140_track_files, R.array.Audio502140_track_titles,
                R.array.Audio502140_track_descriptions, R.array.Audio502140_track_types);
        expander.key = "Audio502140/playlist_1";
        // Shuffle mode and current index 3 are set before the save; the loaded playlist must keep
        // the index and match the original's order.
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Playlist playlist = expander.build();
        playlist.setCurrentIndex(3);
        Audio502140_PlaylistManager.setCurrentPlaylist(playlist);
        handle(intent("40", "SAVE", Audio502140_PlaylistManager.class));
        assertEquals("PLAYLIST_SAVED", last(0));

        handle(load(0L));
        final Playlist loaded = Audio502140_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(true, loaded.isSameAs(playlist));

        // Backdating the file by two days makes a one-day LOAD report STALE; deleting it next
        // makes LOAD report NOT_FOUND.
        new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(0));
        new File(context.getFilesDir(), FILE).delete();
        handle(load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(0));
    }

    @Test
    public void cancelTurnsTheNextLoadIntoCancelled() {
        Audio502140_PlaylistManager.setCurrentPlaylist(shell());
        // The save leaves a file in place, so the outcome of the LOAD below comes from the cancel
        // and not from a missing file.
        handle(intent("40", "SAVE", Audio502140_PlaylistManager.class));
        final Audio502140_PlaylistManager manager =
                Robolectric.buildIntentService(Audio502140_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("40", "CANCEL", Audio502140_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load(0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_LOADING", last(0));
    }

    /** Audio502124_PlaylistManager, which no screen starts: expand, save, load (the screens' tests run the others). */
    @Test
    public void screenlessAudio502124ManagerExpandsSavesAndLoads() throws Exception {
        // Runs the same expand, save and load cycle against Audio502124's manager, whose static
        // playlist is set through setLoadedPlaylist.
        serveM3u();
        Audio502124_PlaylistManager.setLoadedPlaylist(shell());
        handleOther(Audio502124_PlaylistManager.class, expandIntent("24", Audio502124_PlaylistManager.class));
        assertEquals("PLAYLIST_SAVED", last(0));
        assertEquals("PLAYLIST_EXPANDED", last(1));
        handleOther(Audio502124_PlaylistManager.class, intent("24", "LOAD", Audio502124_PlaylistManager.class));
        assertEquals("PLAYLIST_LOADED", last(0));
        assertEquals(4, Audio502124_PlaylistManager.getLoadedPlaylist().size());
    }

    @SuppressWarnings("unchecked")
    private void handleOther(Class<?> manager, Intent intent) {
        // The cast is unchecked because the MANAGERS table holds the classes as Class<?>.
        Robolectric.buildIntentService((Class<android.app.IntentService>) manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreadableFileEndsInErrorLoading() throws Exception {
        // Writes text that is not JSON under the file name that all five managers read.
        context.openFileOutput(FILE, Context.MODE_PRIVATE).write("not json".getBytes("UTF-8"));
        for (Object[] m : MANAGERS) {
            handleOther((Class<?>) m[1], intent((String) m[0], "LOAD", (Class<?>) m[1]));
            // The manager number is used as the assertion message, so a failure names the manager.
            assertEquals((String) m[0], "PLAYLIST_NOT_LOADED ERROR_LOADING", last(0));
        }
    }

    /** The service holding the playlist gets the expanded one; a cancelled or incomplete EXPAND reports one error. */
    @Test
    @SuppressWarnings("unchecked")
    public void expandReachesTheServiceOrReportsOneError() throws Exception {
        serveM3u();
        // The service is created without a start intent; each manager's EXPAND is expected to pass
        // the four-item result on to it.
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (Object[] m : MANAGERS) {
            final String nn = (String) m[0];
            final Class<android.app.IntentService> manager = (Class<android.app.IntentService>) m[1];
            // Both the service and the manager get a fresh shell on each pass, so the size check
            // reflects only this manager's EXPAND.
            player.setPlaylist(shell());
            ((Consumer<Playlist>) m[2]).accept(shell());
            handleOther(manager, expandIntent(nn, manager));
            assertEquals(nn, 4, player.getPlaylist().size());

            // The broadcast count taken here shows that the cancelled EXPAND sends exactly one
            // broadcast.
            final int before = broadcasts.size();
            final org.robolectric.android.controller.IntentServiceController<android.app.IntentService> cancelled =
                    Robolectric.buildIntentService(manager, expandIntent(nn, manager)).create();
            // CANCEL reaches the instance before its EXPAND is handled, so the EXPAND ends as
            // CANCELLED_EXPANDING.
            cancelled.get().onStartCommand(intent(nn, "CANCEL", manager), 0, 1);
            cancelled.handleIntent();
            assertEquals(nn, "ERROR CANCELLED_EXPANDING", last(0));
            assertEquals(nn, before + 1, broadcasts.size());

            // A track types resource id of 0 makes EXPAND fail with ERROR_EXPANDING.
            handleOther(manager, expandIntent(nn, manager).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
            assertEquals(nn, "ERROR ERROR_EXPANDING", last(0));
        }
    }
}
