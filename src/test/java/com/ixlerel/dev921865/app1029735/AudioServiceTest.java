/*
 * Tests the audio playback service on its own, sending it start commands the way the screens and
 * notifications do, and checks the local broadcasts it sends back. setUp builds a playlist from
 * the AudioplayerActivity resources and hands it to a created service. Every MediaPlayer source is
 * given a 10000 ms length, so letting the main looper run that long plays a track to its end.
 * send() and finishTrack() clear the list of broadcasts first and return what was sent during that
 * step as one space-joined string, so each assertion sees only its own step.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String SCREEN = "AudioplayerActivity";
    private static final int TRACK_MILLIS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips everything up to "broadcast." from the action, so
            // ".../broadcast.TRACK_CHANGED" is recorded as "TRACK_CHANGED". A broadcast carrying a
            // STATE extra is recorded by that state, such as "Playing", and not by its action
            // name.
            String name = intent.getAction().replaceFirst(".*broadcast\\.", "");
            String state = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.STATE");
            broadcasts.add(state != null ? state : name);
        }
    };

    @Before
    public void setUp() {
        // Every data source lasts TRACK_MILLIS and prepares with no delay, so a play request
        // reaches Playing within one idle of the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ixlerel.dev921865.app1029735.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.AudioplayerActivity_track_files, R.array.AudioplayerActivity_track_titles,
                R.array.AudioplayerActivity_track_descriptions, R.array.AudioplayerActivity_track_types);
        // The id and folder match what the AudioplayerActivity screen would use, so the service
        // treats this as that screen's playlist.
        builder.id = "com.ixlerel.dev921865.app1029735." + SCREEN;
        builder.folder = SCREEN + "/playlist_0";
        playlist = builder.build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String send(String action, int trackIndex) {
        broadcasts.clear();
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means the intent carries no track index; -1 is still sent, and
        // playsPausesResumesAndStops uses it to resume the current track.
        if (trackIndex != -2) {
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return String.join(" ", broadcasts);
    }

    /** Lets the track play to its end. */
    private String finishTrack() {
        broadcasts.clear();
        // Advancing the clock by one track length lets the current track complete and sets off
        // whatever the service does at a track's end.
        ShadowLooper.idleMainLooper(TRACK_MILLIS, TimeUnit.MILLISECONDS);
        return String.join(" ", broadcasts);
    }

    @Test
    public void playsPausesResumesAndStops() {
        assertEquals("NOW_PLAYING_TEXT_CHANGED Preparing TRACK_CHANGED Playing POSITION_CHANGED", send(service.getPlayAction(), 1));
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("Night Tone Two", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("Paused", send(service.getPauseAction(), -2));
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 3000);
        // Resuming with index -1 continues from where the pause stopped instead of starting over.
        assertEquals("Playing", send(service.getPlayAction(), -1));
        assertEquals(pausedAt, service.getCurrentPosition());

        service.seekTo(5000);
        broadcasts.clear();
        ShadowLooper.idleMainLooper();
        // A seek sends only a position update and no state change.
        assertEquals("POSITION_CHANGED", String.join(" ", broadcasts));
        assertEquals(5000, service.getCurrentPosition());

        assertEquals("Stopped", send(service.getStopAction(), -2));
        assertTrue(service.isStopped() && !service.hasTrack());
        assertNull(service.getCurrentItem());
        // With nothing loaded, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistOrder() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem() == playlist.getItem(1) && service.isPlaying());
        send(service.getPrevAction(), -2);
        send(service.getPrevAction(), -2);
        // From track 0, "previous" wraps around to the last item, which is a stream.
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // When track 0 ends, the next track is prepared and starts, with the same broadcasts as a
        // play request.
        assertEquals("NOW_PLAYING_TEXT_CHANGED Preparing TRACK_CHANGED Playing POSITION_CHANGED", finishTrack());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last item wraps to index 0 and keeps playing; with OFF,
        // the same end stops the player.
        send(service.getPlayAction(), playlist.size() - 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), playlist.size() - 1);
        assertEquals("Stopped", finishTrack());

        // Shuffled, each track plays once from the current one, in place, and then the player stops.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        // The playlist is reshuffled after the play request, and the current index stays 1.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        Set<AudioItem> played = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(played.add(service.getCurrentItem()));
            assertTrue(service.getCurrentItem() == playlist.getItem(playlist.getCurrentIndex()));
            finishTrack();
        }
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotOpenStopsThenReportsTheError() {
        playlist.getItem(0).uri = "missing.wav";
        // The Stopped state is sent before the ERROR broadcast.
        assertEquals("Stopped ERROR", send(service.getPlayAction(), 0));
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        String otherScreen = "Audioplayer_1605969215_4dee8a2108";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.AudioplayerActivity_track_files, R.array.AudioplayerActivity_track_titles,
                R.array.AudioplayerActivity_track_descriptions, R.array.AudioplayerActivity_track_types);
        builder.id = "com.ixlerel.dev921865.app1029735." + otherScreen;
        builder.folder = otherScreen + "/playlist_0";
        // The other screen's playlist is saved to that screen's file, so its manager can later
        // load it from there.
        new Playlist.PlaylistLoader(builder.build()).save(app, otherScreen + "_playlist.json");

        Intent load = Audioplayer_1605969215_4dee8a2108_PlaylistManager.createLoadIntent(app, otherScreen + "_playlist.json");
        // The play request names a playlist other than the one in the service, and it carries a
        // pending intent that asks that playlist's manager to load it.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", 1)
                .putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_ID", builder.id)
                .putExtra("com.ixlerel.dev921865.app1029735.extra.TITLE", "Garden Tone Two")
                .putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, NotificationIds.nextId(), load, 0));
        // Sent through a PendingIntent, so the start is captured by the application and then
        // handed to the controller with startId 2.
        PendingIntent.getService(app, NotificationIds.nextId(), play, 0).send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        controller.withIntent(started).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // Until the other playlist is loaded, the service stays stopped but already shows the
        // requested title.
        assertTrue(service.isStopped());
        assertEquals("Garden Tone Two", service.getNowPlayingText());

        Intent loadSent = shadowOf(app).getNextStartedService();
        // Running the manager with the load intent the service sent replaces the service's
        // playlist, and the service then plays the waiting index, 1.
        Robolectric.buildIntentService(Audioplayer_1605969215_4dee8a2108_PlaylistManager.class, loadSent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(builder.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
