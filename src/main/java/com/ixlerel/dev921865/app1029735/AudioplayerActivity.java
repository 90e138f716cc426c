/*
 * Shows a fixed playlist built from resource arrays and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cache state for the same
 * tracks. onCreate builds the playlist, list adapter and controls. onStart binds both services and
 * registers local broadcast receivers. playerConnection then reconciles this playlist with the
 * service's copy and starts any pending autoplay. While the service plays this playlist,
 * AudioServiceReceiver, seekUpdater and refreshSeekAndControls keep the title, times, seek bar and
 * play/pause buttons current. Context-menu actions carry the track position as the item id and
 * lead to ringtone setting through a write-settings then storage permission chain, to sharing, to
 * cache actions, or to a track-info dialog filled by background metadata tasks. onStop undoes the
 * binds and registrations and cancels the cache status task.
 */
package com.ixlerel.dev921865.app1029735;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class AudioplayerActivity extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
  /**
   * Both keys live in the getPrefs file. They hold enum names that loadShuffleMode and
   * loadRepeatMode parse back with valueOf.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  /**
   * Managed-dialog ids. showDialog and removeDialog use them, and onCreateDialog and
   * onPrepareDialog dispatch on them.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * These three keys belong to the activity's own preferences written in saveScrollPosition.
   * restoreScrollPosition reads back only the list index.
   */
  private static final String STATE_PLAYLIST_CURRENT = "currentTrack";
  private static final String STATE_PLAYLIST_LIST_INDEX = "listIndex";
  private static final String STATE_PLAYER_STATE = "playerState";
  /**
   * The keys from here to STATUS_TEXT are Bundle keys. onSaveInstanceState writes them and
   * onCreate reads them, so the info dialog's content, its scroll offset and the title text
   * survive recreation.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitleTag";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * These three codes double as action types in setSoundIfPermitted and as permission request
   * codes. The dialog ids 2 and 3 reuse the same values, but in the separate managed-dialog id
   * space.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
  /**
   * Int extra on the launching intent that names a track position to autoplay; onCreate copies it
   * into autoPlayTrack.
   */
  private static final String AUTO_PLAY_TRACK_ID = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION_ID = "fromNotification";
  /**
   * Made the active file on the cache service each time cacheConnection connects.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  private static boolean firstRun = true;
  /**
   * Shared by every instance of the activity; isParentReachable delegates to it.
   */
  private static AndromoActivity.NavHelper parentChecker = new AndromoActivity.NavHelper();
  /**
   * Set only from onToolbarSwatchReady, when a swatch background exists, and painted behind the
   * music controls.
   */
  private int toolbarSwatchColor;
  /**
   * The last text given to setTrackTitle. It is saved in onSaveInstanceState and compared against
   * no_track to decide whether the title may be overwritten.
   */
  private String statusText;
  /**
   * Null until playerConnection connects, and set back to null in onDestroy. Nearly every use is
   * guarded by a null check for that reason.
   */
  private AudioService playerService;
  private AudioServiceReceiver playbackReceiver;
  /**
   * True between cacheConnection's connect and disconnect callbacks.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * Created and registered in onStart only when null; unregistered and nulled in onStop.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task is created on every cache connect and cancelled and dropped in onStop.
   */
  private CacheStatusTask cacheTask;
  /**
   * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and refilled in onPrepareDialog. It
   * stays null until that dialog has been created at least once.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's scroll view. showTrackInfo resets it to 0,
   * onSaveInstanceState captures it and onPrepareDialog reapplies it.
   */
  int trackInfoScrollY;
  /**
   * The info dialog's content. prepareTrackInfo sets it or onCreate restores it, and
   * onPrepareDialog reads it. infoTitle fills the row headed by track_info_title_tag.
   */
  String infoName;
  String infoAlbum;
  String infoArtist;
  String infoTitle;
  String infoShoutcast;
  String infoDescription;
  /**
   * The item whose info is being fetched. The context menu sets it before showing the progress
   * dialog, and onPrepareDialog reads it to start the fetch.
   */
  AudioItem gettingTrackItem;
  /**
   * The running metadata fetch, held so the progress dialog's cancel and onDestroy can stop it.
   * showTrackInfo clears it once results arrive.
   */
  MetadataTask metadataTask;
  /**
   * Compared with a track uri in isNewBadHtml and carried through saved state. It is volatile
   * because metadata callbacks may come from other threads.
   */
  volatile String lastStatusMessage;
  /**
   * Generic autoplay request that starts track 0 once both playlist and service exist. onCreate
   * always clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * True from showTrackInfo until the info dialog's OK button or cancel. It gates both refilling
   * the dialog and saving its scroll offset.
   */
  boolean infoDialogShown;
  /**
   * Built once in onCreate. playerConnection may swap it for the service's instance when both
   * describe the same playlist, so later changes act on the shared object.
   */
  private Playlist playlist;
  private AudioCacheController audioCacheController;
  /**
   * View references found lazily by the small setter helpers. onStop drops seekbar and
   * trackTitleView so they are looked up again after a restart.
   */
  private SeekBar seekbar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves it. It names the app in the fallback share text.
   */
  int appLabelRes = -1;
  /**
   * -1 means no pending permission action; pendingTrackIndex uses -1 the same way.
   */
  private int pendingPermissionAction = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * Created lazily by showToast and reused for every later message.
   */
  private Toast toast = null;
  /**
   * Defaults until applyThemeColors replaces them. The accent tints the transport controls and
   * times; the icon color tints the mode indicators.
   */
  private int accentColor = 0xdfffffff;
  private int iconColor = 0xdfffffff;
  /**
   * serviceBound follows the connection callbacks. bindRequested is set before each bindService
   * call and cleared in onStop, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates both adding its context-menu entry and handling it. Nothing in this class
   * changes them, so every option is offered.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
   */
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * Built when the activity is constructed on the main thread, so posted runnables run there.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;
  /**
   * -1 means no autoplay track from the launching intent.
   */
  private int autoPlayTrack = -1;

  /**
   * Bound from onStart and from playTrackAt, and unbound in onStop when serviceBound or
   * bindRequested is set.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The binder carries a reference to the service. playerService can still end up null here,
      // and the checks below allow for that.
      playerService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
      serviceBound = true;
      // Controls are refreshed before any playlist hand-off, so they first show the service's
      // state as it was on connect.
      refreshSeekAndControls();
      if (playerService != null && isPlayingCurrentPlaylist()
              && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        // The elapsed time starts blinking at once on connect when this playlist is paused,
        // matching what a Paused broadcast would do.
        startTitleBlink();
      }
      // There are three outcomes. A non-empty copy of this playlist in the service is adopted. An
      // empty or missing one is replaced by ours. Another non-empty playlist is left alone, though
      // an autoplay below still replaces it through playTrackAt.
      if (playlist != null && playerService != null) {
        Playlist playlistFromService = playerService.getPlaylist();
        if (playlistFromService != null && playlistFromService.size() != 0) {
          if (playlist.isSameAs(playlistFromService)) {
            // Use service playlist.
            playlist = playlistFromService;
            // startPosition 0 and setResuming(false) make the next play start at the beginning of
            // the track instead of resuming.
            playerService.startPosition = 0;
            playerService.setResuming(false);
            // recycler is assumed to be set by onCreate.
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistFromService);
            }
          }
        } else {
          playerService.setPlaylist(playlist);
          playerService.startPosition = 0;
          playerService.setResuming(false);
        }
        // A track index from the launching intent wins over the generic pending autoplay, which
        // starts at track 0. Each is consumed once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Icons follow the stored preferences. The playlist or service values are used only when no
      // preferences exist.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag changes here. playerService keeps its last reference until onDestroy or the
      // next connection.
      serviceBound = false;
    }
  };

  /**
   * Bound on every onStart and unbound on every onStop, so this callback can run again after each
   * restart.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
      cacheBound = true;

      // Set active live cache file
      cacheService.switchTo(CACHE_FILENAME);
      // Called right after switchTo, on each connect, with the name given as it stands.
      cacheService.preload("AudioplayerActivity_cache.dat");

      // activity is assigned before execute because doInBackground reads the activity's fields
      // straight from it.
      cacheTask = new CacheStatusTask();
      cacheTask.activity = AudioplayerActivity.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      audioCacheController = null;
    }
  };

  /**
   * Each tick flips blinkVisible, so the elapsed time alternates between shown and hidden.
   * blinkVisible starts false, so the first tick hides it.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
   * stopping ends the loop without an explicit cancel.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      if (playerService != null) {
        // seekbar is null after onStop until refreshSeekAndControls looks it up again, so a
        // pending tick then does nothing and does not reschedule.
        if (seekbar != null) {
          int currentPosition = playerService.getCurrentPosition();
          // -1 means the service has no position; the text falls back to 0:00 while the raw value
          // still goes to the bar.
          if (currentPosition != -1) {
            seekbar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormat.format(currentPosition));
          } else {
            seekbar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (playerService.isPlaying()) {
            seekbar.postDelayed(seekUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Joins the non-empty parts as "Title (album, artist, year)". For example, title "Song", artist
   * "Bob" and year "1999" give "Song (Bob, 1999)", and a title alone gives "Song". Shoutcast
   * tracks get their uri appended after a space. A track without a title falls back to its uri.
   * The result is always wrapped in listening_to, even when empty.
   */
  private String buildNowPlayingText(AudioItem track) {
    String trackTitle = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = false, hasArtist = false, hasYear = false;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        String trackText = title;
        // Trace: title "Song", no album, artist "Bob", year "1999" takes the hasArtist branch,
        // giving "Song (Bob, 1999)". With only a year it gives "Song (1999)".
        if (hasAlbum || hasArtist || hasYear) {
          trackText = trackText + " (";
          if (hasAlbum) {
            trackText = trackText + album;
            if (hasArtist) {
              trackText = trackText + ", " + artist;
            }
            if (hasYear) {
              trackText = trackText + ", " + year;
            }
          } else if (hasArtist) {
            trackText = trackText + artist;
            if (hasYear) {
              trackText = trackText + ", " + year;
            }
          } else if (hasYear) {
            trackText = trackText + year;
          }
          trackText = trackText + ")";
        }
        // A space separates the uri from the text, so a title of "Live" becomes "Live" plus a
        // space plus the uri.
        if (track.hasShareableUri()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += track.uri;
        }
        trackTitle = trackText;
      } else if (track.uri != null && track.uri.length() > 0) {
        trackTitle = track.uri;
      }
    }
    // The text goes into the listening_to format string as its single argument.
    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * type is both the action (ringtone, notification or alarm) and the permission request code, so
   * onRequestPermissionsResult can tell which sound to set. The track position is parked in
   * pendingTrackIndex until the result arrives.
   */
  private void setSoundIfPermitted(int type, int trackNumber) {
    pendingPermissionAction = type;
    pendingTrackIndex = trackNumber;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // After an earlier refusal the reason is shown first. Only the positive button asks again;
      // any other outcome drops the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending action, so onRequestPermissionsResult can tell
                // which sound type to set.
                ActivityCompat.requestPermissions(AudioplayerActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionAction);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The pending fields stay set here because onRequestPermissionsResult reads the track from
      // them and clears them afterwards.
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              type);
      return;
    }
    // Permission access granted before
    switch (type) {
      case PERMISSION_REQUEST_RINGTONE:
        setSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        setSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_ALARM_SOUND:
        setSound(trackNumber, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared after the direct run so a later permission result cannot reuse this track.
    pendingPermissionAction = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Dialog changes are posted to the UI handler so they run on the main thread whichever thread
   * calls this. The task and item references are cleared first, so cancelling the progress dialog
   * no longer finds a running task.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    metadataTask = null;
    gettingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards the progress dialog instead of hiding it, so the next request
          // gets a new dialog and a fresh onPrepareDialog, which starts a new fetch.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          prepareTrackInfo(item, info);
          // A newly shown info dialog always opens at the top; only one restored from saved state
          // keeps its offset.
          trackInfoScrollY = 0;
          infoDialogShown = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no data.
   * Artist, album and title tag are always cleared here, which hides their rows in onPrepareDialog.
   */
  private void prepareTrackInfo(AudioItem item, ShoutcastInfo info) {
    String status;
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // With a stream song title, the dialog title becomes the track title, a blank line, then the
      // song title.
      infoName = info.getSongTitle().length() > 0
              ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // Five lines: online or offline from info.status (nonzero is online), current and unique
      // listeners, peak listeners, max listeners, then bitrate.
      status = new StringBuilder()
              .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners,
                      info.currentListeners, info.uniqueListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, info.maxListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, info.bitrate))
              .toString();
    } else {
      infoName = item.title;
      status = "";
    }
    infoShoutcast = status;
    infoArtist = "";
    infoAlbum = "";
    infoTitle = "";
    infoDescription = item.description;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
    // SHUFFLE only retints and keeps whatever drawable is shown. The other modes also reset the
    // drawable to the plain shuffle icon.
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      switch (newShuffleMode) {
        case SHUFFLE:
          indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The activity's playlist is shuffled first. The service copy is shuffled only when its order
   * differs, so a copy already in the same order is not reshuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
    if (playlist != null) {
      // The mode is stored before shuffling, so the playlist already reports SHUFFLE while it
      // reorders.
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
              && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(newShuffleMode);

    // commit writes synchronously. The stored name is read back by getShuffleModeValue on the next
    // toggle, menu preparation or create.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name and parsed back with valueOf, so renaming a constant makes an old
        // stored value throw.
        editor.putString(PLAYLIST_MODE_KEY, newShuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
    // ONE_TRACK uses the repeat-one drawable. OFF shows the plain repeat icon in the icon color,
    // and ALL_TRACKS shows it in the accent color.
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      switch (newRepeatMode) {
        case OFF:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Repeat mode is set on the service and on the playlist separately, since they may hold
   * different playlist objects.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
    if (playerService != null) {
      // The service keeps its own repeat state, so it is updated even when its playlist differs
      // from this one.
      playerService.setRepeatMode(newRepeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }

    updateRepeatIcon(newRepeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name, like the shuffle mode, so loadRepeatMode can parse it with valueOf.
        editor.putString(REPEAT_MODE_KEY, newRepeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. Dismissing by
   * back or touching outside goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while the service plays this
   * activity's playlist.
   */
  private void updatePlayPauseVisibility(boolean isPlaying) {
    boolean showPauseButton = false;
    // Playback of another playlist still shows the play button here.
    if (isPlaying && isPlayingCurrentPlaylist()) {
      showPauseButton = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null or empty path, or when no cache service is bound.
   */
  private boolean isCachedFilePresent(String path) {
    // The cache service maps the stored path to a real file path before the existence check.
    return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * A null uri never counts as new; any other uri does unless it equals lastStatusMessage.
   */
  private boolean isNewBadHtml(String uri) {
    return (uri != null && !uri.equals(lastStatusMessage));
  }

  /**
   * Request code 50 is matched in onActivityResult, which resumes the pending sound action once
   * settings can be written.
   */
  private void requestSettingsPermission(int type, int trackNumber) {
    // As in setSoundIfPermitted, the action and track are parked so onActivityResult can resume
    // them after the settings screen returns.
    pendingPermissionAction = type;
    pendingTrackIndex = trackNumber;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens the write-settings page for this app.
            intent.setData(Uri.parse("package:com.ixlerel.dev921865.app1029735"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private void showToast(String text) {
    // Null or empty text is ignored, so callers can pass an absent message without showing an
    // empty toast.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * color -1 means the accent comes from the toolbar theme. If the theme gives none, accentColor
   * keeps its previous value, initially 0xdfffffff. The icon color starts as the accent and is
   * replaced by the theme's icon color when a toolbar theme exists.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int colorTheme = ThemeUtils.themeStyle(this, R.attr.toolbar_theme);
      if (colorTheme != 0) {
        color = ThemeUtils.contrastOf(ThemeUtils.getThemeWrapper(this, colorTheme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }

    // Trace: with no toolbar theme, iconColor equals accentColor. With one, ThemeUtils.tint
    // derives it from the theme wrapper and the accent.
    iconColor = accentColor;

    int colorTheme = ThemeUtils.themeStyle(this, R.attr.toolbar_theme);
    if (colorTheme != 0) {
      iconColor = ThemeUtils.tint(ThemeUtils.getThemeWrapper(this, colorTheme), accentColor);
    }
    // Transport buttons, title and time labels take the accent. Only the shuffle and repeat
    // indicators take iconColor.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }

  /**
   * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
   * and telephony for ringtones only. Each failure shows its own toast, and the actual write is
   * left to SetRingtoneService.
   */
  private void setSound(int trackNumber, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(trackNumber)) {
          track = playlist.getItem(trackNumber);
        }
        if (track != null) {
          // Do not offer custom sound options to live streams
          if (track.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist folder and the RingtoneManager type.
          // Results come back as the broadcasts SetRingtoneReceiver listens for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
            Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text) {
    // Found on first use and cached. A null result leaves the text unset without failing.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The playlist index is set before the service gets the list, so the service sees the clicked
   * track as current. The track comes from the adapter, so a position it does not know plays
   * nothing.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      // The index is set even when the adapter has no track at that position and nothing is
      // played.
      playlist.setCurrentIndex(position);
    }

    TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      track = (AudioItem) adapter.getItem(position);
    }
    if (track != null && playerService != null) {
      playerService.setPlaylist(playlist);
      playerService.startPosition = 0;
      playerService.setResuming(false);

      // The play intent targets the service's own class with its play action. The same intent is
      // reused for bindService below.
      Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
      intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached view makes refreshSeekAndControls rewrite the title from the service.
      trackTitleView = null;

      // When not yet bound, binding with the same intent lets onServiceConnected refresh the
      // controls. bindRequested stops onStart from binding a second time.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshSeekAndControls();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getAnalyticsEvent() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types are accepted; anything else throws, so callers must pass
   * one of them.
   */
  private String getRingtoneTypeLabel(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * statusText keeps the last title for saved state and for the no_track comparisons, even when
   * the view is missing.
   */
  private void setTrackTitle(String text) {
    // Stored even when trackTitleView cannot be found, so state and comparisons stay in step with
    // what was requested.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * On first call it creates the adapter with this activity as context and as both click and
   * context-menu listener. Later calls only hand over the playlist.
   */
  private void refreshAdapter() {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new TrackListAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audioplayeractivity));
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scroll is restored after the adapter has data, so the stored row index refers to the current
    // list.
    restoreScrollPosition();

    // Autoplay never interrupts: it only starts when the service is stopped, or paused on another
    // playlist. The intent's track index is consumed even when nothing was started.
    if (playlist != null && playerService != null) {
      // Trace: autoPlayTrack 2 with the service paused on another playlist calls playTrackAt(2).
      // With the service playing, nothing starts, yet autoPlayTrack still becomes -1.
      if (autoPlayTrack >= 0) {
        boolean playingCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
        if (playerService.isStopped() || (playerService.isPaused() && !playingCurrentPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // autoPlayPending stays set until a service is available, so the connection callback can
        // still act on it.
        if (!autoPlayPending) {
          return;
        }
        boolean playingCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
        if (playerService.isStopped() || (playerService.isPaused() && !playingCurrentPlaylist)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file shared by every component that uses this name, unlike
    // getPreferences, which is private to the activity.
    return getSharedPreferences("com.ixlerel.dev921865.app1029735.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadRepeatMode returns null only when preferences are unavailable; otherwise a missing key
   * yields OFF. The playlist and service fallbacks therefore apply only in that case.
   */
  private Playlist.RepeatMode getRepeatModeValue() {
    // Trace: with preferences and no stored key, loadRepeatMode gives OFF and the fallbacks are
    // skipped, even if the playlist is set to ALL_TRACKS.
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (playerService != null) {
        mode = playerService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same rule as the repeat mode: a missing key gives SEQUENTIAL, and the fallbacks apply only
   * without preferences.
   */
  private Playlist.ShuffleMode getShuffleModeValue() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (playerService != null) {
        mode = playerService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * A stored name that no longer matches a constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    // The default is the OFF name, so a missing key parses to OFF.
    SharedPreferences prefs = getPrefs();
    return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
            : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
  }

  /**
   * Uses the activity's own preferences file, separate from the shared mode preferences in
   * getPrefs.
   */
  private void restoreScrollPosition() {
    // Defaults to row 0 when no index was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(STATE_PLAYLIST_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Called from onPause. It writes nothing when the layout manager is missing.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible; 0 is stored instead so restoring scrolls to the top.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(STATE_PLAYLIST_LIST_INDEX, firstVisible);
          if (playlist != null) {
            // The player state is stored by enum name together with the current index.
            editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(STATE_PLAYLIST_CURRENT, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Used when the service reports Stopped. Unlike refreshSeekAndControls, it leaves the bar
   * enabled and the total time unchanged.
   */
  private void resetSeekBar() {
    if (seekbar == null) {
      seekbar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekbar != null) {
      seekbar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private boolean isPlayingCurrentPlaylist() {
    // Compares by isSameAs, not identity, so an equivalent playlist object in the service counts
    // as current.
    return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
  }

  /**
   * Below API 23 there is no per-app write-settings grant, so writing is taken as allowed.
   */
  private boolean canWriteSystemSettings() {
    boolean canWrite = true;
    // Settings.System.canWrite exists only from API 23, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing telephony service counts as telephony present; only PHONE_TYPE_NONE hides the
   * ringtone options.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startTitleBlink() {
    // Starting an already running blinker is left to Blinker.
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  private static boolean isStorageMounted() {
    // Only MEDIA_MOUNTED counts; read-only or absent storage makes setSound show the no-storage
    // toast.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The seek bar is looked up again on each call because onStop drops the cached reference.
   * Controls are live only while the service plays this playlist; otherwise everything resets to
   * 0:00 and no_track. recycler must already be set up.
   */
  private void refreshSeekAndControls() {
    seekbar = (SeekBar) findViewById(R.id.seekbar);
    if (seekbar != null) {
      if (playerService != null && isPlayingCurrentPlaylist()) {
        seekbar.setEnabled(true);
        if (playerService.hasTrack()) {
          // The bar uses the service's duration as its maximum, so progress, seekTo and TimeFormat
          // all share that unit.
          seekbar.setMax(playerService.getDuration());
          // The title is replaced only when it was never shown or still says no_track, so an error
          // message or a cleared title from a broadcast is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(playerService.getNowPlayingText());
          }
          int currentPosition = playerService.getCurrentPosition();
          String timeText;
          if (currentPosition != -1) {
            seekbar.setProgress(currentPosition);
            timeText = TimeFormat.format(currentPosition);
          } else {
            seekbar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);

          int totalTime = playerService.getDuration();
          setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

          if (playerService.isPlaying()) {
            seekbar.postDelayed(seekUpdater, 1000L);
          }
        } else {
          seekbar.setProgress(0);
        }
        // A new listener replaces the previous one on each refresh. It reads playerService when
        // called, so it follows the current field.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && playerService != null) {
              // A drag while another playlist plays only moves the time label, not the playback.
              if (isPlayingCurrentPlaylist()) {
                playerService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // playerService is non-null on this path because the enclosing check required it.
        updatePlayPauseVisibility(playerService.isPlaying());
        return;
      }
      // Idle path, taken when no service is bound or it plays another playlist. Everything resets
      // to zero and the list is redrawn so no row shows as active.
      seekbar.setEnabled(false);
      seekbar.setProgress(0);
      updatePlayPauseVisibility(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleModeValue());
    updateRepeatIcon(getRepeatModeValue());
  }

  /**
   * Does nothing if the time view was never looked up; otherwise it leaves the time visible.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onTrackClick(int trackPosition) {
    // Negative positions are ignored, so invalid adapter positions never reach playTrackAt.
    if (trackPosition < 0) {
      return;
    }
    playTrackAt(trackPosition);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onTrackContextMenu(ContextMenu menu, int position) {
    // Each item's id is the track position and its group selects the action. Groups 1 to 4 and 6
    // match the cases in onContextItemSelected.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem currentTrack = playlist.getItem(position);
      if (currentTrack != null) {
        menu.setHeaderTitle(currentTrack.title);
        // Only tracks that exist get the info entry. A null track still gets the sound and share
        // options with a generic header.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone option is offered only on devices with telephony, matching the check in
      // setSound.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.AudioplayerActivity_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared NavHelper with the "material" style name.
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 50 is the request code used by requestSettingsPermission.
      case 50: {
        // The result code is not used; the grant is read back from the system. The continuation
        // may still have to ask for storage permission.
        if (canWriteSystemSettings()) {
          // User has granted permission
          if (pendingPermissionAction != -1 && pendingTrackIndex != -1) {
            setSoundIfPermitted(pendingPermissionAction, pendingTrackIndex);
          }
        } else {
          pendingPermissionAction = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    // super always runs, so the base class still sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // One listener serves all six controls and dispatches on the view id. Unknown ids fall through
    // and do nothing.
    int id = view.getId();
    // Starts from the playlist's current index, or 0 without a playlist. PLAYER_TYPE 0 matches the
    // type used when binding in onStart.
    if (id == R.id.play) {
      // Play does nothing until the service is bound. Unlike playTrackAt, it leaves the service's
      // resuming flag as it is.
      if (playerService != null) {
        playerService.setPlaylist(playlist);
        playerService.startPosition = 0;
        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (playerService != null) {
        // Pause and stop are sent as started-service intents with the service's own action
        // strings.
        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (playerService != null) {
        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While the service plays this playlist, prev and next go to the service. Otherwise only the
      // local cursor moves and the list is redrawn.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Toggle: SEQUENTIAL turns to SHUFFLE, and any other mode turns to SEQUENTIAL, each with its
      // toast.
      if (getShuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatModeValue();
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item ids hold the track position; -1 marks items this class did not add.
    int trackNumber = item.getItemId();
    if (trackNumber == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Only the progress dialog is shown here; onPrepareDialog starts the fetch for
    // gettingTrackItem.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem track = playlist.getItem(trackNumber);
        if (track != null) {
          gettingTrackItem = track;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      // Groups 1 to 3 first need write-settings access. If it is granted, the flow goes straight
      // to the storage check; if not, the settings screen is opened and onActivityResult
      // continues.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSystemSettings()) {
            setSoundIfPermitted(PERMISSION_REQUEST_RINGTONE, trackNumber);
          } else {
            requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackNumber);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSystemSettings()) {
            setSoundIfPermitted(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackNumber);
          } else {
            requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackNumber);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSystemSettings()) {
            setSoundIfPermitted(PERMISSION_REQUEST_ALARM_SOUND, trackNumber);
          } else {
            requestSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackNumber);
          }
        }
        break;
      case 4:
        // The share text comes from the selected track, not from what the service is playing.
        if (shareEnabled) {
          Intent i = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackNumber);
            if (track != null) {
              String trackText = buildNowPlayingText(track);
              if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes));
              }
              i = new Intent(Intent.ACTION_SEND);
              i.setType("text/plain");
              i.putExtra(Intent.EXTRA_TEXT, trackText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (i != null) {
            startActivity(i);
          }
        }
        break;
      // Group 11 downloads a remote, non-live track and plays it on completion through a
      // PendingIntent that starts AudioService.
      case 11: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackNumber);
          if (track != null && track.isRemote() && !track.source.isLiveStream()) {
            // A new request code keeps each play PendingIntent distinct. PendingIntents that
            // differ only in extras would otherwise be matched to the same one.
            int requestCode = NotificationIds.nextId();
            String displayText = track.title;
            Intent intent = new Intent("com.ixlerel.dev921865.app1029735.audio.action.PLAY", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", trackNumber);
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_ID", playlist.id);
            }
            if (displayText != null && !displayText.isEmpty()) {
              intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TITLE", displayText);
            }
            // Flags 0 means no update or cancel behaviour; distinct request codes keep these
            // intents from colliding.
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (autoPlayIntent != null) {
              // The bound cache service is called directly. Otherwise the same download is sent as
              // a started-service intent with autoplay set.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Group 12 queues a download without autoplay. It calls the bound service directly, or sends
      // a started intent when not bound.
      case 12: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackNumber);
          if (track != null && track.isRemote() && !track.source.isLiveStream()) {
            if (cacheService == null) {
              Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", track.uri);
              intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              cacheService.downloadItem(track.uri);
            }
          }
        }
        break;
      }
      // Cancelling is done only through the bound service; with no binding this group does
      // nothing.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(trackNumber);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the selected track from its start.
      case 14:
      case 15:
        playTrackAt(trackNumber);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      // Pause is sent only when this row is the service's current track from this playlist.
      case 16: {
        if (playerService != null && playlist != null) {
          // Pause, stop and restart apply only when the chosen row is the track the service is
          // playing from this playlist.
          if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
            playerService.startPosition = 0;
            playerService.setResuming(false);
            startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
          }
        }
        break;
      }
      case 17: {
        if (playerService != null && playlist != null) {
          if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
            playerService.startPosition = 0;
            playerService.setResuming(false);
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
          }
        }
        break;
      }
      // Restart seeks the playing track to 0. Any other row resets only the cache entry, and only
      // when a cache service is bound.
      case 18: {
        if (playerService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
            playerService.startPosition = 0;
            playerService.setResuming(false);
            playerService.seekTo(0);
            // Also resets the cache service's stored position for the track to 0.
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(trackNumber), 0);
            }
            refresh = true;
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(trackNumber), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Group 19 deletes the cached copy, through the bound service or a started DELETE intent.
      case 19: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackNumber);
          if (track != null) {
            if (cacheService == null) {
              Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", track.uri);
              startService(intent);
            } else {
              cacheService.deleteItem(track.uri);
            }
          }
        }
        break;
      }
      // Groups not handled here, such as those added by the base class, go to super.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for registering and unregistering both receivers in onStart and onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.AudioplayerActivity_activity_title);

    ViewStub playerControlsView = (ViewStub) findViewById(R.id.music_controls);
    if (playerControlsView != null) {
      playerControlsView.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated view keep the id from its own layout.
      playerControlsView.setInflatedId(View.NO_ID);
      if (playerControlsView.inflate() == null) {
        playerControlsView.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in the fields the play/pause visibility helper also uses.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recycler = (RecyclerView) findViewById(R.id.recycler);
    // Later uses of recycler assume this lookup found the view.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // Resolved once per instance; the -1 check keeps a value that is already set.
    if (appLabelRes == -1) {
      appLabelRes = ResourceHelper.getAppLabelRes(this);
    }

    if (savedInstanceState != null) {
      infoDialogShown = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastStatusMessage = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      infoName = savedInstanceState.getString(TRACK_INFO_TITLE);
      infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
      infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      // The restored title is shown at once, before any service state arrives.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A missing extra or -1 means no autoplay. Otherwise the track starts once the service and
      // playlist are both ready.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_ID, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION_ID, false);
    }

    // Generic autoplay is off on every create, so only autoPlayTrack can trigger playback from
    // here.
    autoPlayPending = false;

    // Non-expandable playlists are built straight from the resource arrays with the stored
    // shuffle and repeat modes.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The folder is passed to SetRingtoneService and used as the base of asset paths in
    // onPrepareDialog.
    builder.folder = "AudioplayerActivity/playlist_0";
    builder = builder.fromResources(this,
            R.array.AudioplayerActivity_track_files,
            R.array.AudioplayerActivity_track_titles,
            R.array.AudioplayerActivity_track_descriptions,
            R.array.AudioplayerActivity_track_types);
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = getShuffleModeValue();
    builder.repeatMode = getRepeatModeValue();
    // The class name becomes the playlist id, which group 11 sends to the service with its play
    // intent.
    builder.id = getClass().getName();
    playlist = builder.build();
    // No service is usually bound yet, so this call only fills the list, and any autoplay waits
    // for onServiceConnected.
    refreshAdapter();

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks for the theme-derived accent. onToolbarSwatchReady may later apply a swatch color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_title_tag);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Both the OK button and cancel clear the flag, so the dialog is not refilled
                    // or its scroll saved after it closes.
                    infoDialogShown = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    infoDialogShown = false;
                  }
                })
                .create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        // Indeterminate, since the fetch gives no progress.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog so a later request rebuilds it. With
        // no task running, the cancel only dismisses it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              gettingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    // The share item is pinned or removed next, and refresh is always removed.
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    menu.removeItem(R.id.refresh);

    // The base class receives the inflater, the menu and true.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The task is cancelled so it does not deliver results to a destroyed activity.
    if (metadataTask != null) {
      // cancel(true) also interrupts the worker thread if the task is running.
      metadataTask.cancel(true);
      metadataTask = null;
    }
    gettingTrackItem = null;
    playerService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always shows the no_current_track toast and never scrolls.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retVal = true;
        break;
      // The repeat items act only when a playlist exists; otherwise they return false and reach
      // super.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retVal = true;
          break;
        }
        retVal = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retVal = true;
          break;
        }
        retVal = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retVal = true;
          break;
        }
        retVal = false;
        break;
      case R.id.share: {
        // Prefers the service's now-playing text plus the stream uri. Without a service track it
        // uses the playlist's current item. If both give nothing, a line naming the app is shared.
        String shareText = "";
        // Trace: service title "Song" with a shareable uri gives the listening_to text plus a
        // space and the uri. A no_track title gives the uri alone.
        if (playerService != null && playerService.hasTrack()) {
          String trackTitle = playerService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem track = playerService.getCurrentItem();
          if (track != null && track.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0
                ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes)) : shareText;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(i);
        retVal = true;
        break;
      }
      // Shuffle items return false, so the call also reaches super.onOptionsItemSelected.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        retVal = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        retVal = false;
        break;
      case R.id.stop:
        // Stop is sent only when bound, but the item is consumed either way.
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        retVal = true;
        break;
      default:
        retVal = false;
        break;
    }
    return retVal || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved on every pause so onCreate's refreshAdapter can restore it.
    saveScrollPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // super runs first, then the two managed dialogs are handled.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Re-filled on each show. Every optional section hides its heading, line and text together
      // when its value is empty.
      if (infoDialogShown && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          // An empty or null name shows track_has_no_title instead.
          titleTextView.setText(infoName != null && infoName.length() > 0 ? infoName
                  : getString(R.string.track_has_no_title));
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(infoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(infoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        // This row shows infoTitle under the heading relabelled in onCreateDialog.
        if (infoTitle != null && infoTitle.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(infoTitle);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        // Stream status text from prepareTrackInfo; empty for non-stream items, so the row is
        // hidden.
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(infoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(infoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll happens after the new text is laid out; scrolling earlier
              // would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // The fetch is started here rather than where the dialog is requested. That way it also
      // restarts when the dialog is recreated from saved state.
      AudioItem item = gettingTrackItem;
      if (item != null) {
        // Live streams whose uri equals lastStatusMessage are not fetched again; they get empty stream
        // info at once.
        if (item.source.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            // StreamInfoTask fetches for the stream uri. metadataTask holds it so a cancel of the
            // progress dialog or onDestroy can stop it.
            StreamInfoTask task = new StreamInfoTask(new AudioplayerActivity$16(this, item));
            metadataTask = task;
            task.execute(item.uri);
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        // One receiver serves both the asset and the channel fetch below.
        AudioplayerActivity$17 infoReceiver = new AudioplayerActivity$17(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(infoReceiver);
          metadataTask = task;
          try {
            String path = item.uri;
            String directory = playlist.folder;
            // Asset paths are relative to the playlist folder. For example, folder "audio" and uri
            // "a.mp3" open "audio/a.mp3". A null or empty folder uses the uri alone.
            String fullPath = directory != null && !"".equals(directory) ? directory + "/" + path : path;
            // openFd throws IOException when the asset cannot be opened, which leads to the catch
            // below.
            task.execute(getAssets().openFd(fullPath));
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // On a failed open, the task and item references are cleared before the error is
            // posted, so a cancel of the progress dialog finds nothing running.
            metadataTask = null;
            gettingTrackItem = null;
            if (uiHandler != null) {
              uiHandler.post(new AudioplayerActivity$18(this, item));
            }
            return;
          }
        }
        // Remote, non-live items that are not assets are fetched from their uri.
        ChannelInfoTask task = new ChannelInfoTask(infoReceiver);
        metadataTask = task;
        task.execute(item.uri);
        return;
      }
      // With no item there is nothing to fetch, and the error task $19 is posted instead.
      if (uiHandler != null) {
        uiHandler.post(new AudioplayerActivity$19(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
      if (shuffleModeMenu != null) {
        // Checks the submenu item that matches the stored shuffle mode.
        MenuItem requestedItem = shuffleModeMenu.findItem(getShuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (requestedItem != null) {
          requestedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatModeMenu = repeatMenu.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode mode = getRepeatModeValue();
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem requestedItem = repeatModeMenu.findItem(itemId);
        if (requestedItem != null) {
          requestedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        // An empty grantResults counts as denied. pendingTrackIndex holds the track position
        // stored by setSoundIfPermitted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // pendingTrackIndex is still set here because clearing happens only after the switch.
          setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending state is cleared after every result, granted or not, including codes handled by
    // super.
    pendingPermissionAction = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainingConfig marks a configuration change; onPause resets it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null) {
      // Written only while a fetch is pending, so onCreate restores null otherwise.
      outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
    }
    // Saved even when null so the restore yields the same value.
    outState.putString(LAST_BAD_HTML_KEY, lastStatusMessage);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, infoDialogShown);
    // The scroll offset is read only from a showing dialog; otherwise no offset is written.
    if (infoDialogShown && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    // The info fields are always saved, so a recreated activity can refill a dialog that was
    // showing.
    outState.putString(TRACK_INFO_TITLE, infoName);
    outState.putString(TRACK_INFO_ALBUM, infoAlbum);
    outState.putString(TRACK_INFO_ARTIST, infoArtist);
    outState.putString(TRACK_INFO_TITLE_TAG, infoTitle);
    outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Re-read on each start, so a preference change applies after the activity returns.
    playbackMode = PodcastPreferences.getPlaybackMode(this);
    // bindRequested stops a second bind while the first connection is still pending. onStop clears
    // both flags after unbinding.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.ixlerel.dev921865.app1029735.audio.action.START", null, this,
              AudioService.class);
      intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound on every start with no guard, and paired with the unconditional unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (playbackReceiver == null) {
      // Receivers use the local broadcast manager and are registered only when null, so a repeated
      // onStart does not register twice. onStop unregisters and nulls them.
      IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered with the local broadcast manager, so only broadcasts sent through that manager
      // in this process arrive.
      playbackReceiver = new AudioServiceReceiver();
      if (playbackReceiver != null) {
        broadcastManager.registerReceiver(playbackReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev921865.app1029735.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // When no service is bound yet, this shows the idle state until onServiceConnected refreshes
    // again.
    refreshSeekAndControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling stops the per-item loop at its next isCancelled check and keeps onPostExecute
    // from redrawing.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding before the connection callback means onServiceConnected may never run for this
    // bind.
    unbindService(cacheConnection);

    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (playbackReceiver != null) {
      broadcastManager.unregisterReceiver(playbackReceiver);
      playbackReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Views are dropped so they are looked up again after the activity returns.
    trackTitleView = null;
    seekbar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int swatchColor) {
    // bgColor -1 means no swatch background; the accent colors are still applied.
    if (bgColor != -1) {
      // The swatch color fills the music controls background, found by the id passed to the
      // ViewStub in onCreate.
      toolbarSwatchColor = bgColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    // The swatch color, or the theme fallback when it is -1, becomes the accent.
    applyThemeColors(swatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // The whole screen uses the audio_main layout.
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the two SetRingtoneService actions registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev921865.app1029735.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the five playback actions registered in onStart.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this activity's playlist, so another
      // playlist's playback never changes this screen.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.ixlerel.dev921865.app1029735.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE extra makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // The pause button shows as soon as preparing begins, and the time restarts at 0:00.
          case Preparing:
            if (playerService != null) {
              setTrackTitle(playerService.getNowPlayingText());
            }
            updatePlayPauseVisibility(true);
            stopTitleBlink();
            if (seekbar != null) {
              seekbar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // The seek bar and time return to zero and the play button shows again.
          case Stopped:
            resetSeekBar();
            updatePlayPauseVisibility(false);
            stopTitleBlink();
            // A stopped track clears the title unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshSeekAndControls restarts seekUpdater, because it posts the first tick when
            // the service reports playing.
            refreshSeekAndControls();
            updatePlayPauseVisibility(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseVisibility(false);
            // Paused keeps the seek position and blinks the elapsed time instead.
            startTitleBlink();
            break;
          default:
            break;
        }
        // The list is redrawn after any state change so row indicators follow the service.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.ixlerel.dev921865.app1029735.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekbar != null) {
          // A missing extra reads as 0, moving the bar to the start.
          int seekPosition = intent.getIntExtra("com.ixlerel.dev921865.app1029735.extra.SEEK_POSITION", 0);
          seekbar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
        return;
      }
      if ("com.ixlerel.dev921865.app1029735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The Stopped check below keeps a cleared title from being overwritten by late text.
        String newText = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.NOW_PLAYING_TEXT");
        if (newText != null && newText.length() != 0) {
          // Keep the stopped state's cleared title
          if (playerService != null
                  && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
            newText = "";
          }
        } else {
          // Empty or missing text shows no_track.
          newText = getString(R.string.no_track);
        }
        setTrackTitle(newText);
        return;
      }
      if (!"com.ixlerel.dev921865.app1029735.broadcast.TRACK_CHANGED".equals(action)
              && "com.ixlerel.dev921865.app1029735.broadcast.ERROR".equals(action)) {
        // Errors are shown in place of the title only when a message is present.
        String messageText = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE");
        if (messageText != null) {
          setTrackTitle(messageText);
        }
      }
    }
  }

  // Brings the cache status of every playlist item in line with the files and the player state.
  final class CacheStatusTask extends AsyncTask {
    /**
     * The owning activity, assigned before execute. It is read on the worker thread and again in
     * onPostExecute.
     */
    AudioplayerActivity activity;

    /**
     * Runs on a worker thread and reads the activity's fields directly, so activity must be set
     * before execute. The result is a Boolean telling onPostExecute whether any cache entry
     * changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // Both checks run once per pass, not once per item.
        boolean storageReady = CachePolicy.isStorageAvailable();
        boolean downloadAllowed = CachePolicy.isDownloadAllowed();
        if (activity.playerService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
          // For another playlist the current item is AudioItem.empty(). isCurrentItem only matters
          // together with isCurrentPlaylist below.
          AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          // isCancelled is checked on every item, so the cancel in onStop ends the loop early.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrentItem = track.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded entry whose file is gone, or whose storage is not ready, loses its
                // downloaded flag.
                if (cacheItem.downloaded) {
                  if (!(storageReady && activity.isCachedFilePresent(cacheItem.filePath))) {
                    activity.cacheService.setItemPinned(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.cacheService.setItemPinned(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.status;
                // Queued entries are queued again only while downloads are allowed, and only for
                // downloadable tracks that are not live streams.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (track.isRemote() && !track.source.isLiveStream()) {
                    activity.cacheService.downloadItem(track.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                        && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED. A stopped player
              // leaves that item's status as it was.
              if (isCurrentPlaylist && isCurrentItem) {
                CacheItem.CacheState newStatus;
                // isStreaming picks STREAMING over PLAYING for the track being played.
                if (activity.playerService.isPlaying()) {
                  if (activity.playerService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.playerService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a player service only the file checks run; no play status is touched.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // Same file checks as the first branch. The continue statements skip the changed
                // flag for entries that already match.
                if (cacheItem.downloaded) {
                  if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                    continue;
                  }
                  activity.cacheService.setItemPinned(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.cacheService.setItemPinned(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Autoboxed to Boolean for onPostExecute.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws only when something changed and the task was not cancelled.
      Boolean changed = (Boolean) result;
      // The adapter is redrawn on the main thread only when a cache entry changed.
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
