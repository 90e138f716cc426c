/*
 * Runs each load request on the IntentService worker thread, one at a time. The result name is
 * appended to the broadcast prefix, and the request's extras are copied into the broadcast.
 * Receivers therefore learn the outcome and which file it concerns, and only a completely loaded
 * map is registered.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file and registers the map under the file's name for AudioCacheService, then
 * reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.";
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread; it is null between requests.
     */
    private volatile CancelableTask job;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        job = new CacheJob();
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap();
            // load stops reading early when the job is cancelled, leaving a partial map.
            map.load(this, filename, job);
            // A cancelled load is reported and its partial map is never registered, so
            // AudioCacheService never holds half a file.
            if (job.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.register(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        job = null;
        // For example, a successful load sends the action BROADCAST + "LOADED" with the FILENAME
        // extra still present.
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
