/*
 * Downloads a URL to a file for each start request, on the IntentService worker thread, and
 * reports each stage as a local broadcast that carries the request's extras. onHandleIntent reads
 * the request, stores its URI and timestamp in volatile fields, and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and runs
 * UrlDownloader with a ProgressListener. Cancel requests are matched in onStartCommand on the main
 * thread against those shared fields, and they set the cancelled flags that the listener hands
 * back from onProgress. A CANCELLED or DOWNLOADED broadcast follows, depending on the flag and the
 * returned file.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Set in onCreate and used by every broadcast method, so no broadcast can be sent before
   * onCreate has run.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * fromUri and timestamp describe the current download; they are written on the worker thread and
   * read on the main thread in onStartCommand, hence volatile.
   */
  private volatile String fromUri;

  private volatile long timestamp;
  private volatile boolean cancelled;
  /**
   * Replaced for each download; onStartCommand and onDestroy set its flag so the running transfer
   * sees the cancellation through onProgress.
   */
  volatile ProgressListener progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // Sets both flags, so a download still running on the worker thread gets true from its next
    // onProgress call.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the main thread because IntentService queues intents, so
      // onHandleIntent would not see it until the current download had ended.
      if (action != null && action.equals("com.mivorio.dev657132.app837305.FileDownloader.action.CANCEL")) {
        String intentFromUri = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.FROM_URI");
        long intentTimestamp = intent.getLongExtra("com.mivorio.dev657132.app837305.extra.TIMESTAMP", 0);
        // A cancel request issued before the current download started is ignored
        boolean timestampOkay = intentTimestamp == 0 || this.timestamp == 0 || intentTimestamp >= this.timestamp;
        // A null FROM_URI cancels whatever is current; otherwise a non-empty URI must equal the
        // current one. For example, a current timestamp of 500 and a cancel stamped 400 is
        // ignored, while 600, or 0 on either side, is accepted.
        if (intentFromUri == null || (intentFromUri.length() > 0 && intentFromUri.equals(this.fromUri)
            && timestampOkay)) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          // Reports the current download's URI, even when the cancel intent named none.
          broadcastCancelled(this.fromUri, intent);
          stopSelf();
        }
      }
    }
    // The cancel intent is still queued here, and onHandleIntent then drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if ("com.mivorio.dev657132.app837305.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return; // handled in onStartCommand
    }
    fromUri = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev657132.app837305.extra.TIMESTAMP", 0);
    String toPath = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev657132.app837305.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
        "com.mivorio.dev657132.app837305.extra.UNACCEPTABLE_MIME_TYPES");
    // Defaults to true; when false and the file exists, downloadFile returns it untouched and
    // DOWNLOADED is still broadcast.
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev657132.app837305.extra.OVERWRITE", true);
    if (fromUri != null && toPath != null) {
      File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before the result, so a cancelled transfer reports CANCELLED even if a file came
      // back.
      if (cancelled) {
        broadcastCancelled(fromUri, intent);
      } else if (toFile != null) {
        broadcastDownloaded(fromUri, toFile, intent);
      }
    } else {
      // fromUri may be null in this broadcast.
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  private File downloadFile(String fromUrl, String toPath, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent inputIntent) {
    File toFile;
    if (fromUrl == null || toPath == null) {
      return null;
    }

    toFile = new File(toPath);
    // For a directory target the name is guessed from the URL; if that fails, the
    // IllegalArgumentException leaves onHandleIntent without an ERROR broadcast.
    if (toFile.isDirectory()) {
      String fileName = URLUtil.guessFileName(fromUrl, null, null);
      if (fileName == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      toFile = new File(toFile, fileName);
    }

    if (!overwrite && toFile.exists()) {
      return toFile;
    }

    WifiManager.WifiLock wifiLock;
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The lock is not reference-counted, so one release frees it; a failed acquire is only logged,
    // and the finally block releases the lock only if it is held.
    if ((wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader")) != null) {
      wifiLock.setReferenceCounted(false);
      try {
        wifiLock.acquire();
      } catch (UnsupportedOperationException e) {
        e.printStackTrace();
      }
    }

    try {
      String toFilePath = toFile.getAbsolutePath();
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (inputIntent != null) {
        intent.putExtras(inputIntent.getExtras());
      }
      intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", fromUrl);
      intent.putExtra("com.mivorio.dev657132.app837305.extra.TO_PATH", toFilePath);
      broadcastManager.sendBroadcast(intent);

      // Gets a copy of the request so that progress broadcasts carry its extras; it is assigned
      // before the download starts so that a cancel can reach it.
      progressListener = new ProgressListener(fromUrl, new Intent(inputIntent));
      UrlDownloader.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
      return toFile;

    } catch (IOException e) {
      // An IOException sends ERROR and returns null, so onHandleIntent sends no DOWNLOADED.
      e.printStackTrace();
      broadcastError(fromUrl, e.getMessage(), inputIntent);
    } finally {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return null;
  }

  private void broadcastCancelled(String fromUri, Intent inputIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (inputIntent != null) {
      // A cancel request may carry no extras at all
      intent.putExtras(inputIntent);
    }
    intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent inputIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (inputIntent != null) {
      intent.putExtras(inputIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev657132.app837305.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Connects UrlDownloader callbacks to PROGRESS broadcasts and tells the downloader to stop
   * through its cancelled flag.
   */
  final class ProgressListener implements UrlDownloader.Callback {
    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    volatile boolean cancelled;

    ProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override public final int getUpdateInterval() {
      // Returns at least 2048*1024 = 2,097,152, or 5% of the total when that is larger: a total of
      // 100,000,000 gives 5,000,000, and an unset total gives 2,097,152.
      return Math.max((int) (this.totalBytes * 0.05), 2048 * 1024);
    }

    @Override public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * Returns true to signal cancellation; once cancelled, it sends no more progress broadcasts.
     */
    @Override public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
      }

      return cancelled;
    }
  }

  private void broadcastDownloaded(String fromUri, File toFile, Intent inputIntent) {
    // The request extras are copied first, so FROM_URI and TO_PATH are overwritten with the
    // resolved absolute path.
    String toPath = toFile.getAbsolutePath();
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (inputIntent != null) {
      intent.putExtras(inputIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev657132.app837305.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent inputIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev657132.app837305.FileDownloader.broadcast.PROGRESS");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (inputIntent != null) {
      intent.putExtras(inputIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev657132.app837305.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev657132.app837305.extra.PROGRESS_BYTES", progressBytes);
    intent.putExtra("com.mivorio.dev657132.app837305.extra.TOTAL_BYTES", totalBytes);
    broadcastManager.sendBroadcast(intent);
  }
}
