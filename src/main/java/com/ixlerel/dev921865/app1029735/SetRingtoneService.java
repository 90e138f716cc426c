/*
 * Sets a track as the default ringtone, notification or alarm sound on a worker thread.
 * onHandleIntent reads the extras, then copy puts the file in the public folder for the sound
 * type, then register adds it to MediaStore and hands back a content Uri for RingtoneManager. Any
 * IOException or RuntimeException on the way swaps the success broadcast for ERROR. Exactly one
 * local broadcast goes out per intent either way.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled asset
 * or an online file) into the public folder of that kind of sound, registers it with MediaStore
 * and sets it with RingtoneManager. It broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The action and extra names start with the fully qualified class name, so they cannot clash
     * with other components' keys.
     */
    private static final String PREFIX = "com.ixlerel.dev921865.app1029735.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is replaced only in the catch, so a failure anywhere
        // still sends a single broadcast.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            File file = copy(item, folder, type);
            // register runs only after copy returns, so MediaStore never gets an entry for a file
            // that failed to copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // e.toString() gives the exception class and its message, for example
            // "java.io.FileNotFoundException: tones/bell.mp3".
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the destination file. A remote item is fetched with Downloader; an asset is streamed
     * out of the APK's assets.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; every other type
        // value, TYPE_RINGTONE included, lands in Ringtones.
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(kind);
        // The file keeps the last path segment of the item's URI, so ".../night/bell.mp3" becomes
        // "<Ringtones>/bell.mp3" and replaces any file of that name.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        if (!item.isAsset()) {
            Downloader.download(item.uri, file, "audio/*", Collections.singleton("text/html"), new Downloader.ProgressCallback() {
                @Override
                public int getChunkSize() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public boolean reportProgress(long progressBytes) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
            return file;
        }
        directory.mkdirs();
        // The asset path is relative to the assets root: folder "tones" and uri "bell.mp3" give
        // "tones/bell.mp3"; a null or empty folder uses the uri alone.
        String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks until read signals end of stream; try-with-resources closes
            // both streams even when a write fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Enters the file into MediaStore as a sound of the given type, replacing an older entry. */
    private Uri register(File file, String title, int type) {
        // The absolute path is the key for both the delete and the insert, so one path never gets
        // two MediaStore rows.
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Removes any earlier row for the same path first, so setting the same tone again does not
        // leave a duplicate row behind.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type comes from the file extension; when MimeTypeMap does not know the
        // extension, audio/mpeg is stored.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three sound flags is true, matching the type that chose the folder;
        // an unknown type sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            // A null insert is turned into an exception so onHandleIntent reports ERROR rather
            // than setting a null default.
            throw new IllegalStateException("MediaStore did not take " + path);
        }
        return uri;
    }
}
