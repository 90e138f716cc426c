/*
 * Android service that keeps an in-memory map of cached audio items, downloads items into it, and
 * saves, loads and merges that map as named cache files. Downloads, saves and loads are done by
 * other services started by intent, and their results return as local broadcasts to four inner
 * receivers registered in onCreate. Callers reach it through the AudioCacheController methods or
 * through intents handled in onStartCommand. The receivers update item states in the current map
 * and track in-flight downloads in a pending set and a counter that keeps the service in the
 * foreground. A static registry maps cache file names to maps, and the times of the last change
 * and the last confirmed save decide whether the map is saved when downloads settle or the service
 * is destroyed.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheController method works on the map held in cache, which belongs to the cache
 * file named by currentFilename.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // region Private fields

    private int activeDownloads;
    /**
     * The four receiver fields are non-null while registered with localBroadcastManager; onCreate
     * sets them and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to; empty until the first switchTo, which
     * keeps the entries gathered so far for that name.
     */
    private String currentFilename = "";
    /**
     * A cache file name to load once the running save ends; each saver outcome loads it and clears
     * it, and loadCache clears it when it starts that load itself.
     */
    private String pendingFilename = "";
    /**
     * Name being saved right now; startSaver skips a second save of the same name, and saver
     * broadcasts for any other name are ignored. Empty or null means no save is in progress.
     */
    private String savingFilename;
    /**
     * Name being loaded right now; loadCache skips a second load of the same name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for other names are ignored.
     */
    private String loadingFilename;
    /**
     * Time of the last confirmed save in milliseconds, compared with lastChangeTime by hasChanges.
     * Both start at zero, so nothing counts as changed before the first status change or load.
     */
    private long lastSaveTime;
    /**
     * Stamped by cacheStatusListener on each status change and by each LOADED result the loader
     * receiver applies.
     */
    private long lastChangeTime;
    /**
     * Capacity passed to each AudioCacheMap this service creates; getDefaultCacheSize exposes it
     * to the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Built once by getNotificationBuilder and reused, so the content text and progress set by one
     * caller stay until another caller sets them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; every broadcast the service sends or listens to goes through it, so none of
     * them leaves the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs of downloads started here or reported as downloading; created on the first add and set
     * back to null when the last one is removed, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises the counter and posts the same notification id again, so several downloads
     * share one foreground notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count that showForeground raised; it is clamped at zero. Reaching zero saves
     * pending changes and drops the foreground notification.
     */
    private void hideForeground() {
        // Decrementing before clamping means extra calls leave the counter at zero instead of
        // negative.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving waits until no counted download is left, so a run of downloads does not start
            // a save per item.
            saveIfChanged();
            stopForeground(true);
        }
    }

    // endregion

    // region Methods

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Puts a map under a name, or removes the name when cache is null; a null or empty name is
     * ignored. Registering the same name again replaces the earlier map.
     */
    public static void register(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Records in the service's private preferences, under notfound_ followed by the name, that a
     * cache file is not to be preloaded again, either because the loader found no file or because
     * it was merged and deleted. preload reads the same key; apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver unless the name is null or empty, the map is null, or that same name
     * is already being saved. The intent carries only the name; the map is put in the static
     * registry under that name first.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            register(filename, cache);
            saverIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Optional outside listener that cacheStatusListener passes each status change on to after
     * broadcasting it.
     */
    private AudioCacheController.CacheStatusListener statusListener;

    /**
     * The four setters below hand the change to the current map and do nothing when cache is null,
     * as it is after onDestroy.
     */
    @Override
    public void setItemStatus(@Nullable String filename, @Nullable CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    @Override
    public void setItemSize(@Nullable String filename, int size) {
        if (cache != null) {
            cache.setSize(filename, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(@Nullable String filename, int size, @Nullable CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(filename, size, status);
        }
    }

    @Override
    public void setItemPinned(@Nullable String filename, boolean pin) {
        if (cache != null) {
            cache.setPinned(filename, pin);
        }
    }

    /**
     * Given to each map this service creates or adopts; entryRemoved true becomes a DELETED
     * broadcast, false an ERROR broadcast naming the path that could not be deleted.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean entryRemoved) {
            if (entryRemoved) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The current map. Created when the service object is built, without a status listener until
     * onCreate attaches one; switchCache and the loader receiver replace it, and onDestroy sets it
     * to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, fileDeleteListener);

    private void switchCache(@NonNull String filename, boolean load) {
        AudioCacheMap c = findCache(filename);
        if (c == null) {
            // No map is registered under this name yet. Register one and ask the loader to fill
            // it; its LOADED result comes back here with load true. With load true that is the
            // current map, so the entries gathered before the first switch are merged into the
            // loaded ones; otherwise it starts empty.
            if (!load || cache == null) {
                cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, fileDeleteListener);
            }
            cache.statusListener = cacheStatusListener;
            register(filename, cache);
            loadCache(filename);
        } else {
            // Listeners are attached again so that a map taken from the registry reports deletes
            // and status changes to this instance.
            c.deleteListener = fileDeleteListener;
            c.statusListener = cacheStatusListener;
            // With load true the current map's entries are merged into the registered one, so
            // items gathered before the switch carry over; comparing c with cache skips merging a
            // map into itself.
            if (load && cache != null && c != cache) {
                c.mergeFrom(cache);
            }
            cache = c;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current map under currentFilename when hasChanges holds; with an empty
     * currentFilename startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when the last status change is later than the last confirmed save. Example: a change at
     * 5000 ms after a save confirmed at 4000 ms gives true; a SAVED broadcast at 6000 ms then
     * makes it false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id audio_cache matches the channel onCreate creates on Android O and later; the
     * notification is ongoing, alerts only once and shows no time.
     */
    @NonNull
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading; loadingFilename
     * stays set until LOADED arrives for the current name or a matching CANCELLED, FILE_NOT_FOUND
     * or ERROR.
     */
    final void loadCache(@NonNull String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // A load started directly for the pending name makes the deferred load unneeded.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Unlike saveIfChanged, saves whether or not anything changed.
     */
    private void saveCache(@NonNull String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet keeps duplicates out, so a URI reported twice stays one entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Reports a cancelled save or load by cache file name, in the same FILENAME extra the saver
     * and loader use.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDeleted and broadcastDownloaded tell listeners the source URI and the file path it
     * maps to.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; sent when a download error
     * carries no message and for a failed save or load.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; for download and delete errors the FILE extra
     * holds the item's URI.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which hasChanges
     * compares with lastSaveTime, then the state is broadcast by its enum name and passed on to
     * statusListener.
     */
    private AudioCacheController.CacheStatusListener cacheStatusListener = new AudioCacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    // endregion

    // region AudioCacheController

    @Override
    public void preload(@NonNull String filename) {
        // Preloading folds another cache file into the current map: the loader is asked with
        // MERGE_AND_DELETE, and the LOADED handler merges, makes the loaded map current and
        // deletes the file. Names marked not found and the current name are skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME", filename);
                // The loader receiver reads MERGE_AND_DELETE to tell this load from one started by
                // loadCache.
                loaderIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public void switchTo(@NonNull String filename) {
        // Switching to the current name does nothing. With a current name set, the current map is
        // registered and saved under it, then the new name starts from its registered map or an
        // empty one. Example: switchTo("a") from the start keeps the map, registers it under a and
        // starts loading a; a later switchTo("b") saves a and starts b from a new map. With cache
        // null, the switch is made without saving.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    register(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    boolean isPending(@Nullable String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    @Override
    public boolean downloadItem(@NonNull String uri) {
        // Plain download: no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; false when cache is null, the URI is null or empty, or CachePolicy
     * refuses.
     */
    public boolean download(@NonNull String uri, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        // Every call past that check raises activeDownloads; the calls that end as already cached or
        // refused by CachePolicy lower it again.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        showForeground(notification);

        if (cache != null && uri != null && uri.length() > 0) {
            // An entry whose file is missing on disk falls through and is downloaded again;
            // overwrite true skips this check entirely.
            if (!overwrite && cache.isCached(uri)) {
                String toPath = cache.getFilePath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    hideForeground();
                    return true;
                }
            }
            // Checked after the cache lookup, so an item already on disk is reported even when new
            // downloads are not allowed.
            if (CachePolicy.isAllowed()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                // mkdirs does nothing when the directory already exists.
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // A new path is assigned and stored in the entry, and the intent reads it back
                // from the map, so the downloader writes where the map points.
                String newPath = cache.newFilePath(uri);
                cache.setPath(uri, newPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the download, so the receivers can tell whether
                // a result belongs to the current map after a switch.
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE goes to the downloader as false whatever overwrite is; the parameter
                // only decides whether the cache check above is skipped.
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev921865.app1029735.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The URI is marked pending only after the downloader is started; until its
                // DOWNLOADED, CANCELLED or ERROR result, further calls for it return true at once
                // without raising the counter.
                addPending(uri);
                return true;
            }
        }

        hideForeground();
        return false;
    }

    @Override
    public void cancelDownload(@Nullable String uri) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the counter and pending set are left for
        // the downloader's CANCELLED broadcast to settle.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getState(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev921865.app1029735.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the item is cached and deletion is allowed, even before the file delete
     * ends and even when no path is recorded; an actual file delete reports later as DELETED or as
     * an ERROR broadcast.
     */
    @Override
    public boolean deleteItem(@Nullable String uri) {
        if (cache != null && uri != null && uri.length() > 0 && CachePolicy.isAllowed() && cache.isCached(uri)) {
            String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The map is held here, since the delete may end after onDestroy cleared cache.
                    final AudioCacheMap map = cache;
                    // FileDeleteTask reports through onResult; after success the entry is unpinned
                    // and set back to READY rather than removed.
                    FileDeleteTask deleteHelper = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setPinned(uri, false);
                                map.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteHelper.execute(filePath);
                } else {
                    // A recorded file that no longer exists counts as already deleted: the entry
                    // is reset without a broadcast.
                    cache.setPinned(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The getters below answer from the current map, with empty values once cache is null after
     * onDestroy.
     */
    @NonNull
    @Override
    public CacheItem getItem(@Nullable String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    @Override
    public boolean isCached(@Nullable String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public boolean hasItem(@Nullable String key) {
        return cache != null && cache.hasItem(key);
    }

    @Override
    public String getFilePath(@Nullable String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    @Override
    public String getFileName(@Nullable String key) {
        return (cache != null ? cache.getFileName(key) : "");
    }

    // endregion

    // region BroadcastReceivers


    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * isCurrent compares the cache file name a download was started with against
         * currentFilename. Each action changes the current map only when isCurrent holds or the
         * map already has the URI, so results for another file's URIs leave it untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH");
                        // A download the downloader reports is tracked as pending even when this
                        // instance did not start it, so later download calls for it return true.
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(uri);
                        Intent toastIntent = new Intent();
                        toastIntent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.DOWNLOADING");
                        toastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        toastIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI", uri);
                        toastIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(toastIntent);
                    }
                }
            }

            if ("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH");
                        // A finished download is pinned; deleteItem unpins it again.
                        cache.setPinned(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", false);
                        // The autoplay target is started as soon as the file is in place, before
                        // listeners hear of the download.
                        if (autoplay) {
                            PendingIntent i = intent.getParcelableExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT");
                            if (i != null) {
                                try {
                                    i.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }

                        // active is read before the URI leaves the pending set; in the other order
                        // isPending would be false and hideForeground would be skipped.
                        boolean active = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        if (active) {
                            hideForeground();
                        }
                    }

                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH");
                        // All three values must be present before the updater is asked to record
                        // the file.
                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied, and the names below are set on top of them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.KEY", uri);
                            updaterIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.PATH", toPath);
                            // An item of the current map has had its autoplay started above.
                            if (cache.hasItem(uri)) {
                                updaterIntent.removeExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY");
                            }
                            // The URI stays pending here; AudioCacheUpdaterReceiver removes it
                            // when the updater reports SAVED, CANCELLED or ERROR.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        long bytesRead = intent.getLongExtra("com.ixlerel.dev921865.app1029735.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.ixlerel.dev921865.app1029735.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.TO_PATH");
                        // Only the last path segment is shown: for /data/audio/track.mp3 the text
                        // is track.mp3. A backslash is tried when no slash is found, and a path
                        // with neither is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }
                        // Sizes are cast to int for setProgress, and the update uses the
                        // foreground notification id, so it replaces the notification posted by
                        // showForeground.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        // A cancelled download of the current file, or one tracked as pending,
                        // leaves the set and gives up its share of the foreground count.
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            hideForeground();
                        }
                    }
                }
            }

            if ("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE");
                        // The downloader's own message is passed on when present; otherwise the
                        // generic error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            hideForeground();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Results for a name other than savingFilename are ignored, so a late broadcast from an
         * earlier save does not end the current one. Each outcome clears savingFilename and then
         * starts the deferred load in pendingFilename, if any.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save stamps lastSaveTime, so a save that is cancelled or
                    // fails leaves hasChanges true.
                    lastSaveTime = System.currentTimeMillis();

                    Intent toastIntent = new Intent();
                    toastIntent.setAction("com.ixlerel.dev921865.app1029735.AudioCache.broadcast.SAVED");
                    toastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    toastIntent.putExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(toastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * merge is true for loads started by loadCache, which send no MERGE_AND_DELETE extra, and
         * false for loads started by preload.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = !intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A plain load is applied only while its name is still current; a load
                        // that ends after a switch to another name is dropped.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamping the change time makes the loaded entries count as unsaved,
                            // so the next saveIfChanged writes them back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    } else if (!filename.equals(currentFilename)) {
                        AudioCacheMap to = findCache(filename);
                        if (to != null) {
                            to.deleteListener = fileDeleteListener;
                            to.statusListener = cacheStatusListener;
                            // from this point the newly received cache is the current one
                            if (to != cache && cache != null) {
                                // The current map's entries go into the preloaded map, which then
                                // becomes current under currentFilename, replacing the registry
                                // entry for that name.
                                to.mergeFrom(cache);
                            }
                            cache = to;
                            register(currentFilename, cache);
                            // The preloaded file sits in the app's private files directory; it is
                            // deleted, marked not found and dropped from the registry, and its
                            // entries remain in the current map.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteHelper = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                });
                                deleteHelper.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                // A preload that finds no file marks the name so preload skips it from then on; a
                // plain load reports an error if it is still the one in progress.
                boolean merge = !intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, filename);
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
                boolean merge = !intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.MERGE_AND_DELETE", false);
                // Errors of a preload are dropped without a broadcast.
                if (merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results of the updater started for downloads that belong to another cache file;
         * these broadcasts name the item by KEY rather than FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", false);
                    // Playback starts here for downloads the downloader receiver did not autoplay
                    // already.
                    if (autoplay) {
                        PendingIntent i = intent.getParcelableExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT");
                        if (i != null) {
                            try {
                                i.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // As in the downloader receiver, pending state is read before the URI is
                    // removed.
                    boolean active = (isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, toPath);
                    if (active) {
                        hideForeground();
                    }
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancel and error only release a pending download's foreground share; no item
                    // state changes and no broadcast is sent.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        hideForeground();
                    }
                }

            } else if ("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        hideForeground();
                    }
                }
            }
        }
    }

    // endregion

    // region Service lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is made for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before the receivers register below and before any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id must match the one
        // getNotificationBuilder uses, and low importance keeps download notifications silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or the shared EMPTY map is replaced by a fresh one, and the status listener
        // attached, since only that listener stamps lastChangeTime.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, fileDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only when its field is null, so the fields show
        // what onDestroy has to unregister.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in progress for a new registration, so savingFilename starts
                // empty; loadingFilename is reset the same way below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev921865.app1029735.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is cleared below, since saveIfChanged hands the current map to the
        // saver. The saver receiver is already unregistered, so the save's result does not reach
        // this instance.
        saveIfChanged();

        // The map can stay in the static registry, so its listeners are detached to stop it
        // calling into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, or with none of the actions below, is ignored.
        String action = intent.getAction() != null ? intent.getAction() : "";
        if (action.equals("com.ixlerel.dev921865.app1029735.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev921865.app1029735.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
            // A missing name falls back to currentFilename; if both are empty, startSaver receives
            // no usable name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED makes this behave like saveIfChanged, but for the chosen name.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev921865.app1029735.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With no usable name loadCache ignores the request.
            loadCache(filename);
        } else if (action.equals("com.ixlerel.dev921865.app1029735.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev921865.app1029735.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.OVERWRITE", false);
            String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev921865.app1029735.extra.AUTOPLAY_INTENT");
            // A missing FROM_URI reaches download as null, which raises and lowers the counter
            // again and returns false.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev921865.app1029735.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.ixlerel.dev921865.app1029735.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    // endregion
}
