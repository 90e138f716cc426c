/*
 * Runs a single MediaPlayer over the current playlist. onStartCommand dispatches the play, pause,
 * stop, next and previous actions, and bound screens use the public methods. Each track goes
 * through startTrack, which picks a cache file, an asset or the URL, then prepareAsync. onPrepared
 * starts playback, and onCompletion picks the next track by repeat mode. Every state change goes
 * through setState, which mirrors it into the playlist, updates the foreground notification and
 * broadcasts it. Playlists loaded elsewhere arrive through the static callbacks, which reach the
 * running instance on the main thread.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: assets from the playlist's asset folder, tracks
 * downloaded into the audio cache from their files, other items by URL. Screens bind to it for its state and send it the actions below; it tells them of
 * each change by local broadcast. The track index of a playlist is its current index.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused only follows Playing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ixlerel.dev921865.app1029735.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The screens' shared cache file: its downloaded tracks play from their files, and the rows show its states. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The static callbacks post here so that they change service fields on the main thread, like
     * the lifecycle and player callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy, so the static callbacks do nothing when no service
     * runs.
     */
    private static volatile AudioService instance;

    /** Where the next newly started track begins, in milliseconds; used once. */
    public int startPosition;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Becomes true only in pause() and false in startTrack, unless setResuming changes it.
     */
    private boolean resuming;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /** The playlist id and track of a play request that waits for its playlist to load. */
    private String pendingPlaylistId;
    /**
     * Used only when pendingPlaylistId is set; -1 means the playlist's current track.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without a known action, or a null intent, changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREV.equals(action) && playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentIndex());
        }
        // After the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    /**
     * A request that names a playlist the service does not hold (a download's auto-play) first
     * has the playlist's manager load it; onPlaylistLoaded then plays the track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, a request for a playlist "Foo" while "Bar" is held is parked here, even
        // with no playlist at all; a request without an id plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // With no load intent, the request stays pending until some manager loads a playlist
            // with that id.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the pending request, so a later load of that
                // playlist does not start playing.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (index == -1) {
            // -1 means the current track, and with no current track the first one.
            index = Math.max(list.getCurrentIndex(), 0);
        }
        // The same track needs both the same index and the same uri, so a playlist whose contents
        // changed at that index starts the new item.
        boolean sameTrack = list.isCurrentIndex(index) && AudioItem.areSame(currentItem, list.getItem(index));
        // Resumes in place only after pause(). If setResuming(false) was called, the track starts
        // over.
        if (sameTrack && state == PlaybackState.Paused && resuming) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state != PlaybackState.Playing) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list.getItem(index);
        // An index with no item changes nothing, not even the state.
        if (item == null) {
            return;
        }
        list.setCurrentIndex(index);
        // The old player is released before a new one is made, so only one player ever exists.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        currentItem = item;
        // Only assets count as local at first; a file found in the cache clears this below.
        streaming = !item.isAsset();
        resuming = false;
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        // Only an item the cache marks as downloaded, and whose file still exists, plays from the
        // file; otherwise the asset or the URL is used.
        String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
        try {
            if (new File(cachedPath).isFile()) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with
                // no folder the uri alone is used.
                String path = list.folder == null || list.folder.isEmpty() ? item.uri : list.folder + "/" + item.uri;
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A bad source stops playback and reports the exception text instead of throwing.
            fail(e.toString());
            return;
        }
        // An empty or missing title falls back to the uri.
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        // The screens learn the new index before preparation ends.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        // Returns at once; onPrepared or onError follows on the main thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // The seek is issued before start, and onSeekComplete broadcasts the position actually
            // reached.
            mp.seekTo(startPosition);
        }
        // The requested position is kept for the broadcast before startPosition is reset, so the
        // next track starts from 0.
        int position = startPosition;
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition(position);
    }

    /** Plays the same track again, the next one in play order, or the first after the last, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        // Reads as: no playlist, or (not ONE_TRACK, last in play order, and not ALL_TRACKS). For
        // example, OFF on the last track stops, while ALL_TRACKS goes on to the first.
        if (list == null || repeatMode != Playlist.RepeatMode.ONE_TRACK
                && list.isLastInOrder() && repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
            return;
        }
        // With ONE_TRACK the index is not moved, so the same track starts again below.
        if (repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            list.next(Playlist.AdvanceReason.MANUAL);
        }
        // The index is checked again in case advancing left no valid track.
        if (list.isValidIndex(list.getCurrentIndex())) {
            startTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition(mp.getCurrentPosition());
    }

    private void pause() {
        // Pausing while preparing or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            resuming = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared so getCurrentItem and hasTrack report no track.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Stops, then tells the screens why. */
    private void fail(String message) {
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so hasTrack and the seek and position calls skip the released player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The playlist carries the player's state, so screens holding it can read it without
            // the service.
            list.playerState = newState;
        }
        // The notification is updated before the broadcast goes out.
        updateForeground();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int millis) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    /**
     * Keeps the service in the foreground while it plays or prepares, with a notification that
     * opens the playlist's screen.
     */
    private void updateForeground() {
        // Paused keeps the notification but leaves the foreground; Stopped also removes the
        // notification.
        if (state == PlaybackState.Stopped || state == PlaybackState.Paused) {
            stopForeground(state == PlaybackState.Stopped);
            return;
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText);
        Playlist list = playlist;
        if (list != null && list.id != null) {
            // The playlist id is used as the class name of the screen to open, so it must name a
            // screen in this package.
            Intent screen = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
            // A new request code per notification keeps each pending intent separate.
            notification.setContentIntent(PendingIntent.getActivity(this, NotificationIds.nextId(), screen, 0));
        }
        // The same notification id each time, so the notification is replaced rather than added.
        startForeground(NOTIFICATION_ID, notification.build());
    }

    /** A manager loaded a playlist: it is played when a request waits for it, or held when none is. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                // For example, a pending request for "Foo" is played when "Foo" arrives; a load of
                // "Bar" is ignored while any playlist is held.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                } else if (service.playlist == null) {
                    service.playlist = loaded;
                }
            }
        });
    }

    /** A manager expanded the given playlist into a new one: a stopped service lets go of the old. */
    static void onPlaylistExpanded(final Playlist template) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Compared by identity, and only while stopped, so a playing track keeps its
                // playlist.
                if (service != null && service.playlist == template && service.state == PlaybackState.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist, which the screens keep changing, and takes its repeat mode; what plays
     * goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The repeat mode is copied once; later setRepeatMode calls change only the service's
            // own copy.
            repeatMode = playlist.repeatMode;
        }
    }

    /** With false, a play request for the paused track starts it again instead of resuming. */
    public void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes over the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a prepared track is playing or paused. */
    public boolean hasTrack() {
        // False while Preparing, so the position and duration calls return -1 until playback
        // starts.
        return player != null && currentItem != null
                && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 when there is no prepared track.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length, or -1 when unknown, as for a live stream. */
    public int getDuration() {
        return hasTrack() && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Ignored without a track; otherwise onSeekComplete broadcasts the new position.
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // With no playlist, SEQUENTIAL is reported.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
