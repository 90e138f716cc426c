/*
 * An IntentService that loads a playlist from a file, expands the current in-memory playlist with
 * tracks taken from resource string arrays, and saves it, handling one intent at a time on its
 * worker thread. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Outcomes go out as local broadcasts carrying the filename, playlist id and status name, while
 * the playlist itself stays in a static field. A cancel intent is caught in onStartCommand, on the
 * main thread, and flags the running loader and builder.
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

public class Audioplayer_1605969215_4dee8a2108_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev921865.app1029735.Audioplayer_1605969215_4dee8a2108.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds; 0 or less turns the age check in loadPlaylist off, and a
     * load intent without this extra gets one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string-array resources read by the expand action; a missing extra
     * reads as 0.
     */
    public static final String EXTRA_FILES_ARRAY_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_ARRAY_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when the filename extra is not the empty string; a null filename passes that
     * test and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_ID = "com.ixlerel.dev921865.app1029735.Audioplayer_1605969215_4dee8a2108.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so it outlives this service instance; replaced after a successful load or expand and
     * readable through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * In-process copy of the last status set; the persisted copy written by saveStatus is what
     * readStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Last loader created by loadPlaylist or savePlaylist, kept so onStartCommand and onDestroy,
     * on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1605969215_4dee8a2108_PlaylistManager() {
        super("Audioplayer_1605969215_4dee8a2108_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605969215_4dee8a2108_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the load accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running file operation unless the playlist is being saved
        if (status != PlaylistStatus.SAVING &&
                (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))) {
            playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * These helpers read the persisted status, so any Context can call them without a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated before the preference, so broadcastError called right after sees
        // the new status.
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a reader of the preferences sees the status as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the read playlist, or null when the file is missing, fails, is too old or the load
     * is cancelled; a cancelled load sets no error status and leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before the load, so the age is measured from when the request started
                // rather than after the file was read.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // Example: maxAge 86400000 and a file stamped two days ago gives age
                    // 172800000, which is over the limit, so the result is STALE and null; a
                    // timestamp in the future gives a negative age and is also stale unless maxAge
                    // is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // file is older than allowed
                        errorStatus = PlaylistStatus.STALE;
                    }
                } else if (playlistStore.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfE) {
                // Must precede the IOException catch because FileNotFoundException is its
                // subclass; a missing file becomes NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioE) {
                ioE.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage; otherwise status moves SAVING, then SAVED with a saved broadcast, or ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so a cancel intent can reach it, though onDestroy leaves it
            // alone while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, so the load, expand and save branches never overlap
     * within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Success needs all three cancellation signals clear; the expander check also
                    // catches a builder cancelled during an earlier expand in this instance.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                // only the id travels in the intent; the playlist stays in the static field
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached for a stale, missing or failed file; the status extra is
                            // whatever loadPlaylist last set, such as STALE or NOT_FOUND.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else  {
                    // filename is not set, probably bad intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the static current playlist; when there is none, the outer else reports
                // ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String id = null;
                if (playlist != null) {
                    id = playlist.id;

                    Playlist expandedPlaylist = null;
                    // IMPT: expand dynamic playlist by adding files, titles, etc from res array
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // With cancelled set, no builder is made and expandedPlaylist stays null, so
                    // the check below status != CANCELLED_EXPANDING stops a second error
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the current id and name, so the expanded playlist
                            // keeps the same id as the one it replaces.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayResId);
                                final String[] titles = res.getStringArray(titlesArrayResId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayResId);

                                // IMPT: copy common properties to new playlist
                                expander.folder = playlist.folder;
                                expander.origin = playlist.origin;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander may be one left from an earlier intent, or cancelled from the
                    // main thread while build ran; either way the result is reported as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the original playlist, not expandedPlaylist, and is called
                            // before currentPlaylist is swapped.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the static one before the
                                // broadcast goes out, and it keeps the original id.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving here sends a second broadcast, saved or error, after the
                            // expanded one and leaves status at SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                            	savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the operation
     * already running in onHandleIntent instead of waiting behind it; the cancel intent is still
     * passed to super and later hits the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // stop any running file operation and expansion
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no id stops the service without waiting for queued start ids,
                // which leads on to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field, so every caller sets the status first; filename and
     * id are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
