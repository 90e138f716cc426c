/*
 * Drives the PlaylistManager IntentService of each podcast screen directly, with no screen open.
 * The tests send LOAD, EXPAND, SAVE and CANCEL intents, collect the local broadcasts each one
 * produces, and read or set the manager's static current playlist through reflection. setUp serves
 * a two-episode feed for each screen at "/" + slug + ".rss". Before an EXPAND, the current
 * playlist must be seeded with its id and folder as a screen does. The managers keep that playlist
 * in static state, and the saved files live in the app's storage, so each test works on a
 * different screen.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.ixlerel.dev921865.app1029735.";
    /**
     * Prefix of every extra key; for example, the file name travels as PACKAGE +
     * "PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Each name is used to find the class name + "_PlaylistManager" and the resource arrays name +
     * "_track_files", "_track_titles", "_track_descriptions" and "_track_types".
     */
    private static final String[] SCREENS = {
            "Audioplayer_1605909976_472ccbbb06", "Audioplayer_1605909976_c921b316c3", "Audioplayer_1605909977_e1396b3077",
            "Audioplayer_1605909978_22c53efa57", "Audioplayer_1605969215_4dee8a2108"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        for (String screen : SCREENS) {
            // The slug is the first word of the screen's first track title in lower case; a first
            // title that starts with "Morning" gives "morning".
            String slug = app.getResources().getStringArray(array(screen, "track_titles"))[0].split(" ")[0].toLowerCase();
            // Two episodes per feed, so an expanded podcast entry becomes two rows.
            server.serve("/" + slug + ".rss", "application/rss+xml", TestServer.feed(slug + " show", slug + "_episode_1", slug + "_episode_2"));
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int array(String screen, String name) {
        // Looks up the array by its name, screen + "_" + name; getIdentifier returns 0 when no
        // such array exists.
        return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
    }

    private Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        // The manager is found by name, and a ClassNotFoundException reaches the caller.
        return Class.forName(PACKAGE + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private Intent intent(String screen, String action, String filename) throws ClassNotFoundException {
        // The action is PACKAGE + screen + ".PlaylistManager.action." + the action, and the
        // component is set explicitly to the screen's manager.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app, manager(screen))
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String screen) throws ClassNotFoundException {
        // Carries the resource ids of the four arrays and asks for a save after expanding; callers
        // may override that flag with another putExtra.
        return intent(screen, "EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist call(Class<?> manager, String method, Playlist argument) throws Exception {
        // A null argument selects the static no-argument method (the getter); otherwise the method
        // taking a Playlist (the setter) is used. Both are invoked with a null receiver, so they
        // must be static, and a void setter gives null.
        return argument == null
                ? (Playlist) manager.getDeclaredMethod(method).invoke(null)
                : (Playlist) manager.getDeclaredMethod(method, Playlist.class).invoke(null, argument);
    }

    /** Seeds the manager as a screen does before EXPAND: an empty playlist with its id and asset folder. */
    private void seed(String screen) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = PACKAGE + screen;
        // The test later checks that this folder survives both an expand and a load.
        builder.folder = screen + "/playlist_0";
        call(manager(screen), "setCurrentPlaylist", builder.build());
    }

    /** Delivers the intent to a new instance of its manager, as the host does, and returns the broadcasts. */
    private List<Intent> deliver(Intent intent) {
        broadcasts.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                broadcasts.add(broadcast);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each broadcast action is made from the request's action by replacing its trailing
            // "action.NAME"; for example "...PlaylistManager.action.LOAD" becomes
            // "...PlaylistManager.broadcast.PLAYLIST_LOADED".
            filter.addAction(intent.getAction().replaceFirst("action\\.[A-Z]+$", "broadcast." + name));
        }
        // An intent matches a filter only if all of its categories are in the filter, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The intent is handled on this thread, on a new manager instance that is destroyed
        // straight afterwards.
        Robolectric.buildIntentService(manager(intent), intent).create().handleIntent().destroy();
        // LocalBroadcastManager hands broadcasts over on the main looper, so the receiver sees
        // them only after this idle.
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A copy is returned, so that clearing the list on the next deliver does not change a
        // result already returned.
        return new ArrayList<>(broadcasts);
    }

    private static Class<? extends IntentService> manager(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String names(List<Intent> broadcasts) {
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Each broadcast becomes its name, with ":" + STATUS when a status is present; for
            // example "PLAYLIST_NOT_LOADED:NOT_FOUND". Names are joined by spaces.
            names.append(broadcast.getAction().replaceFirst(".*broadcast\\.", "")).append(status == null ? "" : ":" + status).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void eachManagerExpandsThenSavesThenLoadsAPlaylist() throws Exception {
        for (String screen : SCREENS) {
            // With no file saved yet, LOAD reports NOT_FOUND.
            assertEquals(screen, "PLAYLIST_NOT_LOADED:NOT_FOUND", names(deliver(intent(screen, "LOAD", screen + "_playlist.json"))));

            seed(screen);
            // With saving turned off, EXPAND sends only PLAYLIST_EXPANDED, and the following SAVE
            // alone writes the file.
            assertEquals(screen, "PLAYLIST_EXPANDED", names(deliver(expandIntent(screen).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false))));
            assertEquals(screen, "PLAYLIST_SAVED", names(deliver(intent(screen, "SAVE", screen + "_playlist.json"))));
            Playlist expanded = call(manager(screen), "getCurrentPlaylist", null);
            String[] files = app.getResources().getStringArray(array(screen, "track_files"));
            boolean podcast = Playlist.isExpandable(app, array(screen, "track_types"), array(screen, "track_files"));
            // A podcast entry is replaced by its two episodes, so the size grows by one; for
            // example, five files expand to six tracks.
            assertEquals(screen, podcast ? files.length + 1 : files.length, expanded.size());
            assertEquals(screen + "/playlist_0", expanded.folder);

            assertEquals(screen, "PLAYLIST_LOADED", names(deliver(intent(screen, "LOAD", screen + "_playlist.json"))));
            Playlist loaded = call(manager(screen), "getCurrentPlaylist", null);
            // The loaded playlist is a new object with the same items in the same order, and the
            // folder survives the round trip through the file.
            assertTrue(loaded != expanded && loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(expanded.folder, loaded.folder);
        }
    }

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws Exception {
        String screen = SCREENS[0];
        seed(screen);
        deliver(expandIntent(screen));
        Playlist playlist = call(manager(screen), "getCurrentPlaylist", null);
        // The last row is the feed's second episode, which carries the podcast's album and a
        // remote URI that is not a live stream.
        AudioItem episode = playlist.getItem(playlist.size() - 1);
        assertEquals("morning_episode_2", episode.title);
        assertEquals("http://audio.example.com/morning_episode_2.mp3", episode.uri);
        assertEquals("Morning Podcast", episode.album);
        assertTrue(episode.isRemote() && !episode.source.isLiveStream());
        assertTrue(playlist.getItem(0).isAsset());
        // Row 0 is an asset and row 3 is the station, so expanding leaves the rows before the
        // podcast in place.
        assertTrue(playlist.getItem(3).source.isLiveStream());
    }

    @Test
    public void oldFileIsStaleUnlessAnyAgeIsAccepted() throws Exception {
        String screen = SCREENS[1];
        seed(screen);
        deliver(expandIntent(screen));
        File file = app.getFileStreamPath(screen + "_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Two days is 2 × 86400000 = 172800000 ms; back-dating the saved timestamp by that much
        // makes a default LOAD report the file as STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));

        assertEquals("PLAYLIST_NOT_LOADED:STALE", names(deliver(intent(screen, "LOAD", screen + "_playlist.json"))));
        // A maximum age of 0 accepts a file of any age.
        Intent anyAge = intent(screen, "LOAD", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals("PLAYLIST_LOADED", names(deliver(anyAge)));
    }

    @Test
    public void unreadableFeedOrFileReportsAnError() throws Exception {
        String screen = SCREENS[2];
        // "weekend" is the slug of SCREENS[2]; the 500 answer makes its expand fail.
        server.serve("/weekend.rss", 500, "text/plain", new byte[0], null);
        seed(screen);
        assertEquals("ERROR:ERROR_EXPANDING", names(deliver(expandIntent(screen))));

        for (String each : SCREENS) {
            // Every screen's file is overwritten with text that is not JSON, and each manager must
            // report ERROR_LOADING.
            Files.write(app.getFileStreamPath(each + "_playlist.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
            assertEquals(each, "PLAYLIST_NOT_LOADED:ERROR_LOADING", names(deliver(intent(each, "LOAD", each + "_playlist.json"))));
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        String screen = SCREENS[3];
        // Seeded with an id only; the empty playlist is what must remain after the cancel.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = PACKAGE + screen;
        Audioplayer_1605909978_22c53efa57_PlaylistManager.setCurrentPlaylist(seed.build());
        CountDownLatch feedHeld = new CountDownLatch(1);
        // The server holds this answer until the latch is counted down; the expand below uses
        // SCREENS[0]'s arrays, whose feed is "/morning.rss", so the expand stalls on it.
        server.serve("/morning.rss", 200, "application/rss+xml", TestServer.feed("held", "one").getBytes(StandardCharsets.UTF_8), feedHeld);
        // The expand runs on the manager's worker, held at the feed, while CANCEL comes to
        // onStartCommand on the main thread.
        Intent expand = intent(screen, "EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", array(SCREENS[0], "track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(SCREENS[0], "track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(SCREENS[0], "track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(SCREENS[0], "track_types"));
        Audioplayer_1605909978_22c53efa57_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1605909978_22c53efa57_PlaylistManager.class).create().get();
        // onHandleIntent runs on its own thread, as the IntentService worker would.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until the expand has started, then another 200 ms so that the worker
        // reaches the held feed request.
        while (!Audioplayer_1605909978_22c53efa57_PlaylistManager.isExpanding(app) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // CANCEL goes through onStartCommand on this thread while the worker is blocked.
        manager.onStartCommand(intent(screen, "CANCEL", null), 0, 2);
        // Releasing the feed lets the worker go on and find the cancel.
        feedHeld.countDown();
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1605909978_22c53efa57_PlaylistManager.getStatus(app));
        // The cancelled expand leaves the seeded playlist empty.
        assertEquals(0, Audioplayer_1605909978_22c53efa57_PlaylistManager.getCurrentPlaylist().size());
    }
}
