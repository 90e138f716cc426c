/*
 * Shows a track list with a player bar and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies. The playlist is built in place from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new list that syncServicePlaylist hands to the audio
 * service. Playback state comes back through AudioServiceReceiver broadcasts and a once-a-second
 * progress poll, and both update the same views. onStart binds both services and registers
 * receivers, and onStop undoes that. Track context menus route by group id to ringtone, share,
 * info and download actions.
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
import android.content.res.AssetFileDescriptor;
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

public class Audioplayer_1605909976_c921b316c3 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance shares it; isParentReachable delegates to it with the key
     * "material".
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();

    /**
     * Last toolbar background reported by onToolbarSwatchReady; it is written only there and
     * applied at once as the player bar background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string in
     * refreshPlaybackUi and AudioServiceReceiver to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * clears only serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop; the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection completes; the context menu actions call it directly when it
     * is non-null and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop before the unbind,
     * because its background loop reads cacheService.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0
     * for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; a null or empty one hides its heading, divider and
     * text in onPrepareDialog, and an empty title falls back to track_has_no_title. They survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) fetches. The track info menu action sets it, it
     * is saved as "GettingTrackInfo", and it is cleared when a fetch ends, fails or is cancelled;
     * a restored non-null value counts as the info dialog showing in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, if any; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream uri that isChangedHtml refuses to fetch again; saved and restored under
     * "LastBad7Html". Being volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource playlist goes through the playlist manager service; it decides
     * between load or expand and the locally built list, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the service and the playlist are ready;
     * onServiceConnected and setupTrackList consume and clear it.
     */
    private boolean startPlayOnConnect;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept by onCreateOptionsMenu only when refreshNeeded; it is null before
     * the menu exists, which is why startRefreshSpinner may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * A spinner asked for before refreshItem existed; onCreateOptionsMenu starts it once the item
     * is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it true only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) should be showing. showTrackInfo sets it, the
     * dialog's OK and cancel clear it, it is saved across recreation, and it forces a max age of 0
     * on the next playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. After onServiceConnected it can be the very object the service
     * plays, so index changes made here then also show in the service's list.
     */
    private Playlist playlist;
    private AudioCacheController audioCacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause share one slot; updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app's label.
     */
    int appLabelRes = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm sound) waiting on a permission
     * prompt, or -1 when nothing waits. The write settings step, the storage permission step and
     * their results all share it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; both are reset to -1 together when a
     * request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    private PlaybackMode streamType = PlaybackMode.STREAM;
    private Toast toast = null;

    /**
     * Tint for the main controls and texts; applyThemeColors replaces this start value and derives
     * secondaryColor from it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound marks a completed connection and bindRequested a bindService call already made;
     * together they keep onStart from binding twice and let onStop unbind a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag decides both whether onTrackContextMenu adds its entry and whether
     * onContextItemSelected acts on it; sharing starts disabled, so group 4 is not offered, and
     * shareMenuAllowed likewise removes the share item from the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;

    /**
     * Next visibility the blink runnable applies to the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity, the main thread, so runnables
     * posted from metadata results touch the dialogs there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    // Track to start when the activity is launched with the AutoPlayTrack extra
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound AudioService and reconciles playlists: a service with no list receives
     * ours, and a list of the same identity on the service replaces ours, so both sides share one
     * object. Pending autoplay runs only after this, so playTrackAt hands over the reconciled
     * list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries only a reference to the service; its get() result can be null,
            // which the null checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the checks below; with a null service it shows the stopped, no-track
            // state.
            refreshPlaybackUi();

            if (audioService != null) {
                // Restarts blinking of the elapsed time when the service is paused on this list,
                // as the Paused branch of AudioServiceReceiver does.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no list or an empty one, so it takes ours, starting at position
                // 0 and not resuming.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else {
                    // Same playlist identity: keep the service's object so its current index and
                    // player state are used here, and point the adapter at it. A different list on
                    // the service is left alone, and ours stays separate.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack from the launch intent wins over startPlayOnConnect; both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnConnect = false;
                } else if (startPlayOnConnect) {
                    playTrackAt(0);
                    startPlayOnConnect = false;
                }
            }
            // Indicators come from getShuffleMode and getRepeatMode, which read saved preferences
            // first, so they show the stored modes even when the service holds different ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // CacheSyncTask needs cacheService, so it is started only here, after the switchTo and
            // preload calls on the two cache file names.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audioplayer_1605909976_c921b316c3_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and the controller are reset; cacheService keeps its reference until a
            // new connection replaces it.
            cacheBound = false;
            // The controller is dropped when the service goes away.
            audioCacheController = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible, so the time blinks
     * while paused; stopBlinking halts the Blinker and leaves the label visible. Nothing changes
     * until setCurrentTime has looked the label up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service: the position goes to the seek bar and the label, and the runnable reposts
     * itself 1000 ms later only while the service reports playing, so the loop ends on pause or
     * stop; refreshPlaybackUi starts it again. Without a service or seek bar it returns without
     * reposting.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();

                // A position of -1 means none is known; the label then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * true marks the item handled, and any false result, unknown ids included, goes on to the
     * superclass. The shuffle items set false after switching modes, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Refresh remembers the list scroll, then asks the manager to rebuild the playlist
            // from the resource arrays, which also starts the spinner.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shows only a no-current-track toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String nowPlayingText = "";

                // Text sources, in order: the service's now-playing text (unless empty or the
                // no-track text) plus a shareable uri, then the local current item, then a line
                // naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        // Example: now-playing text "Song A" with a shareable uri "u" gives
                        // listening_to filled with "Song A", then a space, then "u".
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Neither source gave text, so the shared line names the app, using the label
                // resource resolved in onCreate.
                if (nowPlayingText.length() == 0) {
                    String appName = ResourceHelper.getAppName(this, appLabelRes);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                // ACTION_SEND with text/plain lets the system offer any app that accepts shared
                // text; no chooser is forced.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);

                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // The repeat items need a playlist; without one the mode stays as it is and the
            // superclass receives the item.
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;

                break;

            // Stop goes to the service as a start command carrying its stop action, like play,
            // pause, previous and next.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                result = false;
                break;
        }
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the player bar and list, restores saved dialog and refresh state, then decides how
     * the playlist is obtained: a load for expandable lists, a locally built list otherwise, or
     * nothing when a manager run is already under way and its broadcast will deliver the result.
     * The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup custom title
        setToolbarTitle(R.string.Audioplayer_1605909976_c921b316c3_activity_title);

        // Show music player
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        // NO_ID keeps whatever id the music_controls layout gives its root instead of replacing it
        // with another.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicPlayer = viewStub.inflate();

            if (musicPlayer == null)
                viewStub.setVisibility(View.GONE);
        }

        // The button fields are filled only if still empty; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
            shuffleMode.setOnClickListener(this);

        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
            repeatMode.setOnClickListener(this);

        // Not null-checked, so the audio_main layout must contain the recycler; fixed size means
        // changes in adapter contents do not change the recycler's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; both share paths pass it to ResourceHelper.getAppName.
        if (appLabelRes == -1) {
            appLabelRes = ResourceHelper.getAppLabelRes(this);
        }

        // Whether the track info dialog was showing or being fetched before the activity was recreated
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // An item still being fetched counts as a showing dialog, so the playlist load below
            // uses max age 0 just as when the info dialog itself was open.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title keeps the last text across recreation; refreshPlaybackUi
            // overwrites it only when the title view is not cached yet or the text is null or
            // no_track.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index to play once both the service and the playlist are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayOnConnect = false;

        // We're not loading anything yet, so normal initialization
        if (!Audioplayer_1605909976_c921b316c3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1605909976_c921b316c3_track_types,
                    R.array.Audioplayer_1605909976_c921b316c3_track_files
            );

            // This is a dynamic playlist using the manager service
            if (playlistExpandable) {
                refreshNeeded = true;
                // The cached playlist is only reused when the track info dialog was not showing
                long maxAge = !(showingTrackInfo || wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            // This is a static playlist, use it locally
            else {
                // Static list: built directly from the four resource arrays with the saved modes,
                // using the class name as id, the same id expandPlaylist gives, and shown at once
                // through setupTrackList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1605909976_c921b316c3/playlist_0";
                builder = builder.fromResources(this,
                        R.array.Audioplayer_1605909976_c921b316c3_track_files,
                        R.array.Audioplayer_1605909976_c921b316c3_track_titles,
                        R.array.Audioplayer_1605909976_c921b316c3_track_descriptions,
                        R.array.Audioplayer_1605909976_c921b316c3_track_types
                );
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                setupTrackList();
            }
        }
        // Already loading or expanding
        else {
            // A manager run started earlier, such as before the activity was recreated, is still
            // going and its broadcast will deliver the playlist. Without saved state the flags are
            // recomputed; with it they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1605909976_c921b316c3_track_types,
                        R.array.Audioplayer_1605909976_c921b316c3_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            // An expand in progress shows the spinner; if the menu is not built yet,
            // startRefreshSpinner only records the request.
            if (Audioplayer_1605909976_c921b316c3_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no theme color is known, so applyThemeColors derives one from the toolbar
        // theme; onToolbarSwatchReady may call it again with another color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A toolbar color of -1 means none was found and the player bar background stays as it is; the
     * theme color, -1 included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int themeColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(themeColor);
    }

    /**
     * Share becomes an always-visible action only when shareMenuAllowed and is removed otherwise.
     * The refresh item is kept only when refreshNeeded, and its reference is stored so the spinner
     * can attach to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Restart the spinner if a refresh was requested before the menu was ready
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio item matching the current shuffle and repeat modes each time the menu
     * opens; repeat modes other than ONE_TRACK and ALL_TRACKS check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffle = shuffleMenu.getSubMenu();
            if (shuffle != null) {
                MenuItem shuffleItem = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeat = repeatMenu.getSubMenu();
            if (repeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeat.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service once per start cycle, binds the cache service every time, registers
     * the three local receivers, then redraws the player bar from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action and player type 0 go into the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.ixlerel.dev921865.app1029735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // No guard is needed here, because onStop unbinds the cache connection unconditionally, so
        // binds and unbinds pair one to one.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register receiver in activity scope
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev921865.app1029735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register receiver in activity scope
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev921865.app1029735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver in activity scope
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Back from stopped, an expandable playlist follows the manager's saved status: EXPANDED
     * triggers a new expand and SAVED a load with the 24-hour max age; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1605909976_c921b316c3_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();

        retainingConfig = false;
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info texts are saved whether or not the dialog shows, but the scroll offset only while
     * it shows and has a scroll view; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync before unbinding the cache service it reads, and drops bindings and receivers.
     * trackTitleView and seekBar are cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1605909976_c921b316c3_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        // Unbinds a bind that was asked for, completed or not. bindRequested is cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any metadata fetch so its result is not delivered to a destroyed activity, and drops
     * the service reference before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Player bar clicks. Play hands the whole playlist to the service and starts at the list's
     * current index, 0 without a list; previous and next go to the service only when it plays this
     * list, otherwise they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        switch (id) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 50 is the request code requestWriteSettingsAndSet uses to open the system write settings
     * screen. The result code is ignored and the permission is checked again; with it a recorded
     * request resumes at the storage permission step, and without it the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants the write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups, passed on by setSoundWithPermission,
     * and map to ringtone, notification and alarm. An empty result array, as from an interrupted
     * prompt, does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Loads the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, so a recreated activity
     * does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Inflate the layout for the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and forgets its item; removeDialog
                        // discards dialog 3 so a later showDialog builds it anew. With no running
                        // task the cancel changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it copies the saved texts into the view; for dialog 3
     * it starts the fetch for trackInfoItem chosen by source: stream statistics for live streams,
     * tags from an asset file, or channel data for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream statistics and description follow one pattern:
                    // heading, divider and text are visible for a non-empty value and all three
                    // are GONE otherwise.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after layout, when the scroll view knows its
                                // content height; an immediate scrollTo would be clamped to the
                                // still empty content. The scroll is restored only when a
                                // description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem selectedItem = trackInfoItem;
                if (selectedItem != null) {
                    // Stream
                    if (selectedItem.source.isLiveStream()) {
                        // Do not refetch for the same link
                        if (isChangedHtml(selectedItem.uri)) {
                            // The callback is built from this activity and the item; the task is
                            // stored before execute so cancelling the progress dialog can stop it.
                            Audioplayer_1605909976_c921b316c3$16 callback = new Audioplayer_1605909976_c921b316c3$16(this, selectedItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        } else {
                            // A null uri or the uri in lastBadHtml skips the fetch, and the dialog
                            // shows the item with empty stream statistics.
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        Audioplayer_1605909976_c921b316c3$17 callback = new Audioplayer_1605909976_c921b316c3$17(this, selectedItem);
                        // It's a local asset file. Access it and hopefully its ID3 tag info will be found
                        if (selectedItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when it has one.
                                // Example: folder "Audioplayer_1605909976_c921b316c3/playlist_0"
                                // and uri "a.mp3" open
                                // "Audioplayer_1605909976_c921b316c3/playlist_0/a.mp3".
                                String fileName = selectedItem.uri;
                                String folderOrPlaylist = playlist != null ? playlist.folder : null;
                                if (folderOrPlaylist != null && !"".equals(folderOrPlaylist)) {
                                    fileName = folderOrPlaylist + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1605909976_c921b316c3$18(this, selectedItem));
                                }
                            }
                        }
                        // It's an online resource
                        else {
                            final ChannelInfoTask task = new ChannelInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audioplayer_1605909976_c921b316c3$19(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * The menu item id carries the track index and the group id the action; onTrackContextMenu
     * adds groups 1, 2, 3, 4 and 6. Handled groups return true even when a flag or missing state
     * made them do nothing, while unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIdOrIndex = item.getItemId();

        if (itemIdOrIndex == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound, and the
            // group number doubles as request code. Writing system settings needs its grant first:
            // with it the flow moves on to the storage permission, otherwise the user is asked to
            // grant it in system settings.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIdOrIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(1, itemIdOrIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIdOrIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(2, itemIdOrIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIdOrIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(3, itemIdOrIndex);
                    }
                }
                break;
            }

            case 4: {
                if (shareAllowed) {
                    // msg stays 0 when a share intent was built; a non-zero value is the string id
                    // of the error toast.
                    int msg = 0;
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem contextItem = this.playlist.getItem(itemIdOrIndex);
                        if (contextItem != null) {
                            String text = buildNowPlayingText(contextItem);
                            // An item with neither title nor uri gives empty text, so a line
                            // naming the app is shared instead.
                            if (text.length() == 0) {
                                String appName = ResourceHelper.getAppName(this, appLabelRes);
                                text = getString(R.string.listening_to, appName);
                            }
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");

                            share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            intent = share;
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }
                    if (msg != 0) {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.getItem(itemIdOrIndex);
                    if (contextItem != null) {
                        trackInfoItem = contextItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads a remote, non-live track and has it played when the download is done: the
            // play request travels as a PendingIntent handed to the cache service. serviceReady
            // only gates the analytics calls.
            case 11: {
                boolean serviceReady = false;

                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemIdOrIndex);
                    if (contextItem != null && contextItem.isRemote() && !contextItem.source.isLiveStream()) {
                        // Fresh request codes from NotificationIds keep the play and load
                        // PendingIntents distinct; PendingIntents with the same request code and
                        // an equal intent would be reused.
                        int requestCode = NotificationIds.nextId();
                        String title = contextItem.title;

                        Intent playIntent = new Intent("com.ixlerel.dev921865.app1029735.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", itemIdOrIndex);
                        playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1605909976_c921b316c3_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.TITLE", title);

                        // Lets the service reload the playlist before playing the downloaded track
                        Intent loadIntent = Audioplayer_1605909976_c921b316c3_PlaylistManager.createLoadIntent(this, "Audioplayer_1605909976_c921b316c3_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                            // true, which starts the service if needed.
                            if (cacheService != null) {
                                cacheService.download(contextItem.uri, false, true, pendingIntent);
                                serviceReady = true;
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                                serviceReady = true;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (serviceReady) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Downloads without playing; an unbound cache service is reached through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemIdOrIndex);
                    if (contextItem != null && contextItem.isRemote() && !contextItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", contextItem.uri);
                            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadItem(contextItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem contextItem = playlist.getItem(itemIdOrIndex);
                    if (contextItem != null) {
                        cacheService.cancelDownload(contextItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(itemIdOrIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause here, and stop in group 17, apply only to the track the service is playing
            // from this same list; startPosition and resuming are reset before the command is
            // sent.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIdOrIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResuming(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIdOrIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResuming(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Resets a track's progress: for the service's current track it also seeks to 0, and
            // with a bound cache the track's uri gets size 0. The rows are redrawn only if
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIdOrIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIdOrIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemIdOrIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletes the cached copy, directly through a bound cache service or with a DELETE
            // intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemIdOrIndex);
                    if (contextItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", contextItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(contextItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Ends a metadata fetch: the fetch state is cleared at once, then the dialog work is posted to
     * the handler. There the progress dialog is removed, the info texts are rebuilt from the item
     * and the stream statistics, and dialog 2 is shown, which onPrepareDialog fills from those
     * texts.
     */
    void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity and marks a stream without
                    // statistics.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String endl = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves just "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? selectedItem.title + endl + endl + info.getSongTitle() : selectedItem.title;

                        // One line each for online or offline (from a non-zero status), current
                        // and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isChangedHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * A null uri gives false, so such streams show empty statistics without a fetch. Example: with
     * lastBadHtml null, any non-null uri gives true.
     */
    private boolean isChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is set, the path is non-empty and the file it maps to
     * exists; the sync task's background pass relies on it.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Row taps with a negative index are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row index and group ids choose the action, matching
     * onContextItemSelected. An invalid index adds nothing and a null item still gets a header.
     * The ringtone entry also needs telephony, since startSetRingtoneService refuses ringtones
     * without it.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1605909976_c921b316c3_activity_title);
    }

    /**
     * Yields "audio_event": the activity type lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The ringtone was set
            if ("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            // An error occurred while trying to set the ringtone
            else if ("com.ixlerel.dev921865.app1029735.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's current one while keeping the
     * present shuffle and repeat modes, sync it with the service and rebuild the list; LOADED then
     * saves it and redraws the player bar, and EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced: true when the service is set and has no list
                // or one that isSameAs the list being replaced.
                boolean serviceWasAlreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1605909976_c921b316c3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back to the manager with the current modes.
                    savePlaylist();

                    // Update the current playing track title after the refresh
                    if (serviceWasAlreadyPlaying) {
                        // A service that had no list or the same one now plays from the refreshed
                        // object.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // Restarts blinking when the service is paused on the refreshed list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceWasAlreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1605909976_c921b316c3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceWasAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                stopRefreshSpinner();
            }
            else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING stops the spinner.
                String statusString = intent.getStringExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping its current track and state when it plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Before handing over, the service's current index and player state are carried into the
        // loaded list. A service list that neither matches playlist (which both callers have just
        // set to loadedPlaylist) nor isSameAs the loaded list is left alone, and nothing is handed
        // over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while the loaded list has the item
                    // being played there. Otherwise the playing item is looked up in the loaded list,
                    // first as an item and then by uri. Example: the service index is 4, but the
                    // playing track sits at 2 in the loaded list, so 2 is used.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(playingItem);
                            if (serviceIndex == -1)
                                serviceIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the loaded list's own
                    // current index in place.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Sync playing state
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            // startPosition is zeroed whenever this activity hands a list to the service, here
            // and in the other hand-over paths.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts in the player bar, but only while the service plays this
     * activity's list; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlerel.dev921865.app1029735.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Paused shows play and starts blinking; Playing redraws the bar, which restarts
                // the progress poll; Preparing resets progress to 0:00 and shows the new title;
                // Stopped resets progress and blanks the title unless it reads no_track.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev921865.app1029735.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until refreshPlaybackUi finds it again, and the
                // update is skipped then.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev921865.app1029735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev921865.app1029735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title holds
                // other text, it is blanked instead. Example: stopped with title "Song A" and
                // incoming "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev921865.app1029735.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.ixlerel.dev921865.app1029735.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the playback state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Background pass over the playlist. With the audio service set it also compares cache
         * states with playback; without it only pinning is checked against files. Returns whether
         * any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage availability and download permission are read once for the whole pass.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For a list the service is not playing, AudioItem.empty() takes the place of
                    // the playing item in the isCurrentItem check below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once cancel is requested, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Entries marked downloaded lose their pin when storage or the
                                // file is gone; entries whose status says DOWNLOADED without the
                                // flag are pinned when the file exists and reset to NONE when not.
                                // Example: a downloaded entry whose file was deleted is unpinned
                                // and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.filePath))) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued entries of remote, non-live items start downloading when
                                // downloads are allowed; a PLAYING or STREAMING mark on any item
                                // but the service's current one becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        cacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; any other service state leaves its entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked, with the same pin
                    // and reset rules; playing marks are not touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass finished without cancel and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Example: title "T", artist "A" and year "Y" give "T (A, Y)"; only album "B" gives "T (B)". A
     * shareable uri follows after a space. Without a title the uri alone is used, and the result
     * is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                String info = text + " (";
                if (hasArtist) {
                    info += artist;
                    if (hasAlbum)
                        info += ", " + album;
                    if (hasYear)
                        info += ", " + year;
                } else if (hasAlbum) {
                    info += album;
                    if (hasYear)
                        info += ", " + year;
                } else if (hasYear)
                    info += year;
                info += ")";
                text = info;
            }

            if (item.hasShareableUri()) {
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }
        } else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Empty text stays empty, so the callers fall back to the app's name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Both time setters look their label up lazily and skip quietly when the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffling when shuffle is
     * turned on; the service list is not shuffled again when it already has the same order as
     * ours. SEQUENTIAL only changes the mode fields. The mode is committed under PLAYLIST_MODE,
     * which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service, the local list and preferences under REPEAT_MODE; the toast
     * appears only for non-empty text, so menu selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in secondaryColor; SHUFFLE keeps
     * the current icon and tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted primaryColor, OFF
     * and unknown modes secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll. With the service set it runs a pending autoplay; without it onServiceConnected does
     * so later.
     */
    private void setupTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1605909976_c921b316c3));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean isPlayingCurrentPlaylist;

            if (autoPlayTrack >= 0) {
                isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different list, since &&
                // binds tighter than ||. Example: paused on this same list, nothing starts and the
                // paused position is kept.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played; with neither autoplay nor
                // startPlayOnConnect pending the method returns before clearing anything.
                autoPlayTrack = -1;
            }
            else if (startPlayOnConnect) {
                isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            else return;
            startPlayOnConnect = false;
        }
    }

    /**
     * Moves the local current index first, so the list shows the choice even without a service.
     * The item comes from the adapter; without it or the service nothing more happens. Otherwise
     * the list is handed over, play is sent with the index, and an unbound service is bound with
     * the same intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResuming(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it, and draws nothing without one.
     * When the service plays this list it sets range, position, times and title, starts the
     * progress poll if playing and attaches the seek listener; otherwise it shows the disabled
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // An error message or title already shown survives; it is replaced only when the
                // view is not cached yet or the text is null or no_track.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                String time = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTime(time);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; the label
                    // follows the drag in either case.
                    if (!fromUser || audioService == null)
                        return;

                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this list, the play
     * button otherwise, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the label visible after the blinker stops, since its last flip may have hidden it;
     * nothing happens until setCurrentTime has found the label.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This preference file holds the shuffle and repeat modes; the list scroll uses the activity's
     * own preferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlerel.dev921865.app1029735.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. loadSavedRepeatMode returns OFF for a missing key and null only when no
     * preferences object exists, the one case where the playlist, then the service, then OFF is
     * used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant; the same holds for the
     * shuffle loader below.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        else mode = null;
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        else mode = null;

        return mode;
    }

    /**
     * Scrolls to the row saved as listIndex, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * NO_POSITION, as with an empty list, is stored as 0; the player state and current index are
     * stored alongside when a playlist exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing this activity's playlist
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write settings permission needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        else can = true;
        return can;
    }

    /**
     * A missing telephony service counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item the request is recorded in refreshSpinning and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean isReady = refreshItem != null;
        if (isReady) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        refreshSpinning = !isReady;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    // Set ringtones

    private void setSoundWithPermission(int requestCode, int position) {
        // Second permission step, external storage. If it is missing, a rationale dialog comes
        // first when the system asks for one, else the request goes out directly, with code 1, 2
        // or 3 so onRequestPermissionsResult can continue. With the permission the service starts
        // right away and the pending request is cleared.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1605909976_c921b316c3.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or
     * item, for live streams, and for ringtones without telephony. Otherwise it passes the item,
     * the playlist folder and the type to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * First permission step: asks the user to open the system screen for writing settings for this
     * package; its result arrives in onActivityResult with request code 50. Declining or
     * cancelling drops the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(
                                        Uri.parse("package:com.ixlerel.dev921865.app1029735")
                                );
                                startActivityForResult(settings, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Only the three ringtone types are valid; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    /**
     * With -1 the color is the contrast of the toolbar theme, and without a toolbar theme
     * primaryColor keeps its previous value. secondaryColor is a tint of primaryColor under the
     * toolbar theme, or equal to it. The player bar controls and texts are then tinted.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.themeStyle(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.contrastOf(ThemeUtils.getThemeWrapper(this, toolbarTheme));
                primaryColor = themeColor;
            }
        }
        else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.themeStyle(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.tint(ThemeUtils.getThemeWrapper(this, toolbarTheme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * OK and cancel share one listener, which tells them apart by the which argument; dismissing
     * by back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so quick toggles replace its text instead of queueing new toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * loadPlaylist and expandPlaylist use the same file name as this save.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1605909976_c921b316c3_PlaylistManager.class
        );
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", "Audioplayer_1605909976_c921b316c3_playlist.json");

        // The playlist is handed to the service through a static field
        Audioplayer_1605909976_c921b316c3_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Gives the manager a playlist with the folder, id and modes of the static one but without the
     * track arrays, plus the resource array ids to fill it from; SAVE_AFTER_EXPANDING asks for a
     * save, so the EXPANDED handler does not save. The spinner runs until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1605909976_c921b316c3_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1605909976_c921b316c3/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audioplayer_1605909976_c921b316c3_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1605909976_c921b316c3_track_files);
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1605909976_c921b316c3_track_titles);
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605909976_c921b316c3_track_descriptions);
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1605909976_c921b316c3_track_types);
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", "Audioplayer_1605909976_c921b316c3_playlist.json");
        // We will save the playlist automatically since we've just expanded it
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and maxAge goes along as
     * MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_c921b316c3.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1605909976_c921b316c3_PlaylistManager.class
        );
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", "Audioplayer_1605909976_c921b316c3_playlist.json");
        intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
}
