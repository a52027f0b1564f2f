/*
 * Robolectric tests for FileDownloader against a local HTTP server, checking the broadcasts it
 * sends and the file it leaves behind. The server answers .html paths with a five-byte page and
 * any other path with a 3 MiB audio body. That body is written in two parts, with a pause between
 * them until the resume latch opens, so a test can act while a download is in progress. A receiver
 * records each broadcast action without its common prefix. Downloads run through onHandleIntent,
 * on a separate thread in the cancel test, and CANCEL goes through onStartCommand; the main looper
 * is then idled so that queued broadcasts are delivered.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev657132.app837305.";
    /**
     * 3 * 1024 * 1024 = 3145728 bytes, the declared length of the audio body.
     */
    private static final int SIZE = 3 * 1024 * 1024;
    /**
     * Opens once the first part of the audio body has been flushed. resume lets the server write
     * the rest.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<String> received = new ArrayList<>();
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private volatile String accept;
    private HttpServer server;
    private FileDownloader downloader;
    private File toFile;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which request() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/x-wav");
            // Records the Accept header the downloader sent, so a test can check that the
            // request's accept header was forwarded.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // The length is declared before any data is sent: 5 bytes for "<p/>\n" or SIZE for
            // audio.
            exchange.sendResponseHeaders(200, page ? 5 : SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first part is 1572864 + 1048576 = 2621440 bytes, leaving 3145728 - 2621440 =
                // 524288 bytes for the second write.
                byte[] half = new byte[SIZE / 2 + 1024 * 1024];
                out.write(page ? "<p/>\n".getBytes() : half);
                if (!page) {
                    out.flush();
                    halfSent.countDown();
                    // The wait is bounded at 10 seconds, so a test that never opens resume still
                    // lets the handler finish.
                    resume.await(10, TimeUnit.SECONDS);
                    out.write(new byte[SIZE - half.length]);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the common prefix, so the list holds short names such as "DOWNLOADING" or
                // "CANCELLED".
                received.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
            }
        }, filter("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"));
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        toFile = new File(context.getCacheDir(), "track.wav");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // The default category is added so that broadcasts carrying it match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The request as AudioCacheService.enqueueDownload builds it. */
    private Intent request(String path) {
        // The intent names the service but sets no action, and its extras are those of a plain
        // download request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(P + "extra.TO_PATH", toFile.getAbsolutePath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        // OVERWRITE is false and text/html is listed as unacceptable; the HTML test depends on
        // that list.
        intent.putExtra(P + "extra.OVERWRITE", false);
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadReachesItsPathWithProgress() throws Exception {
        // Opening resume first lets the server send the whole body without pausing.
        resume.countDown();
        downloader.onHandleIntent(request("/track.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        // For the 3 MiB body the expected sequence has two PROGRESS broadcasts between DOWNLOADING
        // and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), received);
        assertEquals(SIZE, Files.size(toFile.toPath()));
        assertEquals("audio/*", accept);
    }

    @Test
    public void cancelDuringDownloadEndsCancelledAndDropsThePartialFile() throws Exception {
        Intent download = request("/track.wav");
        // The download runs on its own thread because the server holds back the second part, which
        // leaves the test thread free to send CANCEL meanwhile.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The CANCEL carries the download's FROM_URI so that it names the running transfer.
        cancel.putExtra(P + "extra.FROM_URI", download.getStringExtra(P + "extra.FROM_URI"));
        // onStartCommand is called directly, so the cancel reaches the service while the worker
        // thread is still inside onHandleIntent.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the worker's pending read finish instead of waiting for the
        // latch timeout.
        resume.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", received.get(received.size() - 1));
        assertFalse(received.contains("DOWNLOADED"));
        assertFalse(received.contains("ERROR"));
        // The partially written file is gone after the cancel.
        assertFalse(toFile.exists());
    }

    @Test
    public void cancelWithNoExtrasEndsCancelled() {
        // A CANCEL with no FROM_URI still yields a single CANCELLED broadcast and nothing else.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCELLED"), received);
    }

    @Test
    public void htmlPageWhereAudioWasAskedEndsInError() {
        // The .html path is served as text/html, which the request marks as unacceptable, so the
        // download goes from DOWNLOADING to ERROR and writes no file.
        downloader.onHandleIntent(request("/index.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received);
        assertFalse(toFile.exists());
    }
}
