/*
 * Robolectric tests for the audio cache: AudioCacheService, FileDownloader and AudioCacheUpdater
 * run against a local TestServer that serves 5000 bytes of audio. A Host runs the services, and
 * pump drains the started work and returns the names of the local broadcasts it produced, in
 * order. Each test begins from setUp's fresh host switched to the shared cache file, and several
 * restart it with start() to check what a restart keeps.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String PACKAGE = "com.ixlerel.dev921865.app1029735.";
    private static final String TRACK = "http://audio.example.com/night/online_track.mp3";
    /**
     * The cache file that start() switches every fresh service to.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Filled with 7s in setUp; downloads are compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver, and cleared at the start of each pump and before some checks so they
     * count only new broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TestServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each cache file the tests touch is registered with null before a host exists.
        for (String name : new String[]{SHARED, "other.dat", "Audioplayer_1605909976_472ccbbb06_cache.dat"}) {
            AudioCacheService.register(name, null);
        }
        Arrays.fill(AUDIO, (byte) 7);
        // The last argument is a latch that holds the answer; null here answers at once, while the
        // cancel test passes one.
        server = new TestServer().serve("/night/online_track.mp3", 200, "audio/mpeg", AUDIO, null);
        IntentFilter filter = new IntentFilter();
        // Every action the tests assert on must be listed here, or its broadcast never reaches the
        // list.
        for (String name : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(PACKAGE + name);
        }
        // Lets broadcasts that carry the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        start();
    }

    @After
    public void tearDown() {
        // The host is destroyed before the receiver is removed, so broadcasts sent while the
        // services shut down are still received.
        host.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /** Starts the cache service in a new host, as after a restart, on the shared cache file. */
    private void start() {
        // The previous host is destroyed first, as a process restart would do, so only one cache
        // service is live.
        if (host != null) {
            host.destroy();
        }
        host = new Host(app);
        cache = host.service(AudioCacheService.class);
        cache.switchTo(SHARED);
        pump();
    }

    /** Lets the host run the services that were started, and returns the broadcasts of that time by name. */
    private String pump() {
        // Clearing first makes the result hold only this run's broadcasts.
        broadcasts.clear();
        host.run();
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            // Strips everything up to "broadcast.": "...AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED". With no broadcasts the result is "".
            names.append(broadcast.getAction().replaceFirst(".*broadcast\\.", "")).append(' ');
        }
        return names.toString().trim();
    }

    private Intent last(String name) {
        // Searches from the end, so the latest broadcast of that name is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(name)) {
                return broadcasts.get(i);
            }
        }
        // The message lists every broadcast received, to show what came instead.
        throw new AssertionError("no " + name + " in " + broadcasts);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolderWithProgress() throws Exception {
        // Sent through startService so the intent goes through the service's real intent handling,
        // not a direct method call.
        app.startService(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", TRACK));
        host.deliver(shadowOf(app).getNextStartedService());
        // The track is QUEUED as soon as the intent is handled, before the downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TRACK).status);
        assertEquals("PROGRESS DOWNLOADED", pump());
        // The last progress report equals the full 5000 bytes.
        assertEquals(AUDIO.length, last("PROGRESS").getLongExtra(PACKAGE + "extra.PROGRESS_BYTES", 0));

        CacheItem item = cache.getItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.downloaded && cache.isCached(TRACK));
        File file = new File(cache.getFilePath(TRACK));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals("online_track.mp3", cache.getFileName(TRACK));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        // The service has left the foreground once no download remains.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second download of a cached track is answered at once with ALREADY_IN_CACHE and the
        // existing path.
        assertTrue(cache.downloadItem(TRACK));
        assertEquals("ALREADY_IN_CACHE", pump());
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInError() {
        // An HTML answer is refused, and the error message names its content type.
        server.serve("/night/online_track.mp3", "text/html", "<html>a login page</html>");
        cache.downloadItem(TRACK);
        assertEquals("ERROR", pump());
        assertTrue(last("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(TRACK).status);

        // A 404 answer is an error too, and leaves neither a cache entry nor a file.
        server.serve("/night/online_track.mp3", 404, "text/plain", new byte[0], null);
        cache.downloadItem(TRACK);
        assertEquals("ERROR", pump());
        assertFalse(cache.isCached(TRACK) || new File(cache.getFilePath(TRACK)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayStartsTheTrackFromItsFile() {
        // Builds the player's playlist from the bundled resource arrays under the id that the play
        // intent names.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.AudioplayerActivity_track_files, R.array.AudioplayerActivity_track_titles,
                R.array.AudioplayerActivity_track_descriptions, R.array.AudioplayerActivity_track_types);
        builder.id = PACKAGE + "AudioplayerActivity";
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(builder.build());
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", 2).putExtra(PACKAGE + "extra.PLAYLIST_ID", builder.id);

        // The play PendingIntent is handed to the download, and the assertions below expect the
        // player to be playing TRACK from its downloaded file rather than streaming it.
        cache.download(TRACK, false, true, PendingIntent.getService(app, NotificationIds.nextId(), play, 0));
        pump();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(TRACK, player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownloadOnce() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // The latch keeps the server from finishing the answer, so the download is still running
        // when the cancel arrives.
        server.serve("/night/online_track.mp3", 200, "audio/mpeg", AUDIO, held);
        cache.downloadItem(TRACK);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // FileDownloader's handler runs on its own thread here, so the cancel below can reach it
        // mid-transfer.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Idles the main looper so status updates are delivered, until DOWNLOADING shows up or 10
        // s pass.
        while (cache.getItem(TRACK).status != CacheItem.CacheState.DOWNLOADING && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Thread.sleep(200);
        broadcasts.clear();
        cache.cancelDownload(TRACK);
        Intent cancel = shadowOf(app).getNextStartedService();
        // onStartCommand is called before onHandleIntent, the same order an IntentService receives
        // a cancel in.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(cancel);
        // A cancel with no extras at all is meant for whatever runs.
        Intent cancelAny = new Intent(FileDownloader.ACTION_CANCEL);
        downloader.onStartCommand(cancelAny, 0, 3);
        downloader.onHandleIntent(cancelAny);
        // Releasing the latch lets the held transfer end so the worker can finish.
        held.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        // Two cancels still yield exactly one CANCELLED broadcast, and it comes from
        // FileDownloader.
        assertEquals(1, broadcasts.size());
        assertTrue(last("CANCELLED").getAction().startsWith(PACKAGE + "FileDownloader"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).status);
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOfACachedTrack() throws Exception {
        cache.downloadItem(TRACK);
        pump();
        File file = new File(cache.getFilePath(TRACK));
        // The delete goes through the service's DELETE action.
        app.startService(new Intent(PACKAGE + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", TRACK));
        broadcasts.clear();
        host.deliver(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertEquals(file.getPath(), last("DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(file.exists() || cache.isCached(TRACK));
        // After the delete the track is READY again, and a second deleteItem returns false with
        // nothing to remove.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).status);
        assertFalse(cache.deleteItem(TRACK));

        // A delete that ends after the service has gone still lets go of the track.
        cache.downloadItem(TRACK);
        pump();
        assertTrue(cache.deleteItem(TRACK));
        // The host is destroyed while that delete is pending; the restarted cache must still not
        // list the track.
        host.destroy();
        ShadowLooper.idleMainLooper();
        start();
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void downloadIntoAFolderNamesTheFileAfterTheTrack() {
        // TO_PATH is a directory here, so the file is named after the URL's last segment.
        host.deliver(new Intent(app, FileDownloader.class).putExtra(PACKAGE + "extra.FROM_URI", TRACK)
                .putExtra(PACKAGE + "extra.TO_PATH", app.getCacheDir().getPath()));
        assertTrue(new File(app.getCacheDir(), "online_track.mp3").isFile());
    }

    /** An updater that the main thread destroys as it opens the cache file, to read it or to write it. */
    public static class UpdaterDestroyedMidway extends AudioCacheUpdater {
        boolean whileSaving;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (!whileSaving) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (whileSaving) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterStoppedWhileItLoadsOrSavesReportsCancelledAndKeepsTheFile() throws Exception {
        // other.dat starts with one pinned, cached track, which must survive both interrupted
        // runs.
        String kept = "http://audio.example.com/kept.mp3";
        AudioCacheMap other = new AudioCacheMap();
        other.setPath(kept, "kept.mp3");
        other.setPinned(kept, true);
        other.save(app, "other.dat", new CacheJob());
        // Covers both points of interruption: during the load and during the save.
        for (boolean whileSaving : new boolean[]{false, true}) {
            UpdaterDestroyedMidway updater = Robolectric.buildIntentService(UpdaterDestroyedMidway.class).create().get();
            updater.whileSaving = whileSaving;
            broadcasts.clear();
            updater.onHandleIntent(new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED).putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                    .putExtra(PACKAGE + "extra.KEY", TRACK).putExtra(PACKAGE + "extra.PATH", "online_track.mp3"));
            ShadowLooper.idleMainLooper();
            // Each run yields only CANCELLED, and the file keeps the kept track without gaining
            // TRACK.
            assertEquals(1, broadcasts.size());
            assertEquals(AudioCacheUpdater.ACTION_BROADCAST_CANCELLED, broadcasts.get(0).getAction());
            AudioCacheMap saved = new AudioCacheMap();
            saved.load(app, "other.dat", new CacheJob());
            assertTrue(saved.isCached(kept) && !saved.hasItem(TRACK));
        }
    }

    @Test
    public void intentWithoutAnActionIsIgnored() {
        // An intent with no action must leave the cache untouched.
        host.deliver(new Intent(app, AudioCacheService.class));
        assertFalse(cache.hasItem(TRACK));
    }

    @Test
    public void cacheIsSavedAndLoadedBackAcrossARestart() throws Exception {
        cache.downloadItem(TRACK);
        pump();
        // Destroying the host and pumping writes the cache to app storage under SHARED.
        host.destroy();
        pump();
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // Registered again so the next start loads the saved file rather than what is left in
        // memory.
        AudioCacheService.register(SHARED, null);
        start();
        assertTrue(cache.isCached(TRACK));
        assertTrue(new File(cache.getFilePath(TRACK)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).status);
    }

    @Test
    public void firstSwitchKeepsWhatWasGatheredBefore() {
        host.destroy();
        pump();
        AudioCacheService.register(SHARED, null);
        host = new Host(app);
        cache = host.service(AudioCacheService.class);
        // The status is set before the first switchTo; the assertion expects it to be kept
        // alongside the file's contents.
        cache.setItemStatus(TRACK, CacheItem.CacheState.READY);
        cache.switchTo(SHARED);
        pump();
        assertTrue(cache.hasItem(TRACK));
    }

    @Test
    public void screensOldCacheFileIsMergedIntoTheSharedOneOnce() throws Exception {
        String old = "Audioplayer_1605909976_472ccbbb06_cache.dat";
        AudioCacheMap legacy = new AudioCacheMap();
        // The old file lists a pinned track whose file already sits in the cache directory.
        File file = new File(legacy.getDirectory(), "old_track.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        legacy.setPath("http://audio.example.com/old_track.mp3", file.getPath());
        legacy.setPinned("http://audio.example.com/old_track.mp3", true);
        legacy.save(app, old, new CacheJob());

        // The first preload merges the old file into the current cache, broadcasts LOADED and
        // deletes the old file.
        cache.preload(old);
        assertEquals("LOADED", pump());
        assertTrue(cache.isCached("http://audio.example.com/old_track.mp3"));
        assertFalse(app.getFileStreamPath(old).exists());
        // A second preload finds no old file and broadcasts nothing.
        cache.preload(old);
        assertEquals("", pump());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        cache.downloadItem(TRACK);
        // The download intent is taken before the switch, so it still names SHARED when it runs.
        Intent download = shadowOf(app).getNextStartedService();
        cache.switchTo("other.dat");
        pump();
        host.deliver(download);
        assertEquals("DOWNLOADED", pump());
        // The download completes, but the cache now in use, other.dat, does not gain the track.
        assertFalse(cache.hasItem(TRACK));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Loads SHARED straight from disk to show that the download was recorded there, with its
        // file.
        AudioCacheMap shared = new AudioCacheMap();
        shared.load(app, SHARED, new CacheJob());
        assertTrue(shared.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, shared.getState(TRACK));
        assertTrue(new File(shared.getFilePath(TRACK)).exists());
    }
}
