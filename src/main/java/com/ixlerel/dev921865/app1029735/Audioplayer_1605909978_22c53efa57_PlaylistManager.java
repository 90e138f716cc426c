/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * from a local file, expanding the current playlist from string-array resources, and saving it to
 * a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static helpers can read it from any ContextWrapper while the service is not running. Results
 * go out as local broadcasts that carry a filename, a playlist id or a status name. The static
 * currentPlaylist is shared state: load and expand replace it, expand uses it as its template, and
 * save writes it out. Cancel is handled in onStartCommand, on the calling thread, through flags
 * that the worker checks.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1605909978_22c53efa57_PlaylistManager extends IntentService {

    /**
     * The actions this {@link android.app.IntentService} can perform.
     */
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it can reach a task that is still
     * running on the worker thread.
     */
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    /**
     * Builds a new playlist from the current one plus four string-array resources.
     */
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    /**
     * Writes currentPlaylist to the file named in EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

    // parameters passed to actions
    private static final String EXTRA_FILENAME = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * DEFAULT_MAX_AGE applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four resource-id extras defaults to 0 when absent, and expand passes all four to
     * getStringArray, so an expand intent has to carry every one of them.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers learn the outcome
     * without reading preferences.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS";

    // SharedPreference parameters
    private static final String SHARED_PREFERENCES_NAME = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909978_22c53efa57.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and getStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String SHARED_PREFERENCE_KEY_STATUS = "STATUS";

    // default maximum age of playlists. Playlists stored as local files older than this default
    // value are treated as stale. The playlist will not load from the file in this case.
    private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours in milliseconds

    // broadcasts from here
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the new playlist id once currentPlaylist holds the expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent only after status is SAVED, and carries the filename.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    /**
     * Sent after the status field has been set, because the intent copies the status at the moment
     * it is sent.
     */
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
    /**
     * Sent when a load finishes uncancelled but yields no playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static, so it outlives each service instance; it is read and written through
     * getCurrentPlaylist and setCurrentPlaylist, and replaced by successful load and expand
     * actions.
     */
    private static volatile Playlist currentPlaylist;

    // this holds the status at any given moment of time
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // this flag is set to true from within onStartCommand to tell the running task
    // (PlaylistLoader/PlaylistBuilder) to stop work.
    private volatile boolean cancelled;

    // references to working classes
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel a build still in progress.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Puts a max age of 0, so a playlist loaded through this intent is accepted whatever the age
     * of its file.
     */
    static Intent createLoadIntent(final Context context, final String sFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605909978_22c53efa57_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader reports cancel or
     * error. Status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, except that a loader cancel
     * with no exception leaves it unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stays null unless the file is read and judged fresh.
        Playlist playlist = null;
        PlaylistStatus loadError = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began.
                final long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with a timestamp 3600000 ms before currentTime, the age is 3600000,
                    // which is within the 86400000 default, so the file is read as FRESH; at
                    // 90000000 it is STALE. A timestamp later than currentTime gives a negative
                    // age, which counts as stale unless maxAge is zero or less.
                    final long playlistAge = currentTime - this.loader.timestamp;
                    if (maxAge <= 0L || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    loadError = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException e) {
                loadError = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }
            if (loadError != null) {
                setStatus(loadError);
            }
        }
        return playlist;
    }

    /**
     * Reads the last persisted status and returns UNKNOWN when none has been stored yet. valueOf
     * throws IllegalArgumentException if the stored string names no enum constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(SHARED_PREFERENCE_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audioplayer_1605909978_22c53efa57_PlaylistManager() {
        super("Audioplayer_1605909978_22c53efa57_PlaylistManager");
    }

    /**
     * Called from the static initialisers of every action and broadcast string, so changing it
     * changes all of them together.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev921865.app1029735.Audioplayer_1605909978_22c53efa57.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status becomes SAVED and a saved broadcast goes out. A null playlist, a null
     * or empty filename, or an IOException leads to ERROR_SAVING instead, plus an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean didSavePlaylist = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                didSavePlaylist = true;
                // The status is set before the broadcast, so a receiver that calls getStatus
                // already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        if (!didSavePlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field that broadcastError copies, and also the persisted copy that the static
     * helpers read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFERENCE_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is in the
                // preferences by the time setStatus returns and the broadcast that follows is
                // sent.
                editor.commit();
            }
        }
    }

    /**
     * Either id is added only when it is non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted value, not the field, so they report the last status
     * written by any service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled. Otherwise, a loader that is
        // still loading or saving is marked CANCELLED. A running or pending builder is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);

                // parameters for loading
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DEFAULT_MAX_AGE is used only when the extra is missing; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flag, a cancelled loader or a cancelled builder ends the load as
                    // CANCELLED_LOADING, even if a playlist was already read.
                    if (!cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.builder == null || !this.builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // broadcast PLAYLIST_LOADED
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast PLAYLIST_NOT_LOADED
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and the other helpers report the build while it runs.
                setStatus(PlaylistStatus.EXPANDING);

                // when expand is called, try to build playlist through builtin resource files
                final Playlist template = currentPlaylist;

                // With no current playlist there is nothing to copy from, so the result is
                // ERROR_EXPANDING and the error broadcast carries no id.
                if (template != null) {
                    // Captured here so that the error broadcasts below can name the template
                    // playlist.
                    final String playlistId = template.id;
                    // parameters for building
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with an empty filename this is false whatever the boolean extra
                    // says; with a non-empty filename, the extra decides.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // first, make sure we don't have it cancelled. If the loading was cancelled,
                    // don't bother proceeding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else {
                        // ok, continue, start loading.
                        if (template != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the template's id and name, and the lines
                                // below copy its folder, origin, shuffle mode and repeat mode, so
                                // the expanded playlist keeps those settings.
                                this.builder = new Playlist.PlaylistBuilder(template.id,
                                        template.name);
                                if (this.builder != null) {
                                    final String[] fileUrls = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    builder.folder = template.folder;
                                    builder.origin = template.origin;
                                    builder.shuffleMode = template.shuffleMode;
                                    builder.repeatMode = template.repeatMode;
                                    expandedPlaylist = builder
                                            .addTracks(fileUrls, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // And whether we proceed from here might depend on whether the whole process
                    // has been cancelled. This is the check again.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status is set before the broadcast and before the optional save, and
                        // savePlaylist then moves it on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // release the template playlist in the AudioService
                        AudioService.onPlaylistExpanded(template);

                        // broadcast PLAYLIST_EXPANDED
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as currentPlaylist
                            // before receivers are told.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saves the expanded playlist directly, not by way of currentPlaylist.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with a null playlist or filename, it goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // parameters for saving
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever a load, an expand or setCurrentPlaylist last stored.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * CANCEL is processed through the onStartCommand method,
                 * so nothing is done here.
                 */
            }
        }
    }

    /**
     * This method runs before the intent is queued for the worker, so a cancel reaches the loader
     * and builder while they are still working. Nothing in this class clears cancelled once it is
     * set, so it stays true for the rest of this service instance. The cancel intent is still
     * passed to super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Asks the service to stop. When it stops, onDestroy runs its own cancel checks on
                // the loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
