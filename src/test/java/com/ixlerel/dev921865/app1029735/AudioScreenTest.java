/*
 * Runs the shared jobs of an audio screen through the real UI, for each concrete screen test to
 * inherit. Every test calls open() first, which starts the home screen and clicks the screen's
 * entry, then builds the screen from the intent that click started. After each click or menu
 * choice, a helper calls host.run() so the app's services finish before anything is asserted. The
 * subclass supplies screenClass() and slug(), and those two drive all expected titles, URLs and
 * file names. tearDown() must tear down the screen before the host and server, and reopen() and
 * rotate() replace the screen mid-test while the same host keeps the services.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of an audio screen, each started from the home screen as a user would, with the app's
 * services run by the host and the network served by a local server. Each screen's test names its
 * screen and its differences; ExpandableScreenTest adds the jobs of a screen whose playlist holds a
 * feed.
 */
@Config(qualifiers = "w480dp-h1400dp")
public abstract class AudioScreenTest {

    static final String PACKAGE = "com.ixlerel.dev921865.app1029735.";
    /**
     * Row positions in the screen's list, also used as indexes into title(): row 0 is a bundled
     * asset, row 2 an online file and row 3 a station.
     */
    static final int ASSET = 0;
    static final int ONLINE = 2;
    static final int STATION = 3;

    final Application app = RuntimeEnvironment.getApplication();
    Host host;
    TestServer server;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;

    /** The screen's class. */
    abstract Class<? extends AndromoActivity> screenClass();

    /** The first word of the screen's track titles, which names its feed and files. */
    abstract String slug();

    /** Whether the screen lets the user share. */
    boolean shares() {
        return true;
    }

    /**
     * The screen's simple class name, which prefixes the screen's own cache file name in setUp.
     */
    String id() {
        return screenClass().getSimpleName();
    }

