package com.mivorio.dev657132.app837305;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a callback that can cancel it.
 */
final class UrlDownloader {
  interface Callback {
    /** Bytes between two progress reports. */
    int getUpdateInterval();

    void setTotalBytes(long totalBytes);

    /** Returns true to cancel the download. */
    boolean onProgress(long progressBytes);
  }

  private UrlDownloader() {
  }

  /**
   * Writes the whole file, or deletes the partial file when the callback cancels it. A response
   * whose MIME type is unacceptable is refused with an IOException.
   */
  static void download(String fromUrl, File toFile, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      // Any status outside 200–299 fails before the file is opened, so an error body never lands
      // in it.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " for " + fromUrl);
      }
      String contentType = connection.getContentType();
      // Parameters and case are dropped: "Audio/X-Wav; charset=x" becomes "audio/x-wav". With no
      // Content-Type the type is "", refused only if the collection holds "".
      String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUrl);
      }
      // An unknown length (-1) is reported as 0.
      callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
      File parent = toFile.getParentFile();
      if (parent != null) {
        // The result is not checked; a missing directory shows up as the FileOutputStream's
        // exception.
        parent.mkdirs();
      }
      boolean complete = true;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
        byte[] buffer = new byte[8192];
        long total = 0;
        // The next mark is counted from the real total: interval 8192 with 5000-byte reads reports
        // at 10000, 20000, 30000.
        long nextReport = callback.getUpdateInterval();
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          total += n;
          if (total >= nextReport) {
            nextReport = total + callback.getUpdateInterval();
            if (callback.onProgress(total)) {
              complete = false;
              break;
            }
          }
        }
        // One last report always follows the final byte, even under the interval, and may still
        // cancel.
        if (complete && callback.onProgress(total)) {
          complete = false;
        }
      }
      // Deleted only after the try-with-resources has closed the stream.
      if (!complete) {
        toFile.delete();
      }
    } finally {
      // Runs on the HTTP and MIME refusals too.
      connection.disconnect();
    }
  }
}
