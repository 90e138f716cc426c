/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intents whose action names are built from getActionPrefix(). Each step records a PlaylistStatus
 * through setStatus, which keeps it in memory and also commits it to private SharedPreferences, so
 * readStatus and its helpers can check progress without a service instance. Results go out as
 * local broadcasts that carry the status name. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it. A CANCEL intent is acted on
 * in onStartCommand, before it is queued, by flagging the running loader and builder.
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

public class Audioplayer_1605909976_c921b316c3_PlaylistManager extends IntentService {
  /**
   * Last status set by setStatus. It is volatile because onStartCommand and onDestroy run on the
   * main thread while onHandleIntent runs on the worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader of the current load or save, replaced by each loadPlaylist and savePlaylist call; a
   * cancel writes CANCELLED into its state from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder of the most recent expand, kept in a field so a cancel can reach it while addTracks
   * runs.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set when a CANCEL intent arrives; checked before load results are broadcast and before an
   * expand starts building.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives a single service instance; LOAD and EXPAND results replace
   * it, EXPAND and SAVE read it.
   */
  private static volatile Playlist currentPlaylist;

  public static String getActionPrefix() {
    return "com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.";
  }

  public Audioplayer_1605909976_c921b316c3_PlaylistManager() {
    super("Audioplayer_1605909976_c921b316c3_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained in onCreate because it needs the service as a Context; every broadcast method
    // depends on it being set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left alone, so destroying the service doesn't mark that loader
    // CANCELLED; a running load is marked.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents are handled one by one on the worker thread, so a LOAD, EXPAND or SAVE starts only
    // after the previous one returns.
    if (intent != null) {
      final String action = intent.getAction();
      if ((Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME");
        // The default maximum age is 3,600,000 × 24 = 86,400,000 ms, one day; a value of 0 or less
        // turns off the age check in loadPlaylist.
        long expiresInMillis = intent.getLongExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000 * 24);
        // An absent or empty filename fails at once with ERROR_LOADING, before any loader is
        // created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, expiresInMillis);
          // A cancel flag from onStartCommand, a cancelled loader or a cancelled builder takes
          // precedence over any playlist that was read, so a late result is not broadcast.
          if (cancelled || loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              // A null result carries the status loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why nothing loaded.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
      } else if ((Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Expansion works on the shared currentPlaylist, so a LOAD or setCurrentPlaylist must have
        // supplied it first; without it the request ends with ERROR_EXPANDING and no IDs.
        Playlist originalPlaylist = Audioplayer_1605909976_c921b316c3_PlaylistManager.currentPlaylist;
        if (originalPlaylist != null) {
          String playlistId = originalPlaylist.id;
          // Each of the four IDs must name a string-array resource; 0, the value used when the
          // extra is absent, names none.
          int mediaFilesResourceId = intent.getIntExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID", 0);
          int mediaTitlesResourceId = intent.getIntExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID", 0);
          int mediaDescriptionsResourceId = intent.getIntExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int mediaTrackTypesResourceId = intent.getIntExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME");
          // Saving is requested only when the extra is true and the filename isn't empty; a null
          // filename still passes here, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A cancel that arrived earlier skips building, so expandedPlaylist stays null; the
          // later branch then sees CANCELLED_EXPANDING and sends no second error.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          } else {
            if (originalPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The builder goes into the field before addTracks runs, so onStartCommand or
                // onDestroy can cancel it mid-build.
                expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                if (expander != null) {
                  String[] mediaFiles = resources.getStringArray(mediaFilesResourceId);
                  String[] mediaTitles = resources.getStringArray(mediaTitlesResourceId);
                  String[] mediaDescriptions = resources.getStringArray(mediaDescriptionsResourceId);
                  String[] mediaTrackTypes = resources.getStringArray(mediaTrackTypesResourceId);
                  Playlist.PlaylistBuilder builder = expander;
                  // The new playlist keeps the original's id, name, folder, origin, shuffle mode
                  // and repeat mode; only the tracks come from the resource arrays.
                  builder.folder = originalPlaylist.folder;
                  builder.origin = originalPlaylist.origin;
                  builder.shuffleMode = originalPlaylist.shuffleMode;
                  builder.repeatMode = originalPlaylist.repeatMode;
                  expandedPlaylist = builder.addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
                }
              }
            }
          }
          // The builder may have been cancelled while addTracks ran even if a playlist came back;
          // that case is reported as a cancel, not as success.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              // Order matters: the status becomes EXPANDED, AudioService is told with the original
              // playlist, the broadcast then replaces currentPlaylist with the expanded one, and
              // the save writes the expanded playlist.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(originalPlaylist);
              if (expandedPlaylist != null) {
                broadcastPlaylistExpanded(expandedPlaylist);
              }
              if (saveAfterExpanding) {
                // The save runs on the same worker thread, so the status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }
            } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds at this moment; a null playlist or filename gives
        // ERROR_SAVING.
        savePlaylist(Audioplayer_1605909976_c921b316c3_PlaylistManager.currentPlaylist, filename);
      } else if ((Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns the playlist only when the file loaded, wasn't cancelled or failed, and isn't older
   * than expiresInMillis; otherwise it returns null with the status recording why, except that a
   * cancel leaves LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long expiresInMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }

    try {
      // The start time is taken before loading, so the time spent in load does not count toward
      // the age.
      long start = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled loader returns null without changing the status; a failed one is an error.
      if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (loader.isCancelled() || loader.hasFailed()) {
        return playlist;
      }
      // For example, start 10,000 and timestamp 4,000 give an age of 6,000, which is STALE under a
      // limit of 5,000; a timestamp later than start gives a negative age, which is also STALE.
      long age = start - loader.timestamp;
      if (expiresInMillis > 0 && (age < 0 || age > expiresInMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      // read is reached only for a fresh file, and AudioService hears of the playlist only on this
      // path.
      playlist = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException ignore) {
      // A missing file is an expected outcome and gets NOT_FOUND without a stack trace.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Checks the inputs first, then saves through a new loader that wraps the playlist. The loader
   * is stored in the field, but onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        // SAVED is committed before the broadcast, so the stored status is already final when
        // receivers run.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1605909976_c921b316c3_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return Audioplayer_1605909976_c921b316c3_PlaylistManager.currentPlaylist;
  }

  /**
   * Updates the field and the stored copy together. broadcastError and broadcastPlaylistNotLoaded
   * send status.name(), so each caller sets the status before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus("STATUS", status);
  }

  /**
   * Builds a LOAD intent for this service with the max age set to 0, which turns off the staleness
   * check so an old file still loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent ret = new Intent(Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1605909976_c921b316c3_PlaylistManager.class);
    ret.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", filename);
    ret.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return ret;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      // The loaded playlist becomes currentPlaylist before the broadcast goes out, so receivers
      // that call getCurrentPlaylist see it.
      Audioplayer_1605909976_c921b316c3_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      Audioplayer_1605909976_c921b316c3_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Either identifier may be null and is then left out; the status name is always included.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so a readStatus right after setStatus sees the new value.
        editor.commit();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as an intent is delivered, before it is queued for
    // onHandleIntent, so a CANCEL can reach work already running on the worker.
    if (intent != null) {
      String action = intent.getAction();
      if ((Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        // Besides the flag, the running loader and builder are marked directly so they can stop
        // early; stopSelf then stops the service, which leads to onDestroy.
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
    // Every intent, CANCEL included, still goes to the superclass and is queued; onHandleIntent
    // does nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returns UNKNOWN when nothing has been stored yet; otherwise it converts the stored name back
    // with valueOf.
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }

  static boolean isExpanding(ContextWrapper context) {
    return Audioplayer_1605909976_c921b316c3_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the stored status rather than the field; for example, a stored STALE makes
   * all three return false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audioplayer_1605909976_c921b316c3_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audioplayer_1605909976_c921b316c3_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

}
