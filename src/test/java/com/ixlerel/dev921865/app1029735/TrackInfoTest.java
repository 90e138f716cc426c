/*
 * Checks the app's background lookups and two small helpers under Robolectric: StreamInfoTask
 * reading a stream's status page, AssetInfoTask and ChannelInfoTask reading tags through the
 * shadowed MediaMetadataRetriever, Blinker's timed ticks and TimeFormat. setUp makes each
 * AsyncTask run its background step inline. Idling the main looper then delivers the callbacks, so
 * the results are in heard once each lookup returns. Each test gets a fresh TestServer, and the
 * answers it serves are registered before the lookup runs.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The tests serve this stream's status page at /7.html, which the lookup reaches through the
     * server acting as proxy.
     */
    private static final String STREAM = "http://radio.example.com:8000/morning";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the callbacks in order: a ShoutcastInfo or TrackInfo on success and, for a stream
     * error, the failed URL followed by the code.
     */
    private final List<Object> heard = new ArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Runs each task's background step on the calling thread, so only the result delivery
        // waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void lookUp(String url) {
        new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String failedUrl, int code) {
                heard.add(failedUrl);
                heard.add(code);
            }
        }).execute(url);
        // Delivers the task's result on the main looper, which calls the listener.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamStatusPageGivesTheStationsNumbers() {
        // The comma-separated fields are, in order, current listeners, status, peak, max, unique
        // listeners, bitrate and the song title; the &amp; in the title must come back as &.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning &amp; Evening Song</body></html>");
        lookUp(STREAM);
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Morning & Evening Song", info.getSongTitle());
    }

    @Test
    public void streamWithoutAStatusPageIsReportedAsNeverAnswering() {
        server.serve("/7.html", "text/html", "<html><body>Welcome to our radio</body></html>");
        lookUp(STREAM);
        // A page that answers but lacks the numbers is reported with its URL and
        // NOT_A_STATUS_PAGE.
        assertEquals(STREAM, heard.get(0));
        assertEquals(StreamInfoTask.NOT_A_STATUS_PAGE, heard.get(1));
        // A third entry must exist and be null, so the listener is called again, with null, after
        // the error.
        assertNull(heard.get(2));

        heard.clear();
        // When the status page returns 404, the lookup reports NO_STATUS_PAGE instead.
        server.serve("/7.html", 404, "text/html", new byte[0], null);
        lookUp(STREAM);
        assertEquals(StreamInfoTask.NO_STATUS_PAGE, heard.get(1));

        heard.clear();
        // Input that is not a URL is reported in the same way as a missing page.
        lookUp("not a url");
        assertEquals(StreamInfoTask.NO_STATUS_PAGE, heard.get(1));
    }

    @Test
    public void assetTagsComeBackAndAMissingTagIsEmpty() throws Exception {
        String path = "Audioplayer_1605909976_472ccbbb06/playlist_1/tone_1.wav";
        // Shadow metadata is keyed by data source; this transform names a file-descriptor source
        // by its offset, so the source built below equals the one the task gets from its
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        long offset;
        // This separate descriptor is opened only to read the asset's offset and is then closed;
        // opening the asset again for the task gives the same offset.
        try (AssetFileDescriptor probe = app.getAssets().openFd(path)) {
            offset = probe.getStartOffset();
        }
        DataSource source = DataSource.toDataSource("asset at " + offset);
        // Only artist and year are set; album is left unset to check what a missing tag becomes.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        AssetInfoTask task = new AssetInfoTask(heard::add);
        task.execute(app.getAssets().openFd(path));
        ShadowLooper.idleMainLooper();
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("The Tones", info.artist);
        assertEquals("2020", info.year);
        // A tag with no metadata comes back as an empty string, not null.
        assertEquals("", info.album);
    }

    @Test
    public void onlineFileTagsComeBackOrNullWhenUnreadable() {
        String url = "http://audio.example.com/morning/online_track.mp3";
        // For a URL, the shadow's key is the URL with an empty header map, which must equal the
        // source the task sets.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new java.util.HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Album");
        new ChannelInfoTask(heard::add).execute(url);
        ShadowLooper.idleMainLooper();
        assertEquals("Morning Album", ((TrackInfo) heard.get(0)).album);

        String broken = "http://audio.example.com/broken.mp3";
        // Setting this source throws, so the task's read fails and its callback receives null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new java.util.HashMap<>()),
                new IllegalArgumentException("not audio"));
        new ChannelInfoTask(heard::add).execute(broken);
        ShadowLooper.idleMainLooper();
        assertNull(heard.get(1));
    }

    @Test
    public void blinkerTicksUntilStopped() {
        // A one-element array so the lambda can change the count.
        int[] ticks = {0};
        Blinker blinker = new Blinker(() -> ticks[0]++);
        blinker.start();
        // Starting twice must not double the ticks: the next second of looper time still gives
        // exactly two.
        blinker.start();
        ShadowLooper.idleMainLooper();
        // Nothing ticks at once; the first tick comes only after a delay.
        assertEquals(0, ticks[0]);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        blinker.stop();
        // After stop, no further ticks happen even though time passes.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromAnHour() {
        // 65000 ms is 1 minute 5 seconds, with the seconds padded to two digits; -1 shows as 0:00;
        // 3723000 ms is 1 hour 2 minutes 3 seconds, and from an hour on the minutes are padded
        // too.
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
