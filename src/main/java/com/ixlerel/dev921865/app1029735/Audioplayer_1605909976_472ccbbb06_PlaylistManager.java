/*
 * Runs playlist loading, expansion from string-array resources and saving as queued jobs on an
 * IntentService worker thread, and reports each outcome as a local broadcast. Every status change
 * is written to SharedPreferences with commit before the matching broadcast, so the static
 * readStatus helpers give the same answer from any component, even while the service is stopped.
 * The static currentPlaylist links the jobs: a successful load or expansion replaces it, and
 * expand and save both work on it, so a load or setCurrentPlaylist must come first. Cancel
 * requests act in onStartCommand on the main thread, which is why the fields touched there are
 * volatile.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605909976_472ccbbb06_PlaylistManager extends IntentService {
	/**
	 * Called from the static initialisers below, so every action and broadcast name shares this
	 * prefix; the extras use a separate prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.";
	}

	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public final static String EXTRA_FILENAME = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS";

	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// the status is kept in SharedPreferences so it can be read from outside the service
	private final static String STATUS_NAME = "STATUS";
	private final static String SHAREDPREFS_ID = "com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * loadPlaylist and savePlaylist each replace it, so a cancel reaches whichever file job ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expansion that gets past the cancel check and kept afterwards, so the
	 * cancel test after a later load also consults it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and cleared nowhere in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance and stays readable through getCurrentPlaylist
	 * while the service is stopped.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Reads the persisted status rather than the field, so callers need only a context, not a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; a stored value goes through Enum.valueOf, which accepts only
	 * exact constant names such as those saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(SHAREDPREFS_ID,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_NAME)) {
			status = Enum.valueOf(PlaylistStatus.class,
					sharedPrefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(SHAREDPREFS_ID,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling readStatus sees it.
				prefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_NAME, status);
	}

	public Audioplayer_1605909976_472ccbbb06_PlaylistManager() {
		// IntentService uses this name for its worker thread, where onHandleIntent runs the queued
		// jobs one at a time.
		super("Audioplayer_1605909976_472ccbbb06_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1605909976_472ccbbb06_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check, because loadPlaylist applies it only when
		// maxAge is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
						* 1000); // one day
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load that
					// returned null is reported as CANCELLED_LOADING through BROADCAST_ERROR
					// rather than as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (pl != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl; // set current before broadcast
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Local snapshot, so a setCurrentPlaylist call from another thread cannot change
				// which playlist this job expands.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = current.id;
					// All four ids must name string-array resources; a missing extra passes the 0
					// default to getStringArray.
					final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !("".equals(filename)) ? intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before addTracks and build so a cancel from
							// onStartCommand or onDestroy can reach it; the new playlist keeps the
							// current id, name, folder, origin, shuffle mode and repeat mode.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								final String[] files = res.getStringArray(resFiles);
								final String[] titles = res.getStringArray(resTitles);
								final String[] descriptions = res.getStringArray(resDescriptions);
								final String[] trackTypes = res.getStringArray(resTrackTypes);
								final Playlist.PlaylistBuilder builder = expander;
								builder.folder = current.folder;
								builder.origin = current.origin;
								builder.shuffleMode = current.shuffleMode;
								builder.repeatMode = current.repeatMode;
								pl = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancelled builder takes precedence over any playlist that build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl; // set current before broadcast
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(pl, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING and
				// BROADCAST_ERROR.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file loads without being cancelled or failing and is fresh enough. A
	 * cancel without an exception leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not add to the age. Example: with
				// maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age > maxAge gives
				// STALE and null; a timestamp after now gives a negative age, which is also STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, so a cancel now targets
			// this save.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must check
	 * whether they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other code install a playlist that ACTION_EXPAND and ACTION_SAVE will then use without
	 * a prior load.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			// The loader is marked cancelled only while it is loading or saving; a finished loader
			// is left as it is.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// An expansion that is still pending or running is cancelled, so the check after build
		// reports CANCELLED_EXPANDING if the job reaches it.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
