package com.ixlerel.dev921865.app1029735;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;

/**
 * The activity itself is the view click listener for the transport buttons and, through
 * refreshList, the track click and context menu listener of the TrackListAdapter.
 */
public class Audioplayer_1605909976_472ccbbb06 extends AndromoActivity implements
		View.OnClickListener, 
		TrackListAdapter.TrackClickListener, 
		TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Background pass over the playlist that reconciles cache entries with the files on disk and
	 * with the player. A new task is created each time the cache service connects and is cancelled
	 * in onStop, and its Boolean result decides whether the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Must be assigned before execute(); doInBackground reads the playlist, both services and
		 * cacheFileExists through this reference without a null check of its own.
		 */
		Audioplayer_1605909976_472ccbbb06 activity;

		/**
		 * Nothing to undo here: the loops stop at the next isCancelled() check, and AsyncTask
		 * skips onPostExecute for a cancelled task.
		 */
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Brings the cache entries of this playlist in line with the cache policy and the player.
		 * Pinned entries stay pinned only when storage is available and the file is on disk.
		 * Downloaded entries become pinned under the same condition and otherwise return to NONE.
		 * Returns true when any entry changed, so onPostExecute redraws the list.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Stays false unless some entry's pinned flag or status is written, so a pass that
			// changes nothing leaves the list as it is.
			boolean needUpdate = false;
			// Without a playlist or a connected cache service there is nothing to reconcile, and
			// the task returns false.
			if (activity.playlist != null &&
				activity.audioCacheService != null)
			{
				// Both policy checks are read once per pass rather than once per track, so a
				// change in storage or download permission during the pass is seen only on the
				// next pass.
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();

				// With a player bound, the pass also labels tracks with playback states; without
				// one, only the pinned and downloaded reconciliation runs.
				if (activity.audioService != null)
				{
					// When the service is playing some other playlist, the comparison target
					// becomes AudioItem.empty() instead of the service's track, and
					// isPlaylistCurrent being false also blocks the labelling step below.
					boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop stops early on cancellation, so needUpdate then covers only the
					// tracks already visited.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry (downloaded flag set) stays pinned only while
								// storage is available and its file still exists; otherwise it is
								// unpinned and the row must be redrawn.
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath)))
									{
										activity.audioCacheService.setItemPinned(url, false);
										needUpdate = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished but unpinned download is pinned when its file is
									// present, or reset to NONE when storage or the file is
									// missing; both outcomes change the row, so needUpdate is set
									// either way.
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
										activity.audioCacheService.setItemPinned(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

									needUpdate = true;
								}

								// Taken from the cacheItem fetched above rather than re-read after
								// the writes above, so the checks below work from that object's
								// status field.
								CacheItem.CacheState status = cacheItem.status;

								// Ready an auto-queued item for caching
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									// Only remote tracks that are not live streams can be
									// downloaded; a queued local asset or live stream stays
									// QUEUED.
									if (item.isRemote() && !item.source.isLiveStream())
									{
										activity.audioCacheService.downloadItem(item.uri);
									}
								}

								// Stop an item that is no longer the current one
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistCurrent || !isCurrent))
								{
									// A PLAYING or STREAMING label left on a track the player is
									// no longer on becomes STOPPED, for example after the player
									// moved from track 2 to track 3.
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}

							// Mark the current item with the player's state
							if (isPlaylistCurrent && isCurrent)
							{
								// The current track's label mirrors the player: playing a stream
								// gives STREAMING, playing otherwise gives PLAYING, paused gives
								// PAUSED.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A player that is neither playing nor paused writes no label,
									// and continue also skips the needUpdate below.
									if (!activity.audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, state);
								needUpdate = true;
							}
						}
					}
				}
				else
				{
					// Same pin and download reconciliation as above, but with no player there are
					// no playback labels to set or clear.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									// Kept pinned: storage available with the file present. Skipping here
									// avoids marking a change.
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
										continue;
									// Reached only when storage is gone or the pinned file is
									// missing.
									activity.audioCacheService.setItemPinned(url, false);
								}
								else
								{
									// Entries in any state other than DOWNLOADED need no work when
									// they are not pinned.
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
										activity.audioCacheService.setItemPinned(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return needUpdate;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a boxed boolean, so this cast and unboxing hold.
			boolean update = (Boolean)result;
			// A cancelled task or a pass with no changes skips the redraw.
			if (isCancelled() == false && update == true)
			{
				// Refresh list so it displays latest cache states
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable is its only use here.
	 */
	private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();

	/**
	 * Gates for the ringtone, notification, alarm and share entries in onTrackContextMenu and
	 * onContextItemSelected, and for the share action in onCreateOptionsMenu. Nothing in this
	 * class assigns them, so they stay true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshList first finds both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * When true and no auto-play track is pending, the first point where playlist and service are
	 * both available plays track 0 and clears the flag.
	 */
	private boolean reloadPlaylist;
	/**
	 * Whether the playlist comes from the playlist manager (load or expand) rather than being
	 * built in place; saved and restored with the instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * serviceBound is set only once onServiceConnected runs; serviceBindRequested is set as soon
	 * as bindService is called, so onStart and playTrack do not bind twice while a connection is
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	
	/**
	 * The refresh action item, kept only while needRefresh is true; progressActive remembers that
	 * the spinner should appear once this item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressActive;
	private boolean needRefresh;
	
	/**
	 * Last text passed to setTrackTitle. It survives recreation through the instance state and is
	 * compared against the no_track string to decide whether a title may be overwritten or
	 * cleared.
	 */
	private String statusText;
	
	/**
	 * The running sync task, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlerel.dev921865.app1029735.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}	

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and is handed to the player, a missing saved playlist triggers an expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist yet or holds one identified as the same as the old list.
				boolean wasPlaying = audioService != null && 
									(audioService.getPlaylist() == null || 
									audioService.getPlaylist().isSameAs(playlist));

				// Modes are captured before the swap and written onto the new list, so a loaded
				// playlist keeps the shuffle and repeat modes currently in effect rather than
				// those stored in its file.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist loadedPlaylist = Audioplayer_1605909976_472ccbbb06_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Playlist loaded, update cached playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// By this point the playlist field already refers to loadedPlaylist, so the
					// matches() check inside compares the service list with the new list itself.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					// Only the LOADED path writes the list back to the file; expansions are
					// started with SAVE_AFTER_EXPANDING, so the EXPANDED path does not save again.
					savePlaylistState();
					if (wasPlaying)
					{
						// Repeats the hand-over done by syncServicePlaylist, which may have
						// returned early when the service holds a different list; here the new
						// list is forced onto the service whenever wasPlaying was true.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					// updatePlaybackUi may start the blinking time label, so a paused player stops
					// it again here to keep the time steady.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.stop();
						}
					}
				}
			}
			else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist file is available, so the playlist is rebuilt from the
				// resource arrays instead.
				expandPlaylist();
			}
			else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same pre-swap capture as in the LOADED branch above.
				boolean wasPlaying = audioService != null && 
									(audioService.getPlaylist() == null || 
									audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist loadedPlaylist = Audioplayer_1605909976_472ccbbb06_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Playlist created, update cached playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// stop animating Action Bar icon
				hideRefreshAction();
			}
			else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra carries a PlaylistStatus constant name; enum valueOf throws
				// IllegalArgumentException for a name that is not a constant.
				String value = intent.getStringExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						// Only an expansion failure needs handling here: it ends the spinner
						// started by expandPlaylist.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, carrying over the current
	// track and player state when the service holds the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is handed over without both a service and a new list. With a service that has no
		// playlist yet, the new list is simply set on it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				// When the service list already matches, the index fix-up below is skipped, but
				// the player state is still copied onto the new list.
				if (!serviceList.matches(playlist))
				{
					// A service playing a different playlist keeps it; this return also skips
					// setPlaylist at the end of the method.
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// The service list's index is kept only when the new list has the track the
					// service is actually on there. Otherwise the service's current item is looked
					// up in the new list, first as an item and then by URL. With no current item,
					// -1 results.
					int currentIndex = serviceList.getCurrentIndex();
					// Worked case: the service is on index 3; if the new list's item 3 is the same
					// track as the service's current item, index 3 is kept, otherwise the item is
					// searched for in the new list.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							// The lookup by object comes first; when that fails, a track with the
							// same URI is accepted as the same entry.
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Lets the new list carry the service's Playing, Paused or Stopped state, which
				// saveListPosition later persists.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// startPosition is reset to 0 with every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Mirrors player broadcasts into the controls and the list. Every broadcast is dropped while
	 * the service is on another playlist, so this activity's controls never show another
	 * playlist's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.ixlerel.dev921865.app1029735.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Stopped:
						// onStop nulls the seek bar, so it is looked up again before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// A stopped player clears the title, except when the title is the no_track
						// message, which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						// While preparing, the title already shows the service's now-playing text
						// and the pause button appears before sound starts.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// updatePlaybackUi sets the seek bar's maximum, the times and the title,
						// and restarts the progress poller while playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.stop();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so the current track's indicator follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev921865.app1029735.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in milliseconds, the same unit updatePlaybackUi uses for the
					// seek bar's maximum, so it can be set as progress directly.
					int millis = intent.getIntExtra("com.ixlerel.dev921865.app1029735.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millis);
					setCurrentTime(TimeFormat.format(millis));
				}			
			}
			else if ("com.ixlerel.dev921865.app1029735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no_track message. A non-empty text arriving
				// while the player is stopped is blanked unless the title currently shows
				// no_track.
				if (value == null || value.length() == 0)
				{
					value = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								value = "";
						}
					}
				}
				setTrackTitle(value);
			}
			else if ("com.ixlerel.dev921865.app1029735.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev921865.app1029735.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title as it is.
				String value = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE");
				if (value != null)
					setTrackTitle(value);
			}
		}
	}

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null checks there make a second onStart register only once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	/**
	 * The trackInfo fields hold the contents of the track info dialog so onPrepareDialog can
	 * refill it and onSaveInstanceState can keep it across recreation.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean trackInfoShowing;
	
	/**
	 * The track whose details are being fetched while the progress dialog is up; cleared when the
	 * lookup ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	/**
	 * URL of the last live stream whose lookup failed. volatile because it is written from the
	 * lookup listeners and read on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Returns true only for a non-null URL that differs from the last failed one, so a station
	 * that just failed is shown with empty station info instead of being queried again. Example:
	 * after a failed lookup of a station URL, a second request for it returns false, while any
	 * other URL returns true.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}
	
	private AudioCacheService audioCacheService;
	/**
	 * Connection to the cache service. Connecting selects and preloads the cache files and only
	 * then starts a sync pass, so the pass runs against the data those calls set up.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and the controller; audioCacheService keeps its last value.
			cacheBound = false;
			audioCacheController = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.preload("Audioplayer_1605909976_472ccbbb06_cache.dat");

			// A fresh task for each connection, because an AsyncTask can execute only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1605909976_472ccbbb06.this;
			cacheSyncTask.execute();
		}
	};
	private AudioCacheController audioCacheController;

	/**
	 * False for a missing service or a null or empty name; otherwise the name is resolved through
	 * the cache service's getFilePath and checked on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when the service holds a playlist the activity's own list identifies as the same; most
	 * playback actions and broadcasts in this class are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, for example visible
	 * then invisible then visible. startBlinking starts it for stopped, preparing and playing
	 * states, and the paused paths stop it.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Samples the player position and re-posts itself through the seek bar every 1000 ms while the
	 * service reports playing; once playback stops, the next run does not re-post, which ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int millis = audioService.getCurrentPosition();
					if (millis != -1)
					{
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormat.format(millis));
					}
					else
					{
						// A position of -1 is passed as progress, which the seek bar clamps to its
						// minimum, while the label shows 0:00.
						seekBar.setProgress(millis);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Both colors are overwritten by applyColors, called at the end of onCreate before controls
	 * are tinted.
	 */
	private int iconColor = -536870913;
	private int accentIconColor = -536870913;

	/**
	 * Connection to the playback service. On connect it refreshes the controls, reconciles the
	 * activity's playlist with the service's, then plays any pending auto-play or reload track,
	 * and finally redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through serviceRef; the audioService null checks
			// below cover a get() that returns null.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.stop();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentList = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this activity's list.
				if (currentList == null || currentList.size() == 0)
				{
					// The service has no playlist yet, give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResuming(false);
				}
				else if (playlist.isSameAs(currentList))
				{
					// Service is holding a copy of our playlist, use the service's version
					playlist = currentList;
					// Adopting the service's object means later changes such as shuffling or
					// moving the current index act on the very list the player uses, and the
					// adapter is pointed at it too.
					audioService.startPosition = 0;
					audioService.setResuming(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentList);
				}

				// An explicit auto-play track takes precedence, and playing it also cancels a
				// pending reload so track 0 is not started afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPlaylist = false;
				}
				else if (reloadPlaylist)
				{
					playTrack(0);
					reloadPlaylist = false;
				}
			}
			
			updateShuffleIndicator(getShuffleModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}
	};

	/**
	 * Called by the adapter for a row tap; negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
			return;
		
		playTrack(position);
		
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the given position current, gives the whole playlist to the service and sends a PLAY
	 * request with that index, then binds if no connection exists yet. The playlist's current
	 * index is moved before the adapter lookup, so it changes even when no item is found and
	 * nothing plays.
	 */
	private void playTrack(int position)
	{
		AudioItem item = null;
		
		if (playlist != null)
			playlist.setCurrentIndex(position);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		
		if (item == null)
			return;
		
		if (audioService != null)
		{
	        // The service gets the list before the PLAY intent, so the TRACK_INDEX extra refers to
	        // positions in this list.
	        audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResuming(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", position);
			startService(intent);

			// Force complete reset of UI
			trackTitleView = null;
			
			// Binding with the same intent lets onServiceConnected refresh the controls once the
			// connection arrives; with a live connection they are refreshed now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1605909976_472ccbbb06_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return  true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return  false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The navigation helper decides from this activity and the "material" style whether a
		// parent screen can be reached.
		return  navHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities come from the activity_000_classes string array resource.
		final Resources resources = getResources();
		String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while list position and player
	 * state use the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlerel.dev921865.app1029735.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// Null only when no preferences object is returned; otherwise a missing key yields OFF,
		// and a stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.RepeatMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		return result;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		// Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default for a missing key.
		Playlist.ShuffleMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		return result;
	}
	
	/**
	 * The saved mode wins. Only when none can be read does it fall back to the playlist's mode,
	 * then the service's mode, then OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same precedence as getRepeatModeOrDefault: saved mode, playlist, service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
	 * stores the mode and shows the optional toast. Switching to SEQUENTIAL only sets the mode;
	 * neither list is shuffled or reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist currentList = null;
		if (audioService != null)
			currentList = audioService.getPlaylist();
		if (currentList != null)
		{
			currentList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle the service playlist when it does not
				// contain the current UI playlist.
				boolean shuffle = true;
				if (playlist != null)
				{
					// The service list is shuffled only when hasSameOrder reports it differs from
					// the just-shuffled activity list; when onServiceConnected adopted the
					// service's list, both fields refer to one object, which has already been
					// shuffled once.
					shuffle = !currentList.hasSameOrder(playlist);
				}

				if (shuffle)
					currentList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so the saved mode is in place before
				// getShuffleModeOrDefault next reads it.
				editor.commit();
			}
		}
		
		// Menu selections pass null and stay silent; only the indicator buttons pass a message.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Sets the repeat mode on the service and on the activity's list, then redraws the indicator,
	 * saves the mode and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent tint, SHUFFLE keeps the current icon in the
	 * plain icon tint, and any other mode falls back to the accent-tinted icon and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentIconColor;
					break;
				case SHUFFLE:
					color = iconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF uses the repeat icon in the accent tint, ONE_TRACK switches to the repeat-one icon, and
	 * ALL_TRACKS uses the repeat icon; the filter applied last, with the chosen color, decides the
	 * final tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentIconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Scrolls to the first fully visible row stored by saveListPosition, or to the top when
	 * nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row plus the list's player state and current track in the
	 * activity's preferences; it does nothing when there is no layout manager.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while a single tall row is cut off, so
			// position 0 is stored instead.
			if (index == -1)
				index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Before Android M there is no separate write-settings grant, so the result is true; from M on
	 * it reflects Settings.System.canWrite.
	 */
	@TargetApi(Build.VERSION_CODES.M) 
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			if (!Settings.System.canWrite(this))
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Remembers the requested sound and track, then asks for confirmation before opening the
	 * system screen that grants this package permission to write settings. The OK button starts
	 * that screen with request code 50, which onActivityResult handles; cancel, the negative
	 * button and dismissal all clear the pending request.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.ixlerel.dev921865.app1029735"));
					    startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, 
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * A device without a TelephonyManager is treated as having a phone; otherwise any phone type
	 * other than NONE counts. The result hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist JSON file, passing the maximum
	 * acceptable age in milliseconds; the outcome comes back to PlaylistManagerReceiver as a
	 * LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1605909976_472ccbbb06_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", "Audioplayer_1605909976_472ccbbb06_playlist.json");
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * True only for the MEDIA_MOUNTED state; read-only or unmounted storage gives false.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean result = false;
		String storageState = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * -1 means no pending request. These two survive the confirm dialogs, the settings screen and
	 * the permission prompt, and every path that ends a request resets both.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Checks the external storage permission and then sets the
	 * ringtone, notification or alarm sound.
	 */
	private void setSoundIfPermitted(final int type, final int trackIndex)
	{
		// Stored first so the dialog listener and onRequestPermissionsResult can resume this
		// request later.
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system asks for one; otherwise the
			// permission is requested straight away. Either way the request code equals the menu
			// group type, 1, 2 or 3, which onRequestPermissionsResult maps back.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
				return;
			}
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audioplayer_1605909976_472ccbbb06.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
			
			showConfirmDialog(getString(R.string.file_save_permission_request), listener, 
					new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			});
		}
		else
		{
			// Menu group 1 is the ringtone, 2 the notification sound and 3 the alarm sound; these
			// are not the RingtoneManager constants, so they are translated here.
			switch (type)
			{
				case 1: 
				{
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			
			// Permission was already held and the sound has been dealt with, so the pending
			// request ends here.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	
	/**
	 * Checks in order: mounted storage, a playlist, a valid index, a non-live track, and for a
	 * ringtone a phone; each failure shows a long toast. When all pass, the item, the playlist
	 * folder and the type are sent to SetRingtoneService.
	 */
	private void setSound(int trackIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
				{
					if (!hasCellularPhone())
					{
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Intent ring = new Intent(this, SetRingtoneService.class);
					ring.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.AUDIO_ITEM", item);		
					ring.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ring.putExtra("com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ring);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1 to 3 come from setSoundIfPermitted and map to the RingtoneManager type; any
	 * other code goes to the superclass. The pending request is cleared on every path, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], 
			int[] grantResults)
	{
		int requestedType = -1;
		switch (requestCode)
		{
			case 1:
			{
				requestedType = RingtoneManager.TYPE_RINGTONE;
				break;
			}
			case 2:
			{
				requestedType = RingtoneManager.TYPE_NOTIFICATION;
				break;
			}
			case 3:
			{
				requestedType = RingtoneManager.TYPE_ALARM;
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);			
				break;
			}
		}
		
		if (requestedType != -1)
		{
			// An empty grant array, which happens when the prompt is interrupted, counts as a
			// refusal.
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted
				setSound(pendingTrackIndex, requestedType);
			}
		}

		// Reset pending ringtone
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Request code 50 comes back from the write-settings screen; with the grant now present, the
	 * flow continues to the storage permission step, and without it the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					setSoundIfPermitted(pendingSoundType, pendingTrackIndex);
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and the list, restores dialog and status state, reads the auto-play
		// extra, then either starts a playlist load through the manager or builds the playlist
		// directly; binding to the services waits until onStart.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1605909976_472ccbbb06_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// NO_ID keeps the id declared in the music_controls layout on the inflated view
			// instead of giving it the stub's id.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Later code calls recyclerView.getAdapter() without a null check, so the layout must
		// contain this recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app's label as not yet resolved.
		if (appLabelRes == -1)
			appLabelRes = ResourceHelper.getAppLabelRes(this);
		
		boolean showingTrackInfo;
		if (savedInstanceState != null)
		{
			// A saved pendingTrackItem means a metadata lookup was in progress, so the info dialog
			// counts as showing even if its own flag was false.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingTrackItem != null)
	    		showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title also restores statusText, which decides later whether the title
			// may be overwritten.
			if (statusText != null)
				setTrackTitle(statusText);
			
			// Recover status of the progress view so we can display it again
			// if need be.
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfo = false;
		}
		
		Intent intent = getIntent();		
		if (intent != null)
		{
			// -1 means no auto-play request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPlaylist = false;
		// When the manager is idle, the playlist is either requested from it or built here; when
		// it is busy, the result will arrive as a broadcast and only the flags are set up.
		if (!Audioplayer_1605909976_472ccbbb06_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1605909976_472ccbbb06_track_types, R.array.Audioplayer_1605909976_472ccbbb06_track_files);

			// Kick off playlist load if it was not loaded this run.
			if (playlistExpandable)
			{
				// Keeps the refresh action in the menu for expandable playlists.
				needRefresh = true;
				// A normal start accepts a saved file up to 86400000 ms old, which is 24 hours;
				// when a track info dialog is being restored, 0 is passed instead.
				loadPlaylistFile(!trackInfoShowing && !showingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist comes straight from the resource arrays, using the
				// same folder and id that expandPlaylist gives the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audioplayer_1605909976_472ccbbb06/playlist_1";
				builder = builder.fromResources(this, 
						R.array.Audioplayer_1605909976_472ccbbb06_track_files, 
						R.array.Audioplayer_1605909976_472ccbbb06_track_titles, 
						R.array.Audioplayer_1605909976_472ccbbb06_track_descriptions, 
						R.array.Audioplayer_1605909976_472ccbbb06_track_types);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				
				// Use the saved modes, or the existing playlist's modes.
				builder.shuffleMode = getShuffleModeOrDefault();
				builder.repeatMode = getRepeatModeOrDefault();
				
				// The class name is the playlist id, which isSameAs and the service use to
				// recognise this playlist.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the saved expandable flag is kept; on a fresh start it is worked
			// out again and the refresh action shows only for expandable playlists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1605909976_472ccbbb06_track_types, R.array.Audioplayer_1605909976_472ccbbb06_track_files);
				needRefresh = playlistExpandable;
			}
			
			// Shows the spinner again when an expansion is still running, for example after a
			// rotation.
			if (Audioplayer_1605909976_472ccbbb06_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Set the hardware volume keys to control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation time is kept in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyColors to derive the icon color from the toolbar theme.
		applyColors(-1);
	}

	private int lastRotation = -1;

	/**
	 * If the menu has not been created yet, progressActive records that the spinner is wanted and
	 * onCreateOptionsMenu shows it. Example: an expansion started in onCreate sets progressActive
	 * to true, and the later menu creation turns the spinner on.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		progressActive = (refreshMenuItem == null);
	}
	
	/**
	 * Also clears progressActive, so a later menu creation does not show the spinner again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressActive = false;
	}
	
	private int toolbarColor;
	
	/**
	 * A baseColor of -1 derives the icon color from the toolbar theme's contrast color; if the
	 * theme has no toolbar style, iconColor keeps its earlier value. The accent color is then the
	 * theme's tint of that icon color, and the controls, labels and indicators are tinted with
	 * these two colors.
	 */
	private void applyColors(int baseColor)
	{
		if (baseColor == -1)
		{
			int wrapperId = ThemeUtils.themeStyle(this, R.attr.toolbar_theme);
			if (wrapperId != 0)
			{
				Context themeWrapper = ThemeUtils.getThemeWrapper(this, wrapperId);
				int contrast = ThemeUtils.contrastOf(themeWrapper);
				baseColor = contrast;
				iconColor = contrast;
			}
		}
		else
		{
			iconColor = baseColor;
		}
		
		accentIconColor = iconColor;

		int wrapperId = ThemeUtils.themeStyle(this, R.attr.toolbar_theme);
		if (wrapperId != 0)
		{
			Context themeWrapper = ThemeUtils.getThemeWrapper(this, wrapperId);
			accentIconColor = ThemeUtils.tint(themeWrapper, iconColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(iconColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shufflePlaylist = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shufflePlaylist != null)
		{
			shufflePlaylist.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatPlaylist = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatPlaylist != null)
		{
			repeatPlaylist.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolBg, int toolFg)
	{
		// -1 means no toolbar background color; then the control bar keeps its layout background.
		if (toolBg != -1)
		{
			toolbarColor = toolBg;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		
		// The toolbar's foreground color becomes the icon color; a value of -1 falls back to the
		// theme-derived color.
		applyColors(toolFg);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Id 2 is the track info dialog, filled in by onPrepareDialog, and id 3 is the indeterminate
	 * progress dialog shown during a metadata lookup; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
		        dialog = new AlertDialog.Builder(this)
		        .setCancelable(true)
		        .setView(trackInfoView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	// Both closing paths clear trackInfoShowing, so the dialog is not restored
		            	// on the next recreation.
		            	trackInfoShowing = false;
		            }
		        })
		        .setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
		            	trackInfoShowing = false;
					}
				})
		        .create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the lookup and drops the pending item;
						// removeDialog makes the next showDialog(3) build a fresh dialog.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;			
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
		// For id 2, each field's heading, line and value are shown only when the field has text.
		// For id 3, preparing the dialog is what starts the metadata lookup for pendingTrackItem.
		super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
            	// The fields are filled only while trackInfoShowing is true, so a dialog prepared
            	// after being dismissed is left as it is.
            	if (trackInfoShowing && trackInfoView != null)
            	{
                	View titleHeader = trackInfoView.findViewById(R.id.title_text);
                	if (titleHeader != null)
                	{
                		TextView titleValue = (TextView)titleHeader;
                		// An empty or null title shows the track_has_no_title text instead.
                		titleValue.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                	}

                	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                	View artistLine = trackInfoView.findViewById(R.id.artist_line);
                	View artistText = trackInfoView.findViewById(R.id.artist_text);
                	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                	{
                		if (artistHeading != null)
                			artistHeading.setVisibility(View.VISIBLE);
                    	if (artistLine != null)
                    		artistLine.setVisibility(View.VISIBLE);
                    	if (artistText != null)
                    	{
                    		TextView artistValue = (TextView)artistText;
                    		artistValue.setText(trackInfoArtist);
                    		artistValue.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (artistHeading != null)
                			artistHeading.setVisibility(View.GONE);
                    	if (artistLine != null)
                    		artistLine.setVisibility(View.GONE);
                    	if (artistText != null)
                    		artistText.setVisibility(View.GONE);
                	}

                	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                	View albumLine = trackInfoView.findViewById(R.id.album_line);
                	View albumText = trackInfoView.findViewById(R.id.album_text);
                	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                	{
                		if (albumHeading != null)
                			albumHeading.setVisibility(View.VISIBLE);
                    	if (albumLine != null)
                    		albumLine.setVisibility(View.VISIBLE);
                    	if (albumText != null)
                    	{
                    		TextView albumValue = (TextView)albumText;
                    		albumValue.setText(trackInfoAlbum);
                    		albumValue.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (albumHeading != null)
                			albumHeading.setVisibility(View.GONE);
                    	if (albumLine != null)
                    		albumLine.setVisibility(View.GONE);
                    	if (albumText != null)
                    		albumText.setVisibility(View.GONE);
                	}

                	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                	View yearLine = trackInfoView.findViewById(R.id.year_line);
                	View yearText = trackInfoView.findViewById(R.id.year_text);
                	if (trackInfoYear != null && trackInfoYear.length() > 0)
                	{
                		if (yearHeading != null)
                			yearHeading.setVisibility(View.VISIBLE);
                    	if (yearLine != null)
                    		yearLine.setVisibility(View.VISIBLE);
                    	if (yearText != null)
                    	{
                    		TextView yearValue = (TextView)yearText;
                    		yearValue.setText(trackInfoYear);
                    		yearValue.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (yearHeading != null)
                			yearHeading.setVisibility(View.GONE);
                    	if (yearLine != null)
                    		yearLine.setVisibility(View.GONE);
                    	if (yearText != null)
                    		yearText.setVisibility(View.GONE);
                	}

                	View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                	View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
                	View stationText = trackInfoView.findViewById(R.id.shoutcast_text);
                	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                	{
                		if (stationHeading != null)
                			stationHeading.setVisibility(View.VISIBLE);
                    	if (stationLine != null)
                    		stationLine.setVisibility(View.VISIBLE);
                    	if (stationText != null)
                    	{
                    		TextView stationValue = (TextView)stationText;
                    		stationValue.setText(trackInfoShoutcast);
                    		stationValue.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (stationHeading != null)
                			stationHeading.setVisibility(View.GONE);
                    	if (stationLine != null)
                    		stationLine.setVisibility(View.GONE);
                    	if (stationText != null)
                    		stationText.setVisibility(View.GONE);
                	}

                	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                	View descriptionText = trackInfoView.findViewById(R.id.description_text);
                	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                	{
                		if (descriptionHeading != null)
                			descriptionHeading.setVisibility(View.VISIBLE);
                    	if (descriptionLine != null)
                    		descriptionLine.setVisibility(View.VISIBLE);
                    	if (descriptionText != null)
                    	{
                    		TextView descriptionValue = (TextView)descriptionText;
                    		descriptionValue.setText(trackInfoDescription);
                    		descriptionValue.setVisibility(View.VISIBLE);

                    		final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    		if (scroll != null)
                    		{ 
                    			// Restore the saved scroll position
                    			scroll.post(new Runnable()
                    			{
                    				@Override
                    				public void run()
                    				{
                    					// Posted so the scroll happens after the ScrollView has
                    					// laid out the new text, restoring the position saved in
                    					// onSaveInstanceState.
                    					scroll.scrollTo(0, trackInfoScrollY);
                    				}
                    			});
                    		}
                    	}
                	}
                	else
                	{
                		if (descriptionHeading != null)
                			descriptionHeading.setVisibility(View.GONE);
                    	if (descriptionLine != null)
                    		descriptionLine.setVisibility(View.GONE);
                    	if (descriptionText != null)
                    		descriptionText.setVisibility(View.GONE);
                	}
            	}
                break;
            }
            case 3:
                if (pendingTrackItem != null)
                {
                    // Live streams are queried for station details unless this station just
                    // failed, in which case the dialog shows empty station info at once.
                    if (pendingTrackItem.source.isLiveStream())
                    {
                        if (isNewBadHtml(pendingTrackItem.uri))
                        {
                        	AudioItem stationItem = pendingTrackItem;

                            StreamInfoListener listener = new StreamInfoListener(this, stationItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(stationItem.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                    	AudioItem trackItem = pendingTrackItem;

                    	TrackMetadataCallback callback = new TrackMetadataCallback(this, trackItem);
                        
                    	// Bundled assets are read through an asset file descriptor; anything else
                    	// is passed to ChannelInfoTask as a URI.
                    	if (trackItem.isAsset())
                        {
                        	AssetInfoTask task = new AssetInfoTask(callback);
                            this.metadataTask = task;
                            try
                            {
                                String fileUrl = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                
                                // Asset paths are relative to the playlist folder: with folder
                                // "Audioplayer_1605909976_472ccbbb06/playlist_1" and uri
                                // "song.mp3" the asset opened is
                                // "Audioplayer_1605909976_472ccbbb06/playlist_1/song.mp3".
                                if (folder != null && !"".equals(folder))
                                	fileUrl = folder + "/" + fileUrl;
                                
                                AssetFileDescriptor fd = getAssets().openFd(fileUrl);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                // The removal is posted so it runs after onPrepareDialog returns
                                // rather than while this dialog is still being prepared.
                                if (handler != null)
                                	handler.post(new TrackErrorRunnable(this, trackItem));
                            }
                        }
                    	else
                        {
                        	ChannelInfoTask task = new ChannelInfoTask(callback);
                            this.metadataTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
    				// With no pending item, the progress dialog is removed as soon as this
    				// preparation returns.
    				if (handler != null) 
                		handler.post(new NoPendingTrackRunnable(this));
                }
                break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is always shown in the toolbar with the share icon, or removed entirely
		// when sharing is turned off.
		if (showShareMenuItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists, and refreshMenuItem is nulled
		// otherwise so showRefreshAction and hideRefreshAction leave the menu alone.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The superclass overload receives the inflater and the menu to finish the toolbar menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean result = false;
		
	    switch (menuItem.getItemId())
	    {
	    	case R.id.goto_current_track:
	    	{
        		// Always shows the no_current_track message.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	        result = true;
    	        break;
	    	}
			case R.id.refresh:
			{
				// The list position is saved first because the expanded playlist reloads the list,
				// and refreshList restores the position from preferences.
				saveListPosition();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

		        result = true;
		        break;
			}
			case R.id.repeat_mode_all:
			{
				// The repeat entries do nothing without a playlist and then fall through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
	        case R.id.share:
	        {
	        	// Built from the service's track when it has one; otherwise from the playlist's
	        	// current item; otherwise from the app's name.
	        	String shareText = "";
	        	// Example: with now-playing text "Song" and a shareable URI, the text is the
	        	// listening_to string built from "Song", followed by a space and the URI.
	        	if (audioService != null && audioService.hasTrack())
				{
	        		String value = audioService.getNowPlayingText();
					if (value != null && value.length() > 0)
					{
						if (!value.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, value);
					}
					
					AudioItem item = audioService.getCurrentItem();
		    	
					if (item != null && item.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += item.uri;
					}
				}
	        	else if (playlist != null && playlist.getCurrentIndex() != -1)
	        	{
	        		shareText = describeTrack(playlist.getCurrentItem());
	        	}

	        	if (shareText.length() == 0)
	        		shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes));
	    		
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		        startActivity(intent);
		        
		        result = true;
		        break;
	        }
			case R.id.shuffle_mode_off:
			{
				// The shuffle entries leave result false, so the superclass call still runs for
				// them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Sent as a service command so the service handles stopping itself.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
		        result = true;
		        break;
			}
			default:
				break;
	    }
	    
	    return (result || super.onOptionsItemSelected(menuItem));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entry matching the current shuffle mode each time the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				int id = (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				// OFF and any mode not listed below check the repeat-off entry.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				
				int id = R.id.repeat_mode_off;
				
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to an expandable playlist, the manager's stored status decides: EXPANDED
		// expands again, SAVED reloads the file if it is at most 86400000 ms (24 hours) old, and
		// any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audioplayer_1605909976_472ccbbb06_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancelling with interruption stops a running lookup, and the listeners hold the activity
		// weakly, so a finished lookup cannot reach this activity afterwards.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	
		super.onDestroy();
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate restores: the pending lookup item, the last failed station, the info
        // dialog contents and scroll offset, the spinner and refresh flags, the expandable flag
        // and the title text.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

    	// The scroll offset is read from the dialog only while it is showing; otherwise no offset
    	// is written and onCreate restores 0.
    	if (trackInfoShowing && trackInfoView != null)
    	{
    		View scrollArea = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollArea != null)
    		{
    			trackInfoScrollY = scrollArea.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	// Preserve progress view state 
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }

	/**
	 * One Toast is reused, so rapid toggles replace the visible message instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;

		if (toastObject == null)
			toastObject = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toastObject != null)
		{
			toastObject.setText(message);
			toastObject.show();
		}
	}

	private Toast toastObject = null;
	
	private AudioService audioService;

	/**
	 * Play, pause and stop are sent to the service as start commands; prev and next go to the
	 * service only while it plays this playlist, and otherwise just move the list's current index.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
		        // The service is given this playlist before the PLAY request, and the index sent
		        // is the list's current index, or 0 with no playlist.
		        audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

		        String action = audioService.getPlayAction();
				
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While another playlist is playing, prev only moves this list's current index and
			// redraws the rows, leaving playback untouched.
			if (isPlayingCurrentPlaylist())
	        {
	        	String action = audioService.getPrevAction();
	        	Intent intent = new Intent(action, null, this, audioService.getClass());
	        	startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
		        else
		        {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}

		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
	        {
	        	String action = audioService.getNextAction();
	        	Intent intent = new Intent(action, null, this, audioService.getClass());
	        	startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
		        else
		        {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle the shuffle mode.
			if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// The toast message tells the user which way the toggle went.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
			switch (repeatMode)
			{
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
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file. The manager first receives a builder playlist with this activity's folder, id
	 * and modes but without the track resources, whose ids travel as intent extras; the result
	 * returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shown here stays until
	 * then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1605909976_472ccbbb06_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audioplayer_1605909976_472ccbbb06/playlist_1";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.id = getClass().getName();
		Audioplayer_1605909976_472ccbbb06_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1605909976_472ccbbb06_track_files);
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1605909976_472ccbbb06_track_titles);
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605909976_472ccbbb06_track_descriptions);
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1605909976_472ccbbb06_track_types);
		
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", "Audioplayer_1605909976_472ccbbb06_playlist.json");
		intent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Does nothing until timeCurrentView has been looked up by setCurrentTime, and starts with the
	 * label visible.
	 */
	private void startBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Writes the current playlist to the same JSON file that loadPlaylistFile reads.
	 */
	private void savePlaylistState()
	{
		Intent saveIntent = new Intent("com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1605909976_472ccbbb06_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev921865.app1029735.PlaylistManager.extra.FILENAME", "Audioplayer_1605909976_472ccbbb06_playlist.json");
		
		// The playlist is handed over through the manager, not the intent
		Audioplayer_1605909976_472ccbbb06_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on every pause so the list reopens at the same row.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Creates the adapter the first time, with this activity as its listeners, or points the
	 * existing adapter at the current playlist, then restores the saved row. When a service is
	 * connected it also handles a pending auto-play or reload request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1605909976_472ccbbb06));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
	        if (autoPlayTrack >= 0)
	        {
	        	boolean same = playlist.isSameAs(audioService.getPlaylist());
	        	// && binds tighter than ||, so this reads isStopped() || (isPaused() && !same). A
	        	// stopped service always plays the track, so auto-play never interrupts playback. A
	        	// paused one plays it only when it holds a different playlist. The auto-play request
	        	// is consumed whether or not it played.
	        	if (audioService.isStopped() || audioService.isPaused() && !same)
	        	{
	        		playTrack(autoPlayTrack);
	        	}
	        	autoPlayTrack = -1;
	        	reloadPlaylist = false;
	        }
	        else if (reloadPlaylist)
	        {
	        	boolean same = playlist.isSameAs(audioService.getPlaylist());
	        	if (audioService.isStopped() || audioService.isPaused() && !same)
	        	{
	        		playTrack(0);
	        	}
	        	reloadPlaylist = false;
	        }
		}
	}
	
	/**
	 * The pause button is shown only when the caller reports playing and the service is on this
	 * playlist; in every other case the play button is shown. Example: playing another playlist
	 * passes true, but the playlist check turns it into false.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isActive = playing;
		
		if (isActive)
			isActive = isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isActive)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updatePlaybackUi()
	{
		// Looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls are live only while the service plays this playlist; otherwise they are
			// reset to a disabled, zeroed state with the no_track title.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{		
					// The seek bar's maximum is the track duration in milliseconds, the same unit
					// the position updates use.
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only after playTrack or onStop has nulled the view,
					// or when no title or only the no_track message is shown, so a status or error
					// text set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int millis = audioService.getCurrentPosition();
					if (millis != -1)
					{
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormat.format(millis));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A user drag seeks only while this playlist is playing, but the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Passes the raw playing flag; updatePlayPauseButtons applies the playlist check
				// again itself.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				// The blinking time label marks that nothing from this playlist is playing.
				startBlinking();

				// Let's make sure the list reflects the latest state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The label is looked up once and cached; a missing label makes this do nothing.
	 */
	private void setCurrentTime(String value)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so saved state still records
	 * the latest text.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}
	
	private void setTotalTime(String value)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(value);
	}

	/**
	 * Context menu entries carry the track position as their item id and the action as their group
	 * id; -1 and unknown groups go to the superclass. onTrackContextMenu adds groups 6, 1, 2, 3
	 * and 4; the other groups handled here cover downloading, cancelling, playing, pausing,
	 * stopping, resetting and deleting a track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		else
		{
	        switch(item.getGroupId())
	        {
	        	case 1:
	        		if (showRingtoneOption)
	        		{
		        		// The write-settings grant is checked first; the storage permission step
		        		// follows in setSoundIfPermitted.
		        		if (canWriteSettings() == false)
		        			requestWriteSettings(1, position);
		        		else
		        			setSoundIfPermitted(1, position);
	        		}
	        		break;
	        	case 2:
	        		if (showNotificationOption)
	        		{
		        		if (canWriteSettings() == false)
		        			requestWriteSettings(2, position);
		        		else
		        			setSoundIfPermitted(2, position);
	        		}
	        		break;
	        	case 3:
	        		if (showAlarmOption)
	        		{
		        		if (canWriteSettings() == false)
		        			requestWriteSettings(3, position);
		        		else
		        			setSoundIfPermitted(3, position);
	        		}
	        		break;
	        	case 4:
	        	{
	        		if (showShareOption)
	        		{
						Intent intent = null;
						
		        		if (playlist != null)
		        		{
			        		AudioItem contextItem = playlist.getItem(position);
			        		if (contextItem != null)
			        		{
				        	    String text = describeTrack(contextItem);
				        	    if (text.length() == 0)
				        	    {
				        	    	text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes));
				        	    }
				        	    
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
			        		}
			        		else
			        		{
			        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        		}
		        		}
		        		else
		        		{
		        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        		}
		        		
		        		if (intent != null)
		        			startActivity(intent);
	        		}
	        		break;
	        	}
	        	case 6:
	        		if (playlist != null)
	        		{
		        		AudioItem contextItem = playlist.getItem(position);
		        		if (contextItem != null)
		        		{
		        			// The pending item is set before showDialog(3), because preparing that
		        			// dialog starts the lookup for it.
		        			pendingTrackItem = contextItem;
		                    showDialog(3);
		        		}
	        		}
	        		break;
	        	case 11:
	        	{
	        		if (playlist != null)
	        		{
		        		AudioItem contextItem = playlist.getItem(position);
		        		// Only remote tracks that are not live streams can be downloaded before
		        		// playing.
		        		if (contextItem != null && contextItem.isRemote() && !contextItem.source.isLiveStream())
		        		{
		        			// Used as the request code of the play PendingIntent built below.
		        			final int notifyId = NotificationIds.nextId();
		        			
		        			final Playlist currentList = playlist;
		        			final String trackTitle = contextItem.title;

		        			Intent playIntent = new Intent("com.ixlerel.dev921865.app1029735.audio.action.PLAY", null, this, AudioService.class);
		            		playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.TRACK_INDEX", position);
		            		playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
	        				if (currentList != null)
	        					playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_ID", currentList.id);
	        				// The prefix and the load intent let the play request reach this
	        				// playlist through its manager.
	        				playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1605909976_472ccbbb06_PlaylistManager.getActionPrefix());
	        				
	        				if (trackTitle != null && !trackTitle.isEmpty())
	        				{
	        					playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.TITLE", trackTitle);
	        				}

	        				Intent loadIntent = Audioplayer_1605909976_472ccbbb06_PlaylistManager.createLoadIntent(this, "Audioplayer_1605909976_472ccbbb06_playlist.json");
	        				// Wrapped as a PendingIntent so the receiver can start the playlist
	        				// load later on this app's behalf.
	        				playIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

							PendingIntent pendingPlay = PendingIntent.getService(this, notifyId, playIntent, 0);
							if (pendingPlay != null)
							{
								// A connected cache service is called directly; otherwise the
								// download, with its autoplay intent, is sent as a command to
								// AudioCacheService.
								if (audioCacheService != null)
									audioCacheService.download(contextItem.uri, false, true, pendingPlay);
								else
								{
									Intent cacheDownloadIntent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheDownloadIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", contextItem.uri);
									cacheDownloadIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", true);
									cacheDownloadIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT", pendingPlay);
									
									startService(cacheDownloadIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
		        		}
	        		}
	    			break;
	        	}
	        	case 12:
	        	{
	        		if (playlist != null)
	        		{
		        		AudioItem contextItem = playlist.getItem(position);
		        		// The plain download has the same remote and non-live requirement as
		        		// download-and-play, but no autoplay.
		        		if (contextItem != null && contextItem.isRemote() && !contextItem.source.isLiveStream())
		        		{
							if (audioCacheService != null)
								audioCacheService.downloadItem(contextItem.uri);
							else
							{
								Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", contextItem.uri);
								intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", false);
								
								startService(intent);
							}
		        		}
	        		}
	        		break;
	        	}
	        	case 13:
	        	{
	        		// Cancelling needs a connected cache service; without one this entry does
	        		// nothing.
	        		if (playlist != null && audioCacheService != null)
	        		{
		        		AudioItem contextItem = playlist.getItem(position);
		        		if (contextItem != null)
						{
							audioCacheService.cancelDownload(contextItem.uri);
						}
	        		}
	        		break;
	        	}
	        	case 14:
	        	case 15:
	        	{
	        		// Groups 14 and 15 both play the selected track.
	        		playTrack(position);

	        		analyticsEventName();
	        		getActivityTitleForAnalytics();
	        		break;
	        	}
	        	case 16:
	        	{
	    			if (audioService != null && playlist != null)
	    			{
	            		// Pause applies only when the service plays this playlist and the selected
	            		// row is its current track.
	            		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	            		{
	            			audioService.startPosition = 0;
	            			audioService.setResuming(false);

	            			Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    		        startService(i);
	            		}
	    			}
	        		break;
	        	}
	        	case 17:
	        	{
	    			if (audioService != null && playlist != null)
	    			{
	            		// Stop has the same rule as pause: only for the current track of the
	            		// playlist the service is playing.
	            		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	            		{
	            			audioService.startPosition = 0;
	            			audioService.setResuming(false);

	            			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		        startService(i);
	            		}
	    			}
	        		break;
	        	}
	        	case 18:
	        	{
					boolean refresh = false;
					
	        		// Used when re-caching a new version of the selected item
	    			if (audioService != null && playlist != null)
	    			{
	            		// For the current track, playback is also rewound to the start; in both
	            		// cases the cached size is set to 0 only when a cache service is
	            		// connected.
	            		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	            		{
	            			audioService.startPosition = 0;
	            			audioService.setResuming(false);
	            			audioService.seekTo(0);
	            			
	            			if (audioCacheService != null)
	            				audioCacheService.setItemSize(playlist.getUri(position), 0);
							refresh = true;
	            		}
	            		else
	            		{
	            			if (audioCacheService != null)
	            			{
		            			audioCacheService.setItemSize(playlist.getUri(position), 0);
								refresh = true;
	            			}
	            		}
	
						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
	    			}

	        		break;
	        	}
	        	case 19:
	        	{
					if (playlist != null)
					{
						AudioItem contextItem = playlist.getItem(position);
						if (contextItem != null)
						{
							// Deleting uses the connected cache service, or a DELETE command to
							// AudioCacheService when it is not bound.
							if (audioCacheService != null)
								audioCacheService.deleteItem(contextItem.uri);
							else
							{
								Intent intent = new Intent("com.ixlerel.dev921865.app1029735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", contextItem.uri);
								
								startService(intent);
							}
						}
					}

	        		break;
	        	}
	        	default:
	        		return super.onContextItemSelected(item);
	        }
		}
        return true;
	}
	
	/**
	 * Builds the row's context menu with the position as item id and the action as group id. An
	 * invalid position or missing playlist leaves the menu empty; the ringtone entry also requires
	 * a phone.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasCellularPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Builds the share text: the title with album, artist and year in parentheses, followed by the
	 * URI when it is shareable, or the URI alone when there is no title, all wrapped in the
	 * listening_to string. Example: title "Song", album "A", no artist, year "1999" gives "Song
	 * (A, 1999)".
	 */
	private String describeTrack(AudioItem item)
	{
		String shareText = "";
		
		if (item != null)
		{
			String value = item.title;
			if (value != null && value.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean addedAlbum = false;
				if (album != null && album.length() > 0)
					addedAlbum = true;
				
				boolean addedArtist = false;
				if (artist != null && artist.length() > 0)
					addedArtist = true;
			
				boolean addedYear = false;
				if (year != null && year.length() > 0)
					addedYear = true;

				if (addedAlbum || addedArtist || addedYear)
				{
					value += " (";
					
					// The list order is album, artist, year, each separated by ", " and each added
					// only when non-empty.
					if (addedAlbum)
					{
						value += album;
						if (addedArtist)
							value += ", " + artist;
						if (addedYear)
							value += ", " + year;
					}
					else if (addedArtist)
					{
						value += artist;
						if (addedYear)
							value += ", " + year;
					}
					else if (addedYear)
					{
						value += year;
					}

					value += ")";
				}
				
				if (item.hasShareableUri())
					shareText = (value.length() > 0 ? value + " " : value) + item.uri;
				else
					shareText = value;
			}
			else
			{
				value = item.uri;
				if (value != null && value.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, shareText);
	}
	
	/**
	 * -1 marks the label as not yet resolved; onCreate resolves it once.
	 */
	int appLabelRes = -1;
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Retries loading the content ad into the same layout when the superclass asks for a
		// delayed load.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Get preferences - player type etc.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// The player is bound only once per start cycle; a bind already requested by playTrack
		// counts as well.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			
			Intent intent = new Intent("com.ixlerel.dev921865.app1029735.audio.action.START", null, this, AudioService.class);
			// The START action and player type 0 describe the bind request to the service.
			intent.putExtra("com.ixlerel.dev921865.app1029735.extra.PLAYER_TYPE", 0);
								
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and onStop unbinds it on every stop, keeping
		// the two balanced.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Always register for broadcasts since onResume/onPause doesn't get called all the time.
		if (audioServiceReceiver == null)
		{
			String [] intents = new String[] {
					"com.ixlerel.dev921865.app1029735.broadcast.STATE_CHANGED",
					"com.ixlerel.dev921865.app1029735.broadcast.NOW_PLAYING_TEXT_CHANGED", 
					"com.ixlerel.dev921865.app1029735.broadcast.POSITION_CHANGED", 
					"com.ixlerel.dev921865.app1029735.broadcast.TRACK_CHANGED",
					"com.ixlerel.dev921865.app1029735.broadcast.ERROR"
			};
			IntentFilter intentFilter = new IntentFilter();
			for (String k : intents)
				intentFilter.addAction(k);
			// Local broadcasts carrying the default category are matched.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			String [] intents = new String[] {
					"com.ixlerel.dev921865.app1029735.SetRingtoneService.RINGTONE_SET", 
					"com.ixlerel.dev921865.app1029735.SetRingtoneService.ERROR"
			};
			IntentFilter intentFilter = new IntentFilter();
			for (String s : intents)
				intentFilter.addAction(s);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			String [] intents = new String[] {
					"com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_LOADED", 
					"com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.ixlerel.dev921865.app1029735.Audioplayer_1605909976_472ccbbb06.PlaylistManager.broadcast.ERROR"
			};
			IntentFilter intentFilter = new IntentFilter();
			for (String s : intents)
				intentFilter.addAction(s);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Brings the controls up to date before any service connection arrives.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		// Saves the playlist, cancels the sync pass, unbinds both services, unregisters all three
		// receivers and forgets cached views, so the next onStart starts from a clean state.
		super.onStop();
		
		// Save the playlist unless the manager is still saving or expanding it
		if (playlistExpandable)
		{
			// The playlist is saved only for expandable playlists, and not while the manager is
			// still saving or expanding it.
			if (!Audioplayer_1605909976_472ccbbb06_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistState();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbound unconditionally because onStart always binds the cache service.
		unbindService(cacheServiceConnection);
		
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);              
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes the next updatePlaybackUi look the views up again and rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;
		
		// Stopping also ends the refresh spinner; a still-running expansion shows it again in
		// onCreate or when its result arrives.
		hideRefreshAction();
	}

	/**
	 * Read in onStart from the podcast preferences; STREAM until then.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	@Override
	protected void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as being kept across a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Receives the result of a station lookup. The activity is held weakly, so a lookup that
	 * finishes after the activity is gone does nothing. A null result or an error records the
	 * station URL in lastBadHtml, so the next request for that station is shown without a new
	 * lookup.
	 */
	private class StreamInfoListener extends MetadataTask.TaskListener 
	{
		WeakReference<Audioplayer_1605909976_472ccbbb06> activityRef;
		AudioItem stationItem;
		
		public StreamInfoListener(Audioplayer_1605909976_472ccbbb06 activity, AudioItem item)
		{
			activityRef = new WeakReference<Audioplayer_1605909976_472ccbbb06>(activity);
			stationItem = item;
		}
 
		@Override
		public void onFinished(ShoutcastInfo result) 
		{
			Audioplayer_1605909976_472ccbbb06 activity = activityRef.get();
			if (activity != null)
			{
				if (result != null)
	            {
	                activity.showTrackInfo(stationItem, result);
	            }
				else
	            {
	            	activity.lastBadHtml = stationItem.uri;
	            	activity.metadataTask = null;
	            	activity.pendingTrackItem = null;
	            	activity.removeDialog(3);
	            }
			}
		}
 
		@Override
		public void onError() 
		{
			Audioplayer_1605909976_472ccbbb06 activity = activityRef.get();
			if (activity != null)
			{
            	activity.lastBadHtml = stationItem.uri;
				activity.metadataTask = null;
				activity.pendingTrackItem = null;
				activity.removeDialog(3);
			}
		}
	}
	
	/**
	 * Receives the result of a track lookup, with the same weak reference handling as
	 * StreamInfoListener but without recording failed URLs, so a failed track can be queried
	 * again.
	 */
	private class TrackMetadataCallback extends MetadataTask.TaskListener 
    {
		WeakReference<Audioplayer_1605909976_472ccbbb06> activityRef;
		AudioItem trackItem;
		
		public TrackMetadataCallback(Audioplayer_1605909976_472ccbbb06 activity, AudioItem item)
		{
			activityRef = new WeakReference<Audioplayer_1605909976_472ccbbb06>(activity);
			trackItem = item;
		}
        
        @Override
        public void onFinished(ShoutcastInfo result) 
        {
			Audioplayer_1605909976_472ccbbb06 activity = activityRef.get();
			if (activity != null)
			{
				if (result != null)
	            {         	
	                activity.showTrackInfo(trackItem, result);
	            }
	            else
	            {
	                activity.metadataTask = null;
	                activity.pendingTrackItem = null;
	                activity.removeDialog(3);
	            }
			}
        }

        @Override
        public void onError()
        {
			Audioplayer_1605909976_472ccbbb06 activity = activityRef.get();
			if (activity != null)
			{
				activity.metadataTask = null;
				activity.pendingTrackItem = null;
				activity.removeDialog(3);
			}
        }
    }

    /**
     * Posted after an asset cannot be opened; it removes only the progress dialog, since the
     * pending state was already cleared.
     */
    private class TrackErrorRunnable implements Runnable
	{
		WeakReference<Audioplayer_1605909976_472ccbbb06> activityRef;
		AudioItem trackItem;
		
		public TrackErrorRunnable(Audioplayer_1605909976_472ccbbb06 activity, AudioItem item)
		{
			activityRef = new WeakReference<Audioplayer_1605909976_472ccbbb06>(activity);
			trackItem = item;
		}
		
        @Override
        public void run()
        {
			Audioplayer_1605909976_472ccbbb06 activity = activityRef.get();
			if (activity != null)
			{
				activity.removeDialog(3);
			}
        }
	}

    /**
     * Posted when the progress dialog is prepared without a pending item, so the empty dialog is
     * removed.
     */
    private class NoPendingTrackRunnable implements Runnable
	{
		WeakReference<Audioplayer_1605909976_472ccbbb06> activityRef;
		
		public NoPendingTrackRunnable(Audioplayer_1605909976_472ccbbb06 activity)
		{
			activityRef = new WeakReference<Audioplayer_1605909976_472ccbbb06>(activity);
		}
		
		@Override
        public void run()
        {
			Audioplayer_1605909976_472ccbbb06 activity = activityRef.get();
			if (activity != null)
				activity.removeDialog(3);
        }
	}
	
	/**
	 * Fills the track info fields from the item and the station data and shows dialog 2. The
	 * pending state is cleared at once on the calling thread, while the dialog work is posted to
	 * the main thread handler because lookups may finish on another thread.
	 */
	private void showTrackInfo(final AudioItem adapterItem, final ShoutcastInfo shoutcastInfo)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable()
            	{
	                @Override
	                public void run()
	                {
	                    removeDialog(3);
	                    
	                    String shoutcast = "";
	                    // Compared by identity with ShoutcastInfo.empty(), which the
	                    // repeat-failure path passes to mean no station data.
	                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
	                    {
	                    	String newline = System.getProperty("line.separator");
	                        String title = adapterItem.title;
	                        String songTitle = shoutcastInfo.getSongTitle();
	                        // With a song title the title becomes title, a blank line, then the
	                        // song title; with an empty one it is the title alone.
	                        trackInfoTitle = songTitle.length() > 0 ? title + newline + newline + songTitle : title;

	                    	// The station text has five lines: online when status is non-zero and
	                    	// offline otherwise, then current and unique listeners, peak
	                    	// listeners, maximum listeners and bitrate.
	                    	shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
	                    		getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline + 
	                    		getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline + 
	                    		getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline + 
	                    		getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
	                    }
	                    else
	                    {
	                        trackInfoTitle = adapterItem.title;
	                    }
	                    
	                    trackInfoShoutcast = shoutcast;
	                    // Artist, album and year are blanked, so onPrepareDialog hides those
	                    // sections.
	                    trackInfoArtist = "";
	                    trackInfoAlbum = "";
	                    trackInfoYear = "";
                        trackInfoDescription = adapterItem.description;
                        trackInfoScrollY = 0;
	                    
	                    trackInfoShowing = true;
	                    Audioplayer_1605909976_472ccbbb06.this.showDialog(2);
	                    isNewBadHtml(adapterItem.uri);
	                }
	            });
    }

	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

}
