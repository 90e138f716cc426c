/*
 * Saves one registered cache map per request on the IntentService worker thread. The file name
 * comes from the FILENAME extra, and the map is found through AudioCacheService under that same
 * name. The outcome is broadcast with the request's extras, as the loader does. On API 26 and
 * later each start also puts the service in the foreground with a low-importance notification,
 * which is removed when the request ends.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under a file's name into that file, then
 * reports SAVED, ERROR or CANCELLED. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    private volatile CancelableTask job;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting on these versions; creating the channel again with the same id does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        // The base class queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (job != null) {
            job.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
        // Saving needs the map to be registered under exactly this file name; with no map, the
        // result stays ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default, so both a missing map and an IOException report it.
        String result = "ERROR";
        if (map != null) {
            job = new CacheJob();
            try {
                map.save(this, filename, job);
                // save cleans up after itself when cancelled, so CANCELLED means the old file was
                // kept.
                result = job.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            job = null;
        }
        // Removes the notification after each request; on older versions nothing was put in the
        // foreground.
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
