/*
 * Fetches and parses a SHOUTcast 7.html status page on an AsyncTask. doInBackground builds the
 * page URL from the stream URL, checks the answer and reads a capped body, then parse turns its
 * seven fields into a ShoutcastInfo. Both methods record a failure code in errorCode, which
 * onPostExecute passes to the listener on the main thread together with the stream URL kept in
 * url.
 */
package com.ixlerel.dev921865.app1029735;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the stream's host and port. A failure is
 * told with the stream's URL and a code: -1 for a page that is not a status page, -3 for an address
 * with no status page (neither will ever answer), -2 for a failure that may pass. The result, null
 * after a failure, follows.
 */
final class StreamInfoTask extends MetadataTask<String, ShoutcastInfo> {

    interface Listener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int NETWORK_ERROR = -2;
    static final int NO_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The read loop stops once this many bytes are held; since it checks before each 4 KB read,
     * the page can reach 16384 + 4095 bytes.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String url;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first argument is used; calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers other clients with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getContentType sends the request, so the User-Agent must be set before it.
            String type = connection.getContentType();
            // A non-200 answer, or any body other than HTML, is taken to mean the host has no
            // status page, and is not retried.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/html")) {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any byte
            // sequence.
            return parse(page.toString("ISO-8859-1"));
        } catch (MalformedURLException e) {
            errorCode = NO_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /** The body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private ShoutcastInfo parse(String page) {
        // The tags are searched for in a lower-case copy, so "<BODY>" matches too; 6 skips the
        // length of "<body>".
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The limit of 7 keeps commas inside the song title: "5,1,12,100,4,128,Artist, Song" gives
        // seven fields and the title "Artist, Song". A missing or out-of-order tag gives zero
        // fields.
        String[] fields = start < 0 || end < start ? new String[0] : page.substring(start + 6, end).split(",", 7);
        try {
            if (fields.length == 7) {
                ShoutcastInfo info = new ShoutcastInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.status = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                // fromHtml decodes entities in the title, so "Tom &amp; Jerry" becomes "Tom &
                // Jerry".
                info.songTitle = Html.fromHtml(fields[6]).toString().trim();
                return info;
            }
        } catch (NumberFormatException e) {
            // not a status page
        }
        errorCode = NOT_A_STATUS_PAGE;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure onError comes first and onResult then gets null, so a listener sees both
        // calls and must accept a null result.
        if (info == null) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }
}
