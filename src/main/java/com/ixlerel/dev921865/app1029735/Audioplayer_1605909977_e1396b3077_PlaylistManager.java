/*
 * Loads, expands and saves playlists in the background, handling one intent at a time on the
 * worker thread of an IntentService and reporting each outcome through local broadcasts.
 * onHandleIntent dispatches on the action. A load goes through loadPlaylist, which checks the
 * file's age before reading it. An expand builds a new playlist from the current one plus tracks
 * from four string-array resources, and can then save it through savePlaylist. Every state change
 * goes through setStatus, which keeps it in a field and in shared preferences, so static helpers
 * such as getStatus can read it from other components. The loaded or expanded playlist sits in a
 * static field shared by all callers, and cancels arrive through onStartCommand on the main thread
 * while the worker may be busy, which is why the shared fields are volatile.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605909977_e1396b3077_PlaylistManager extends IntentService {

    /**
     * Actions for this service. LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is
     * acted on in onStartCommand, so it takes effect while earlier intents are still running or
     * queued.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.broadcast.ERROR";

    /**
     * Keys used by incoming intents and outgoing broadcasts; EXTRA_FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file that stores the last status under the key "STATUS", read back by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the task in progress so that onStartCommand and onDestroy can cancel it from the main
     * thread; each load and each save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and cleared nowhere in this class, so every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    // The currently loaded playlist
    private static volatile Playlist currentPlaylist;

    // Creates an intent for loading the playlist from a file.
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 makes loadPlaylist skip its staleness check, so the file is read whatever
        // its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605909977_e1396b3077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Names the worker thread that IntentService creates.
     */
    public Audioplayer_1605909977_e1396b3077_PlaylistManager() {
        super("Audioplayer_1605909977_e1396b3077_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state field, while the expander is
                    // cancelled through a method.
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int before
                // widening to long. It applies only when the extra is missing, because
                // createLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1 * 24 * 60 * 60 * 1000); // Default 1 day
                // A null or empty name skips loading and reports ERROR_LOADING through the error
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // After loading, cancellation is checked in three places: the service flag,
                    // the loader's state and the expander's state.
                    if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Send 'playlist loaded' local broadcast
                                Intent bi = new Intent();
                                bi.setAction(BROADCAST_PLAYLIST_LOADED);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success and before
                                // sendBroadcast, so a receiver that calls getCurrentPlaylist sees
                                // the new playlist.
                                currentPlaylist = loadedPlaylist;
                                bi.putExtra(EXTRA_FILENAME, fileName);
                                bi.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(bi);
                            }
                            return;
                        } else {
                            // Send 'playlist not loaded' local broadcast
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bi.putExtra(EXTRA_STATUS, status.name());
                            bi.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(bi);
                            return;
                        }
                    } else {
                        // A cancel reports CANCELLED_LOADING even when loadPlaylist returned a
                        // playlist, and currentPlaylist then keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a concurrent setCurrentPlaylist cannot change the
                // seed partway through the expand.
                final Playlist seedPlaylist = currentPlaylist;
                String currentPlaylistId = null;
                if (seedPlaylist != null) {
                    currentPlaylistId = seedPlaylist.id;
                } else {
                    // With no playlist loaded there is nothing to expand, and the error broadcast
                    // carries no id because currentPlaylistId is still null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                    return;
                }
                // Resource IDs with files, titles, descriptions and track types
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not empty. A null name passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveExpanded = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Resources res;
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                } else if (seedPlaylist != null && (res = getResources()) != null) {
                    // Stored in the field before addTracks runs so that onStartCommand can cancel
                    // the build while it is in progress.
                    expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.name);
                    // Expand the currently loaded playlist
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesId);
                        // Fill up the builder with the currently loaded playlist meta information.
                        expander.folder = seedPlaylist.folder;
                        expander.origin = seedPlaylist.origin;
                        expander.shuffleMode = seedPlaylist.shuffleMode;
                        expander.repeatMode = seedPlaylist.repeatMode;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Builder cancellation is checked before the result, so a cancel during the build
                // takes precedence over any playlist returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the seed playlist, and it does so before
                    // currentPlaylist is replaced with the expanded one.
                    AudioService.onPlaylistExpanded(seedPlaylist);
                    // Send 'playlist expanded' local broadcast
                    if (expandedPlaylist != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    // Saving follows the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                    // and then PLAYLIST_SAVED or ERROR, and status ends as SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This local shadows the static field. With no playlist or no file name,
                // savePlaylist reports ERROR_SAVING.
                final Playlist currentPlaylist = Audioplayer_1605909977_e1396b3077_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from the given file, unless it is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        // Returns null unless the load succeeds and the file is fresh. The status on exit gives
        // the reason: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancel leaves the status at LOADING for the caller; a failure is an error.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or aborted
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                    // ageMillis is 90,000,000 and the file is STALE. A future timestamp gives a
                    // negative age, which is also STALE. A maxAgeMillis of 0 or less disables the
                    // check.
                    final long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the file's content
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called on the worker thread before the caller checks for cancellation
                        // and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come first for
                // NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the given playlist to disk
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null or empty name, or an IOException all end at ERROR_SAVING with an
        // error broadcast. Success returns early after the saved broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onStartCommand and onDestroy reach the saving loader;
            // onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Send 'playlist saved' local broadcast
                    sendSavedBroadcast(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Send 'playlist error' local broadcast
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Stores the status of this playlist manager into the saved preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts sent right afterward carry this status in
        // EXTRA_STATUS.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Stores the given status into the saved preferences
     */
    private void saveStatusPref(String prefKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes the file before returning, so other components calling getStatus
                // see the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Send local broadcast for 'playlist saved'
     */
    private void sendSavedBroadcast(String fileName) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Send local broadcast for 'error occurred'
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        // Send 'playlist error' local broadcast
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, such as CANCELLED_LOADING or
        // ERROR_SAVING. File name and id are added only when non-null.
        bi.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            bi.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Returns the current saved status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned when nothing has been stored. Stored values come from name() in
        // saveStatusPref, so valueOf maps them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status rather than a service field, so it works from any component and
     * still returns the last status after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast string above starts with this prefix; the extra keys use a
     * shorter one.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev921865.app1029735.Audioplayer_1605909977_e1396b3077.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every instance and by callers on other threads.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components replace the playlist that the next EXPAND or SAVE intent works on.
        Audioplayer_1605909977_e1396b3077_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
