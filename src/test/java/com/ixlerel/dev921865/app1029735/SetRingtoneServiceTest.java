/*
 * Runs SetRingtoneService under Robolectric once per sound and checks what it leaves behind:
 * exactly one local broadcast, a changed default URI for the requested ringtone type, a row
 * inserted into the media store, and a copied file in the matching public folder. A recording
 * content provider registered under the media authority keeps every insert. External storage is
 * reported as mounted, and a local TestServer answers the remote track's path. setUp must run
 * before set, which clears the broadcast list and expects exactly one broadcast once the main
 * looper is idled.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by receiver; set clears it before each service run, so index 0 is
     * that run's only result.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TestServer server;

    /** The device's media store, as far as the service uses it: it takes in sounds. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the tests can read what the provider instance created by Robolectric received;
         * onCreate empties it and setUp creates the provider again, so inserts do not carry over
         * between tests.
         */
        static final List<ContentValues> sounds = new ArrayList<>();

        @Override
        public boolean onCreate() {
            sounds.clear();
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            sounds.add(values);
            // The returned id is the list's new size: the first sound gets id 1 and the second id
            // 2, so each set within a test yields a distinct URI for the default to change to.
            return ContentUris.withAppendedId(table, sounds.size());
        }

        /**
         * The service's other media store calls get nothing back: no rows deleted, a null cursor,
         * no type and no rows updated.
         */
        @Override
        public int delete(Uri table, String where, String[] whereArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registers the recorder under the media store's authority, so MediaStore inserts made by
        // the service land in sounds.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Reports external storage as mounted, the state in which the service copies into the
        // public folders that the first test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The remote test sound is fetched from this path: a 300-byte body of zeros served as
        // audio/mpeg, with no latch, so it is answered at once.
        server = new TestServer().serve("/studio/online_track.mp3", 200, "audio/mpeg", new byte[300], null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Closing also clears the JVM's HTTP proxy properties that the server set.
        server.close();
    }

    private String set(AudioItem item, String folder, int type) {
        broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Runs the service's intent handling synchronously on the test thread; the local broadcast
        // it sends is delivered only when the main looper is idled on the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(1, broadcasts.size());
        // The greedy .* drops everything up to the last dot, so an action ending in .RINGTONE_SET
        // yields RINGTONE_SET.
        return broadcasts.get(0).getAction().replaceFirst(".*\\.", "");
    }

    @Test
    public void eachKindOfSoundBecomesTheDefault() {
        AudioItem asset = new AudioItem("tone_1.wav", "Studio Tone One", "", AudioItem.Source.ASSET);
        AudioItem online = new AudioItem("http://audio.example.com/studio/online_track.mp3", "Studio Online Track", "", AudioItem.Source.REMOTE);
        // Each row pairs a ringtone type with the public folder its copy is expected in and the
        // sound to use, covering both an asset and a remote track.
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset},
                {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, online},
                {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset}};
        for (Object[] kind : cases) {
            int type = (Integer) kind[0];
            AudioItem item = (AudioItem) kind[2];
            // Read before the run, so the later check shows that the service changed the default
            // rather than finding it already set.
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertEquals("RINGTONE_SET", set(item, "Audioplayer_1605909978_22c53efa57/playlist_0", type));
            Uri now = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(now);
            assertTrue(!now.equals(before));
            // The sound just set is the last insert, because sounds keeps growing across the
            // loop's iterations.
            ContentValues sound = MediaStoreProvider.sounds.get(MediaStoreProvider.sounds.size() - 1);
            assertEquals(item.title, sound.getAsString(MediaStore.MediaColumns.TITLE));
            // IS_ALARM must be true for the alarm case and false for the ringtone and notification
            // cases.
            assertEquals(type == RingtoneManager.TYPE_ALARM, sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            // The copy keeps the last path segment of the item's uri: tone_1.wav for the asset and
            // online_track.mp3 for the remote track.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            assertTrue(new File(Environment.getExternalStoragePublicDirectory((String) kind[1]), name).isFile());
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
        // No such asset exists, so the copy fails; the service still sends exactly one broadcast,
        // and it is an ERROR.
        assertEquals("ERROR", set(missing, "Audioplayer_1605909978_22c53efa57/playlist_0", RingtoneManager.TYPE_ALARM));
        // The error message must name the file that could not be copied.
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
    }
}
