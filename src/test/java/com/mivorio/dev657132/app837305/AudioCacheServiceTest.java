/*
 * Tests AudioCacheService and the services it starts, with no screen involved. A local HttpServer
 * serves a 2000-byte WAV body in two halves, and for paths starting with /slow it pauses after the
 * first half until resume is released. Local broadcasts from the cache and its loader are recorded
 * in sent by the last part of their action. await() stands in for the system: it starts each
 * queued service intent on one controller per service class and idles the main looper. Results are
 * checked both through the service and through AudioCacheMap files on disk. tearDown clears the
 * static cache held under both file names so no test sees another's state.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action and extra names.
     */
    private static final String P = "com.mivorio.dev657132.app837305.";
    /**
     * Both cache file names the tests use; each is reset in tearDown.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio502140_cache.dat"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. await reuses it for every later start of that class, and
     * tests remove an entry to end that service.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Suffixes of received broadcast actions, e.g. "SAVED" for the AudioCache.broadcast.SAVED
     * action.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Released by the server once it has sent the first 1000 bytes of a /slow response.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Lets a held /slow response send its second half. tearDown counts it down too, so no handler
     * stays waiting.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            // Announces 2000 bytes even for a /slow response that is held at 1000.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    halfSent.countDown();
                    resume.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[1000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
        // Downloads are tested with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // LocalBroadcastManager matches an intent only when all its categories are in the filter,
        // so DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. "LOADED" from
                // AudioCacheLoader.broadcast.LOADED.
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        startCache();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before the server is stopped.
        resume.countDown();
        server.stop(0);
        services.values().forEach(ServiceController::destroy);
        for (String file : FILES) {
            // Clears the static cache kept under each file name.
            AudioCacheService.putCache(file, null);
        }
    }

    /** Brings the cache service up as a screen does when it binds it. */
    private void startCache() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, service);
        cache = service.get();
        // Points the service at audio_cache.dat, the file the tests read back with
        // AudioCacheMap.read.
        cache.setCurrent("audio_cache.dat");
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Plays the system: hands each started service its intent (one instance per service, as Android
     * keeps it) and runs the main looper, until done holds.
     */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds with a 10 ms sleep in each, about five seconds, before the final assert
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // computeIfAbsent builds and creates a service only for its first intent; later
                // intents go to the same instance.
                ServiceController<?> service = services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
                // The round number serves as the start id.
                service.withIntent(intent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves time for the server and background work between rounds.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadIsCachedSavedLoadedAfterRestartAndDeleted() throws Exception {
        // An immutable broadcast PendingIntent passed as the autoplay intent. Its test.PLAY
        // broadcast is checked once the save is done.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        await(() -> sent.contains("SAVED"));
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // An autoplay download is pinned.
        assertTrue(item.pinned);
        File file = new File(item.filePath);
        // All 2000 bytes the server announced, both halves.
        assertEquals(2000, file.length());
        assertEquals(cache.getAudioCacheDir(), file.getParent());
        // The file on disk agrees with the service's memory.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(url));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Ends the service and clears its static cache, so the new instance can only know the URL
        // by loading the file.
        services.remove(AudioCacheService.class).destroy();
        AudioCacheService.putCache("audio_cache.dat", null); // the process ends with the service
        startCache();
        await(() -> cache.isCached(url));
        // A repeat download of a cached URL only broadcasts ALREADY_IN_CACHE and shows no
        // foreground notification.
        app.startService(cacheIntent("DOWNLOAD"));
        await(() -> sent.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // Delete removes both the file and the entry.
        app.startService(cacheIntent("DELETE"));
        await(() -> sent.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void downloadStartedBeforeTheCacheFileIsSetIsSavedInIt() throws Exception {
        // With the service gone, a DOWNLOAD intent is the first thing to create it, before any
        // setCurrent call.
        services.remove(AudioCacheService.class).destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        app.startService(cacheIntent("DOWNLOAD")); // the screen has not bound the service yet
        // await builds the service from that intent. The file is named only afterwards, and the
        // save must still end up in it.
        await(() -> services.containsKey(AudioCacheService.class));
        cache = (AudioCacheService) services.get(AudioCacheService.class).get();
        cache.setCurrent("audio_cache.dat");
        await(() -> sent.contains("SAVED"));
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        // Empties the started-service queue, so the next intent read is the save this test starts.
        shadowOf(app).clearStartedServices();
        cache.setStatus(url, CacheItem.CacheStatus.READY);
        // SAVE_CACHE sent straight to onStartCommand queues an AudioCacheSaver start, which is run
        // by hand here on the test thread.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5); // the change comes a millisecond or more after the save started
        // Changed after the save began, while READY is the status being written.
        cache.setStatus(url, CacheItem.CacheStatus.PLAYING);
        shadowOf(Looper.getMainLooper()).idle(); // the saver's SAVED
        // Destroying the service must queue a second save for the later change.
        services.remove(AudioCacheService.class).destroy(); // saves what changed since
        Intent save = shadowOf(app).getNextStartedService();
        assertNotNull(save);
        saver.onHandleIntent(save);
        assertEquals(CacheItem.CacheStatus.PLAYING, AudioCacheMap.read(app, "audio_cache.dat").getStatus(url));
    }

    @Test
    public void anotherCacheFileLoadsEachTimeItIsAskedFor() throws Exception {
        // An empty AudioCacheMap written under the second file name.
        new AudioCacheMap(1, null).write(app, "Audio502140_cache.dat");
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio502140_cache.dat");
        app.startService(load);
        await(() -> sent.contains("LOADED"));
        app.startService(load);
        // indexOf and lastIndexOf differ only when sent holds at least two LOADED entries.
        await(() -> sent.indexOf("LOADED") != sent.lastIndexOf("LOADED"));
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        // A /slow path makes the server hold the response after 1000 bytes.
        url = url.replace("/track", "/slow");
        cache.download(url);
        await(() -> halfSent.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle(); // the DOWNLOADING broadcast sent before the request
        // While the response is held, the item reads DOWNLOADING.
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(url).status);
        // Cancels mid-transfer. The status must turn CANCELLED while the server still holds the
        // rest.
        cache.cancelDownload(url);
        await(() -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED);
        // The partial file's removal is checked only after the server sends the rest, and the
        // status must stay CANCELLED.
        resume.countDown();
        await(() -> !new File(cache.getFilePath(url)).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        // Starts a download while audio_cache.dat is current, then switches the service to the
        // other file before it ends.
        cache.download(url);
        cache.setCurrent("Audio502140_cache.dat");
        await(() -> sent.contains("DOWNLOADED"));
        // The finished download is marked in the file it started under, and the file now current
        // does not track it.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(url));
        assertFalse(cache.isTracked(url));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        // A second cache file that already lists the URL as cached.
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.setCached(url, true);
        old.write(app, "Audio502140_cache.dat");
        cache.mergeAndDelete("Audio502140_cache.dat");
        // The merged file is deleted, and its entry now shows in the current cache.
        await(() -> !app.getFileStreamPath("Audio502140_cache.dat").exists());
        assertTrue(cache.isCached(url));
    }
}
