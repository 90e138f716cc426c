/*
 * Records a downloaded audio file in a saved audio cache map on a background worker and reports
 * the outcome by local broadcast. A SET_DOWNLOADED request passes through onStartCommand and is
 * then handled in onHandleIntent. That handler loads the map from the named file, marks the key as
 * downloaded and pinned at the given path, saves the map, and broadcasts SAVED, ERROR or CANCELLED
 * with the request's extras copied. The cacheTask field holds the job currently loading or saving,
 * so a CANCEL request seen on the main thread in onStartCommand, or onDestroy, can cancel it. On
 * Android O and later each request runs the service in the foreground until handling ends.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("AudioCacheUpdater");
    }

    // service
    private CancelableTask cacheTask;
    private static String channelId = "audio_cache";
    /**
     * One fixed id, so each startForeground call replaces the same notification rather than adding
     * another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True from startForeground in onStartCommand until stopForeground, so the worker and
     * onDestroy stop the foreground state only when it was started.
     */
    private boolean foreground;

    // local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; earlier versions never go foreground here, so they
        // need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance and silent: hidden on the lock screen, with no badge,
            // lights or vibration.
            final NotificationChannel channel = new NotificationChannel(
                    channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the job the worker may still be running, so onHandleIntent reports CANCELLED for
        // it once load or save returns.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every exit from this block still leaves the foreground state below
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (AudioCacheUpdater.ACTION_SET_DOWNLOADED.equals(action)) {
                final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                final String key = intent.getStringExtra(EXTRA_KEY);
                final String path = intent.getStringExtra(EXTRA_PATH);
                // All three extras must be non-empty; otherwise nothing is loaded and the request
                // ends with the ERROR broadcast below.
                if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                        key != null && key.length() > 0 &&
                        path != null && path.length() > 0) {
                    // Starts empty; if the file is missing it stays empty, so the save below
                    // writes a map holding just this key.
                    final AudioCacheMap audioCacheMap = new AudioCacheMap();
                    // Kept in a local as well: onDestroy on the main thread clears the field.
                    final CancelableTask loadTask = cacheTask = new CacheJob();
                    boolean loadException = false;
                    try {
                        audioCacheMap.load(this, audioCacheFilename, loadTask);
                        // A cancel during load skips the save, so this code leaves the file on
                        // disk unchanged.
                        if (loadTask.isCancelled()) {
                            broadcastCancelled(intent);
                            cacheTask = null;
                            break handling;
                        }
                        cacheTask = null;
                    } catch (FileNotFoundException e) {
                        // a missing cache file is ignored
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadException = true;
                    }

                    // A read error other than a missing file ends the request with ERROR before
                    // anything is saved.
                    if (loadException) {
                        broadcastError(intent);
                        cacheTask = null;
                        break handling;
                    }

                    // The key's entry is given the path, pinned and marked DOWNLOADED before the
                    // whole map is written back.
                    audioCacheMap.setPath(key, path);
                    audioCacheMap.setPinned(key, true);
                    audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                        boolean ioException = false;
                        // A new job is stored before saving, so a CANCEL arriving now reaches the
                        // save rather than the finished load.
                        final CancelableTask saveTask = cacheTask = new CacheJob();
                        try {
                            audioCacheMap.save(this, audioCacheFilename, saveTask);

                            // A save that was cancelled reports CANCELLED instead of SAVED.
                            if (saveTask.isCancelled()) {
                                broadcastCancelled(intent);
                                break handling;
                            }
                            cacheTask = null;

                            // SAVED carries the request's extras, so a receiver can tell which key
                            // and file were stored.
                            final Intent savedIntent = new Intent();
                            savedIntent.setAction(ACTION_BROADCAST_SAVED);
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                savedIntent.putExtras(intent.getExtras());
                            }
                            localBroadcastManager.sendBroadcast(savedIntent);

                            break handling;
                        } catch (IOException e) {
                            e.printStackTrace();
                            ioException = true;
                        }

                        if (ioException) {
                            broadcastError(intent);
                            break handling;
                        }
                    }
                }
                // Reached only when an extra was missing or empty; every other path has already
                // left the block with break.
                broadcastError(intent);
            } else if (AudioCacheUpdater.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Removes the notification started in onStartCommand for this intent, for CANCEL and
        // unknown actions as well.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * ERROR and CANCELLED broadcasts copy the request's extras, as SAVED does, so receivers can
     * match them to the key.
     */
    private void broadcastError(final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // On Android O and later every incoming intent, CANCEL included, puts the service in
            // the foreground with a saving notification before it is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();

            // CANCEL is acted on here, on the main thread, because the worker may be busy loading
            // or saving and would reach this intent only afterwards; stopSelf then leads to
            // onDestroy. The intent is still queued below, where onHandleIntent ignores it.
            if (action != null && action.equals(ACTION_CANCEL) ) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_BASE = "com.ixlerel.dev921865.app1029735.AudioCacheUpdater";
    public static final String ACTION_SET_DOWNLOADED = ACTION_BASE + ".action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev921865.app1029735.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev921865.app1029735.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev921865.app1029735.extra.PATH";

    /**
     * Result broadcasts go only through LocalBroadcastManager, so only receivers in this process
     * see them.
     */
    public static final String ACTION_BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    public static final String ACTION_BROADCAST_CANCELLED = ACTION_BASE + ".broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_SAVED = ACTION_BASE + ".broadcast.SAVED";

}