    /**
     * Builds the expected title by capitalising the slug for the first four entries and keeping it
     * lower case for the episode names. With slug "night", track 1 gives "Night Tone Two", track 3
     * gives "Night Radio" and track 4 gives "night_episode_1"; an index above 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    String title(int track) {
        String name = slug().substring(0, 1).toUpperCase() + slug().substring(1);
        return new String[]{name + " Tone One", name + " Tone Two", name + " Online Track", name + " Radio",
                slug() + "_episode_1", slug() + "_episode_2", slug() + "_episode_3"}[track];
    }

    @Before
    public void setUp() throws Exception {
        // External storage must read as mounted before the screen opens;
        // soundsThatCannotBeSetAreRefused later unmounts it to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[]{"audio_cache.dat", id() + "_cache.dat"}) {
            AudioCacheService.register(name, null);
        }
        // The host is built after the cache names are registered, so the services it runs see them
        // from the start.
        host = new Host(app);
        // The feed lists two episodes, and the online track is 4000 zero bytes answered at once
        // because its latch is null. The station page's line is the source of the "The Song" title
        // and the bitrate of 128 that the track info test expects.
        server = new TestServer()
                .serve("/" + slug() + ".rss", "application/rss+xml", TestServer.feed(slug() + " show", slug() + "_episode_1", slug() + "_episode_2"))
                .serve("/" + slug() + "/online_track.mp3", 200, "audio/mpeg", new byte[4000], null)
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,The Song</body></html>");
    }

    @After
    public void tearDown() {
        // The controller is null if open() was never reached or reopen() failed after destroying
        // the screen, so a screen is never destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroy();
        server.close();
    }

    /** Opens the screen from the home screen's entry, as a user does. */
    void open() {
        // The list of screen entries is taken as the first child of the home screen's content
        // view.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.ListView entries = (android.widget.ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // If the class is not in MainActivity.SCREENS, indexOf gives -1 and the next line throws
        // ArrayIndexOutOfBoundsException instead of opening the wrong screen.
        int entry = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(screenClass());
        assertEquals(home.getString(MainActivity.SCREEN_TITLES[entry]), entries.getAdapter().getItem(entry));
        entries.performItemClick(null, entry, entry);
        // The screen is built from the intent the click really started, so any extras the home
        // screen adds reach it.
        controller = Robolectric.buildActivity(screenClass(), shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        host.run();
    }

    /** Leaves the screen and comes back to a new one, as after the app was closed. */
    void reopen() {
        // The screen is fully torn down and host.run() drains the services before open(), so the
        // new screen has to restore its state from what was saved.
        controller.pause().stop().destroy();
        // Cleared at once so that, if open() throws, tearDown does not destroy the screen again.
        controller = null;
        host.run();
        open();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so these
     * helpers throw NullPointerException for such a row.
     */
    String row(int position) {
        return text(list().findViewHolderForAdapterPosition(position).itemView, R.id.row_title);
    }

    String rowState(int position) {
        return text(list().findViewHolderForAdapterPosition(position).itemView, R.id.row_state);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String nowPlaying() {
        // Searched from the decor view so the player controls are found wherever the layout places
        // them.
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    /**
     * Each tap runs the host afterwards, so the player has reacted before the caller asserts.
     */
    void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    /** Chooses an item of the toolbar's menu. */
    void menu(int id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Fails here with a clear message when the item is absent, since performIdentifierAction
        // would otherwise return false without doing anything.
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    boolean hasMenuItem(int id) {
        // Invalidating and idling the main looper rebuilds the menu, so the answer reflects the
        // screen's current state and not an earlier menu.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id) != null;
    }

    /** Opens a row's context menu, as a long press does, and returns the item with that title, or null. */
    MenuItem rowItem(int position, int titleRes) {
        // A fresh builder is filled by the row view itself, which gives the same items a long
        // press would show without a real touch.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title, so the first item whose text equals the
            // string resource wins. A null result lets tests assert that an item is absent.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void chooseRowItem(int position, int titleRes) {
        MenuItem item = rowItem(position, titleRes);
        // The assertion message is the item's title, so a failure names the item that was missing.
        assertNotNull(screen.getString(titleRes), item);
        screen.onContextItemSelected(item);
        host.run();
    }

    String sharedText() {
        // Each call takes the next started activity, so two shares in a row need two calls, in
        // order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        tapRow(1);
        assertTrue(player().isPlaying());
        assertEquals(title(1), player().getCurrentItem().title);
        assertEquals(title(1), nowPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The row of the playing track shows the third entry of playback_states.
        assertEquals(screen.getResources().getStringArray(R.array.playback_states)[2], rowState(1));
    }

    @Test
    public void controlsFollowThePlayer() {
        open();
        tapRow(0);
        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(player().isPlaying());
        tap(R.id.next);
        assertEquals(title(1), nowPlaying());
        tap(R.id.prev);
        assertEquals(title(0), nowPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's range is the track length that Host reports, and the total time is shown as
        // "1:00".
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        // The change is sent with fromUser set to true, as a user's drag would be; after
        // host.run() the player is at 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, player().getCurrentPosition());
        // Two seconds of main looper time let the position updates run, so from 30000 the bar
        // reaches at least 31000 and the clock reads 0:3x.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(screen.getWindow().getDecorView(), R.id.time_current).startsWith("0:3"));
        assertTrue(seekBar.getProgress() >= 31000);
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndStayAfterARestart() {
        open();
        tapRow(0);
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Turning shuffle on does not change the track that is already playing.
        assertEquals(title(0), player().getCurrentItem().title);

        reopen();
        // These are read from the playlist's fields after a new screen was opened, which shows
        // that both modes were stored and restored.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        // From ALL_TRACKS, one tap on the repeat indicator turns repeat off, shows a toast and
        // changes the icon.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void shuffledPlaysTheTappedRowThenEachTrackOnceAndInOrderPlaysTheNextRow() {
        open();
        menu(R.id.shuffle_mode_on);
        tapRow(1);
        // While shuffled, the list keeps its order, so row 1 still shows track 1 while it plays.
        assertEquals(title(1), row(1));
        assertEquals(title(1), nowPlaying());
        java.util.Set<String> played = new java.util.HashSet<>();
        // One step per row: each title must be new, and after that many steps playback is back on
        // the tapped track. The shuffled order is a single cycle through every track.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            assertTrue(played.add(nowPlaying()));
            tap(R.id.next);
        }
        assertEquals(title(1), nowPlaying());
        menu(R.id.shuffle_mode_off);
        // With shuffle off, "next" goes to the row after the current one, here from row 1 to row
        // 2.
        tap(R.id.next);
        assertEquals(title(2), nowPlaying());
        assertEquals(title(2), row(2));
    }

    @Test
    public void stopEndsPlaybackAndGoToCurrentTrackAnswers() {
        open();
        tapRow(0);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After a stop there is no current track, so this menu item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The text of the track info dialog's field, or null when that field is hidden. */
    String infoField(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView field = (TextView) dialog.findViewById(id);
        // A dialog that has closed also gives null, which lets trackInfoErrorPaths assert that no
        // dialog is left showing.
        return dialog.isShowing() && field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAnOnlineFileAndAStation() {
        open();
        // Tags are registered for the same URL the online row uses, so the metadata retriever
        // returns them when the dialog reads that file.
        DataSource online = DataSource.toDataSource("http://audio.example.com/" + slug() + "/online_track.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(online, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(online, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Title Tag");
        ShadowMediaMetadataRetriever.addMetadata(online, MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");
        chooseRowItem(ASSET, R.string.audio_context_menu_track_info);
        assertEquals(title(ASSET), infoField(R.id.title_text));
        assertEquals("A short tone bundled with the app.", infoField(R.id.description_text));

        chooseRowItem(ONLINE, R.string.audio_context_menu_track_info);
        assertEquals(title(ONLINE), infoField(R.id.title_text));
        checkOnlineFileTags();

        chooseRowItem(STATION, R.string.audio_context_menu_track_info);
        // The station's title and bitrate come from the station page served in setUp.
        assertTrue(infoField(R.id.title_text).contains("The Song"));
        assertTrue(infoField(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    /** Whether the screen shows an online file's tags: some screens show title and description only. */
    void checkOnlineFileTags() {
        // Screens that show only the title and description override this check.
        assertEquals("An Album", infoField(R.id.album_text));
    }

    /** An asset that cannot be opened shows its title and description only; no pending track shows a toast. */
    @Test
    public void trackInfoErrorPaths() {
        open();
        ((AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(ASSET)).uri = "missing.wav";
        chooseRowItem(ASSET, R.string.audio_context_menu_track_info);
        assertEquals(title(ASSET), infoField(R.id.title_text));
        assertEquals("A short tone bundled with the app.", infoField(R.id.description_text));
        assertNull(infoField(R.id.artist_text));

        // The dialog is shown directly instead of from a row, so no track is pending; the screen
        // shows a toast and the dialog does not stay open.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Sets a sound from a row, through the write-settings screen and the storage permission. */
    void setSound(int titleRes, int type) {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With the write-settings permission refused, choosing a sound has to send the user to the
        // system settings screen first.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseRowItem(ASSET, titleRes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Other activities may be started for a result before the settings screen, so they are
        // skipped until the manage-write-settings intent appears.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        // The permission is granted before the result comes back, as if the user had allowed it in
        // settings.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        if (type == RingtoneManager.TYPE_RINGTONE) {
            // The first sound also asks for the storage permission, which then stays granted.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        }
        host.run();
        // The sound is copied as tone_1.wav into the public folder for its type, and ringtones are
        // the fallback folder.
        File sound = new File(Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES), "tone_1.wav");
        assertTrue(sound.isFile());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void ringtoneNotificationAndAlarmSounds() {
        // The media content provider is registered before the screen opens, so the app has
        // somewhere to insert the copied sound.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        open();
        setSound(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE);
        setSound(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION);
        setSound(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void soundsThatCannotBeSetAreRefused() {
        open();
        // Storage permission is granted first, so each refusal below comes from its own cause and
        // not from a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseRowItem(STATION, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // A device with no phone type does not offer the ringtone item at all.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowItem(ASSET, R.string.audio_context_menu_ringtone));
        // Removing storage makes the notification sound fail with the no-storage toast and not the
        // live-stream one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseRowItem(ASSET, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheHomeScreen() {
        open();
        // A menu item with the home id stands in for the toolbar's up button.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP reuses the home screen already in the back stack, and the screen
        // finishes itself.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        open();
        if (!shares()) {
            assertFalse(hasMenuItem(R.id.share));
            assertNull(rowItem(ASSET, R.string.audio_context_menu_share));
            return;
        }
        tapRow(ONLINE);
        menu(R.id.share);
        // The online track's share text ends with its URL, while the asset's text below has no
        // URL.
        assertEquals(screen.getString(R.string.listening_to, title(ONLINE)) + " http://audio.example.com/" + slug() + "/online_track.mp3",
                sharedText());
        chooseRowItem(ASSET, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, title(ASSET)), sharedText());
    }

    @Test
    public void rowDownloadsDeletesAndPlaysItsTrack() {
        open();
        chooseRowItem(ONLINE, R.string.audio_context_menu_download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://audio.example.com/" + slug() + "/online_track.mp3";
        assertTrue(cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).isFile());
        // The cache state is checked after reopening, so the downloaded state must survive a new
        // screen.
        reopen();
        assertEquals(screen.getResources().getStringArray(R.array.cache_states)[4], rowState(ONLINE));

        chooseRowItem(ONLINE, R.string.audio_context_menu_delete_download);
        // Deleting must remove both the cache record and the file.
        assertFalse(cache.isCached(uri) || new File(cache.getFilePath(uri)).exists());

        chooseRowItem(ONLINE, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isCached(uri));
        // After download and play, the track plays from the cache and not as a stream, and the row
        // then offers pause.
        assertTrue(player().isPlaying() && !player().isStreaming());
        assertEquals(title(ONLINE), player().getCurrentItem().title);
        assertNotNull(rowItem(ONLINE, R.string.audio_context_menu_pause));
    }

    @Test
    public void rowCancelsARunningDownload() throws Exception {
        open();
        CountDownLatch held = new CountDownLatch(1);
        // The same path is served again with a latch, which holds the response so the download is
        // still running when it is cancelled.
        server.serve("/" + slug() + "/online_track.mp3", 200, "audio/mpeg", new byte[4000], held);
        MenuItem download = rowItem(ONLINE, R.string.audio_context_menu_download);
        screen.onContextItemSelected(download);
        ShadowLooper.idleMainLooper();
        // The download request is taken from the started services and handled by hand, so the test
        // controls when each command reaches the downloader.
        Intent fetch = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onHandleIntent blocks on the held response, so it runs on its own thread while this
        // thread keeps the main looper moving.
        Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // The main looper is idled until the row offers cancel, waiting up to ten seconds; the
        // extra 200 ms let the download reach the held response.
        while (rowItem(ONLINE, R.string.audio_context_menu_cancel_download) == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Thread.sleep(200);
        screen.onContextItemSelected(rowItem(ONLINE, R.string.audio_context_menu_cancel_download));
        // The cancel request is delivered with startId 2 while the first request is still inside
        // onHandleIntent. Only then is the response released and the worker joined.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        held.countDown();
        worker.join(10000);
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://audio.example.com/" + slug() + "/online_track.mp3";
        // The cache record ends as CANCELLED with no file, and the row offers download again.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertNotNull(rowItem(ONLINE, R.string.audio_context_menu_download));
    }

    /** Turns the device, which makes the screen anew from its saved state. */
    void rotate() {
        android.content.res.Configuration landscape = new android.content.res.Configuration(screen.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change destroys the screen and makes a new one, so the field must be
        // read again from the controller.
        controller.configurationChange(landscape);
        screen = controller.get();
        host.run();
    }

    @Test
    public void stateStaysAcrossARotation() {
        open();
        int tracks = list().getAdapter().getItemCount();
        tapRow(1);
        chooseRowItem(ASSET, R.string.audio_context_menu_track_info);
        rotate();
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertEquals(title(1), nowPlaying());
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The track info dialog that was open before the rotation is showing again with the same
        // content.
        assertEquals(title(ASSET), infoField(R.id.title_text));
    }
}
