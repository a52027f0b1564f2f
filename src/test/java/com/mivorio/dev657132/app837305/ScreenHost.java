package com.mivorio.dev657132.app837305;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for a screen under Robolectric, as the system would do it: the local server the
 * playlists name (port 8000: files, an M3U playlist, a live stream's status page), every media
 * source playing for a minute, the services the screen binds, and the services it starts.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final AudioService player;
    final AudioCacheService cache;
    /** What the screen binds: Robolectric lists these among the started services too. */
    private final List<Intent> bindIntents = new ArrayList<Intent>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Volatile because the server thread reads it on each request, so a test can change the
     * playlist between fetches.
     */
    volatile String m3u = "#EXTM3U\n#EXTINF:1,Remote A\nhttp://127.0.0.1:8000/track1.wav\n";
    private int startId;

    ScreenHost() throws IOException, InterruptedException {
        // 600 tries with 100 ms between them waits about a minute for port 8000 before the
        // BindException is thrown.
        server = listen(600);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Only these two paths are special: every other path, whatever track name it carries,
            // serves the same WAV asset.
            final byte[] body = path.equals("/playlist.m3u") ? m3u.getBytes("UTF-8")
                    : path.equals("/7.html") ? "<html><body>3,1,9,100,5,128,Tone radio hour</body></html>".getBytes("UTF-8")
                    : Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : "text/plain");
            // The length is known up front, so the response is sent with a fixed Content-Length
            // and not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each service is created once, and its binder is registered for its intent, so binding
        // and later starts reach this same instance.
        player = bound(AudioService.class, new Intent("com.mivorio.dev657132.app837305.audio.action.START", null, app,
                AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** The server on port 8000, waiting while another run on this machine holds the port. */
    private static HttpServer listen(int tries) throws IOException, InterruptedException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        } catch (BindException e) {
            if (tries == 0) {
                throw e;
            }
            Thread.sleep(100);
            return listen(tries - 1);
        }
    }

    private <T extends Service> T bound(Class<T> cls, Intent intent) {
        final T service = Robolectric.buildService(cls, intent).create().get();
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service.onBind(intent));
        return service;
    }

    /** Starts the screen through its launcher entry in the manifest, then runs what it started. */
    ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
        return launch(screen, new Intent());
    }

    /** The same, with the launch intent carrying the extras of the given intent. */
    ActivityController<? extends Activity> launch(String screen, Intent extras) throws ClassNotFoundException {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matches on the simple class name; the first launcher entry that matches wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                final ActivityController<? extends Activity> screenController = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        new Intent(main).setClassName(app, info.activityInfo.name).putExtras(extras)).setup();
                screens.add(screenController);
                run();
                return screenController;
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** Lets the main looper run and runs each service the app started, until nothing is left. */
    void run() {
        // The looper is idled before each check, so work posted by one service can start the next,
        // and the loop ends only when both are empty.
        for (Intent started; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((started = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            final String name = started.getComponent().getClassName();
            // filterEquals compares action, data, type, component and categories but not extras,
            // so any start that matches a bind intent in these is skipped.
            if (bindIntents.stream().anyMatch(started::filterEquals)) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                // Start ids go up from 1 and are shared by both services.
                player.onStartCommand(started, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(started, 0, ++startId);
            } else {
                try {
                    // Any other started service must be an IntentService; handleIntent runs its
                    // work at once on this thread.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), started)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs until the condition holds, while background work (tasks, server) goes on; at most 10 s. */
    boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and returns false after 10 s; run() goes at least once even if the
        // condition already holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    void close() {
        // Stops at once, which frees the port for another run waiting in listen.
        server.stop(0);
        // the screens' and services' receivers go with them: the local broadcast manager outlives the test
        for (ActivityController<? extends Activity> screen : screens) {
            // A screen the test already destroyed is not taken through its lifecycle again.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        cache.onDestroy();
        player.onDestroy();
    }
}
