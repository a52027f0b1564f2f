package com.mivorio.dev657132.app837305;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (the server's /7.html) into a DownloadResult; the result is
 * DownloadResult.none() when the page could not be read.
 */
final class MetadataTask extends TrackInfoTask<String> {
    MetadataTask(OnTaskComplete listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // the server sends the stream itself instead of the page to clients other than browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                // Markup is stripped so the parser sees only the page's text.
                return DownloadResult.parse(page.toString("UTF-8").replaceAll("<[^>]*>", ""));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri, a failed connection or an HTTP error status (getInputStream throws
            // for these) all end here.
            return DownloadResult.none();
        }
    }
}
