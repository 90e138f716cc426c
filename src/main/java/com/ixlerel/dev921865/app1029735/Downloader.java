/*
 * Downloads a URL to a file. open() follows redirects itself. download() then rejects error
 * statuses and refused content types and streams the body into a sibling .part file, reporting
 * progress once per chunk. It renames that file onto dest only when the body has fully arrived and
 * the callback has not asked to stop. The finally block deletes the .part path on every exit, so a
 * failed or stopped download leaves no partial file behind.
 */
package com.ixlerel.dev921865.app1029735;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress. The file appears only once it is whole.
 */
public final class Downloader {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;

    public interface ProgressCallback {
        /** How many bytes to fetch between reports. */
        int getChunkSize();

        /** @return true to stop the download */
        boolean reportProgress(long progressBytes);

        /** The size announced by the server, or -1. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for an HTTP error, a content type the caller refuses or a failed transfer;
     * a download the callback stops returns normally and leaves no file.
     */
    public static void download(String fromUri, File dest, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        // The body is written to dest's path plus .part, so dest itself never holds a partial
        // transfer.
        File part = new File(dest.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            File folder = dest.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long bytes = 0;
            // The first report is due after one chunk: with a chunk size of 65536 and full
            // 16384-byte reads, reports come after the 4th, 8th, 12th read and so on.
            long nextReport = callback.getChunkSize();
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        // The next report point counts from the bytes actually reached, so one
                        // large read cannot set off several reports in a row.
                        nextReport = bytes + callback.getChunkSize();
                        if (callback.reportProgress(bytes)) {
                            // Stopping mid-transfer closes both streams, and the finally block
                            // then removes the partial file.
                            return;
                        }
                    }
                }
            }
            // One last report with the full count always follows the loop, so the callback sees
            // the final size and can still stop before dest is replaced.
            if (callback.reportProgress(bytes)) {
                return;
            }
            // An existing dest is removed just before the rename; if either the delete or the
            // rename fails, the call throws and the .part file is deleted.
            if (dest.exists() && !dest.delete() || !part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            // After a successful rename nothing exists at the .part path, so this delete matters
            // only when the download failed or was stopped.
            part.delete();
            connection.disconnect();
        }
    }

    /** Connects, following redirects, also between http and https. */
    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        // Each hop opens a fresh connection with automatic redirects off, so moves between http
        // and https, which HttpURLConnection does not follow by itself, are followed here.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // After five redirects have been followed, the sixth response is returned as it is,
            // even when it is another redirect.
            if (status < 300 || status >= 400 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // Location is resolved against the current URL, so a relative value such as /file.mp3
            // keeps the host.
            url = new URL(url, location);
        }
    }
}
