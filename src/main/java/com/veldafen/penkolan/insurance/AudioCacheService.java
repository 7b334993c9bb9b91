/*
 * Keeps one audio cache map for the current cache filename, accepts start commands and bound calls
 * to download, delete, load or save entries, and turns the replies of the downloader, loader,
 * saver and updater services into its own AudioCache local broadcasts. A download marks the item
 * QUEUED, points it at a temporary path, starts FileDownloader, and records the URI in pendingUrls
 * while activeDownloads keeps the service in the foreground. FileDownloaderReceiver updates the
 * map as replies arrive and hands downloads tagged with another cache file to AudioCacheUpdater,
 * whose replies come back through AudioCacheUpdaterReceiver. Cache maps are shared through a
 * static registry keyed by filename. loadingFilename and savingFilename stop a second load or save
 * of the same name, and lastActivityTime against lastSaveTime decides whether a save is needed.
 * Receivers are registered in onCreate and unregistered in onDestroy, which also saves pending
 * changes.
 */
package com.veldafen.penkolan.insurance;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.veldafen.penkolan.insurance.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by onStartCommand actions, and as a bound one, whose
 * binder wraps this instance so clients call the AudioCacheController methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra status callback, called after each STATUS_CHANGE broadcast; it may be null and is
     * checked before each call.
     */
    private StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is in flight. Created lazily and set back to null whenever it empties,
     * so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads started by download() since the service went to the foreground. Each
     * completion path decrements it and clamps it at zero; reaching zero saves any changes and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Time in milliseconds of the last SAVED reply for the name being saved.
     */
    private long lastSaveTime;
    /**
     * Time in milliseconds of the last change to the map. A change at 1000 after a save at 900
     * makes isChanged true until the next successful save.
     */
    private long lastActivityTime;
    /**
     * Cache file the current map belongs to. It is empty until setCurrentFile runs, and with an
     * empty name saveIfChanged saves nothing.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight, or empty. loadFile drops requests for this name until a loader
     * reply clears it.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Load to start once the current save ends. The saver receiver starts it, and it is cleared
     * whenever that name is loaded.
     */
    private String queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns delete results reported by the map into a DELETED broadcast, or an ERROR broadcast
     * whose message carries the file name.
     */
    private final AudioCacheMap.DeleteCallback cacheListener = (fromUri, file, deleted) -> {
        if (deleted)
            broadcastDeleted(fromUri, file);
        else
            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, file));
    };
    /**
     * Registry of cache maps by filename, static so it is shared by every instance of the service
     * in the process. It is a ConcurrentHashMap created on first registration.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Created at construction with the delete callback; onCreate adds the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    /**
     * Every status change stamps lastActivityTime, which makes the next saveIfChanged write the
     * cache, then broadcasts STATUS_CHANGE and tells the optional listener.
     */
    private StatusListener cacheItemListener = (fromUri, status) -> {
        lastActivityTime = System.currentTimeMillis();
        broadcastStatusChange(fromUri, status);
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    };

    /**
     * Reads the "notfound_" flag for the name from the service's private preferences. An empty
     * name returns false without reading, and the name must not be null because its length is read
     * first.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return (preferences != null) && preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Sets the "notfound_" flag that isNotFound reads. apply() writes in the background, and a
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<>(this);
    }

    private boolean isChanged() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename only when something changed after the last successful save.
     */
    private void saveIfChanged() {
        if (isChanged())
            startSaving(currentFilename, cacheMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, where a notification needs one. The id
        // "audio_cache" must match the id used in getNotificationBuilder. The channel has low
        // importance, is hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY_CACHE sentinel, so the service never attaches
        // its listeners to the sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_CACHE)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = cacheItemListener;

        // Each receiver is created and registered only if it is not already set, so a second
        // onCreate does not register it twice. All four are removed in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldafen.penkolan.insurance.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.veldafen.penkolan.insurance.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.veldafen.penkolan.insurance.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale name, so startSaving does not skip the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.veldafen.penkolan.insurance.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.veldafen.penkolan.insurance.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If that is also
            // empty, startSaving does nothing.
            if ((filename == null) || filename.isEmpty())
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when activity is newer than the last
            // save. Without it, every request saves.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || isChanged())
                saveCache(filename);
        } else if (action.equals("com.veldafen.penkolan.insurance.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
            if ((filename == null) || filename.isEmpty())
                filename = currentFilename;
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals("com.veldafen.penkolan.insurance.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.veldafen.penkolan.insurance.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY", false);
            // Optional PendingIntent passed on to the downloader and sent once the file arrives,
            // if AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.veldafen.penkolan.insurance.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Built once and then reused. Each use changes only the content text and progress.
     * setOnlyAlertOnce keeps frequent progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away while downloads run.
     */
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

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can reach the map while it is being detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name here lets the saveIfChanged below start even if a save of
            // the same name was in flight.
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
        // Must run before cacheMap is cleared, since startSaving uses it. startSaving also
        // registers the map under currentFilename, so the map stays reachable through getCache
        // after this service drops its reference.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may outlive the service in the static registry, so its callbacks into this
            // instance are removed.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * ArraySet ignores duplicates, so a URI is pending at most once however often it is added.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /**
     * A null cache removes the name from the registry, and a null or empty name is ignored. The
     * registry is created on the first registration.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null) {
                if (cache != null)
                    audioCaches.put(filename, cache);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for an unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0))
            return ((audioCaches == null) ? null : audioCaches.get(filename));
        return null;
    }

    /**
     * The broadcast methods below all send local broadcasts with CATEGORY_DEFAULT, matching how
     * this service's own receivers are filtered. The URI travels in FROM_URI, or in FILE for
     * status and error broadcasts.
     */
    final void broadcastAlreadyInCache(String fromUri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, and the URI goes in the FILE extra rather than
     * FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.STATUS", status.name());
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when no URI or text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.veldafen.penkolan.insurance.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the service to another cache file. With no registered map for the name, a fresh
     * empty map is registered and a load is requested. A registered map is reused: it gets this
     * service's callbacks and, if mergeOldCache is set, the entries of the previous map.
     * currentFilename changes only after the map is in place.
     */
    final void setCurrentFile(String filename, boolean mergeOldCache) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = cacheItemListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteCallback = cacheListener;
            cache.statusListener = cacheItemListener;
            // Skipped when the registered map is already the current one, so a map never transfers
            // into itself.
            if (mergeOldCache && (cacheMap != null) && (cache != cacheMap))
                cache.transferFrom(cacheMap);
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The name is recorded in loadingFilename before the loader starts, so repeated calls for it
     * do nothing until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued load for this name is now satisfied, so the queue is cleared.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            // A save already in flight for the same name is not started again. The saver receiver
            // clears the name when the save ends.
            if (filename.equals(savingFilename))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the target name before the saver starts, so
            // getCache(filename) returns it from then on.
            registerCache(filename, cache);
            intent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService on API 26 and above, where the started
            // service must call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a new
     * download was started. Returns false for a null map, a null or empty URI, or a failed network
     * check. For example, a second call for a URI whose first download is still running returns
     * true at once and starts nothing.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // OVERWRITE skips this check. A URI flagged as downloaded whose file is gone falls
            // through and is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before going to the foreground. Each download() that reaches this point
                // adds one, and the receivers take one off when it finishes, is cancelled or
                // fails.
                activeDownloads++;
                // Uses the same notification id as the progress updates, so notify() with that id
                // replaces this notification in place.
                startForeground(R.id.audio_download_notification, notification);
                // Create a temp path
                cacheMap.setStatus(fromUri, Status.QUEUED);

                // The return value is ignored; an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                String tempFilePath = cacheMap.getTempPath(fromUri);
                // The item is pointed at the temporary path first, and TO_PATH below is then read
                // back from the map.
                cacheMap.setPath(fromUri, tempFilePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.veldafen.penkolan.insurance.extra.FROM_URI", fromUri);
                intent.putExtra("com.veldafen.penkolan.insurance.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.veldafen.penkolan.insurance.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at start. If the user switches
                // files before the reply, FileDownloaderReceiver sees the mismatch and passes the
                // result to AudioCacheUpdater.
                intent.putExtra("com.veldafen.penkolan.insurance.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.veldafen.penkolan.insurance.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.veldafen.penkolan.insurance.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.veldafen.penkolan.insurance.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked pending only after the downloader is started; from here on isPending
                // makes repeat calls return early.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true for any URI flagged as downloaded, whether or not a file was deleted, and false
     * otherwise. An existing file is removed by FileDeleteTask, and the result is broadcast from
     * its callback. A missing file only has its flag cleared and its status reset to READY,
     * without a DELETED broadcast.
     */
    public boolean delete(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (cacheMap.isDownloaded(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (new File(filePath).exists()) {
                        new FileDeleteTask((deleted) -> {
                            if (deleted) {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current at that moment.
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }).execute(filePath);
                        return true;
                    } else {
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        // A null or unknown URI is not pending.
        return (pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        // The accessors below fall back to an empty item, false, an empty path, or no action when
        // the map is gone after onDestroy.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public boolean hasEntry(String fromUri) {
        return (cacheMap != null) && cacheMap.hasEntry(fromUri);
    }

    public boolean isCached(String fromUri) {
        return (cacheMap != null) && cacheMap.isDownloaded(fromUri);
    }

    public String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(fromUri, flag);
    }

    public void setItemStatus(String fromUri, Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Handles loader replies in two modes. With MERGE_AND_DELETE, a separately loaded file is
     * folded into the current cache. Without it, the reply completes a load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename, action = intent.getAction();

            if ("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                boolean merged = false;
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge mode: the map loaded for another file takes over the current entries
                    // and becomes the current map, registered under currentFilename. The other
                    // file is then deleted from app storage, flagged not found, and dropped from
                    // the registry. Example: with current "a" and loaded "b", b's map absorbs a's
                    // entries and is registered as "a", and "b" is deleted and flagged.
                    if (intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.MERGE_AND_DELETE", false)) {
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = cacheListener;
                                cache.statusListener = cacheItemListener;
                                if ((cache != cacheMap) && (cacheMap != null))
                                    cache.transferFrom(cacheMap);
                                cacheMap = cache;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String toPath = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask((deleted) -> { }).execute(toPath);
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (audioCaches != null))
                                    audioCaches.remove(filename);
                                merged = true;
                            }
                        }
                        // LOADED is broadcast only when a merge happened. loadingFilename is left
                        // unchanged in this mode.
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A reply for a file the service has since switched away from is ignored,
                        // and loadingFilename keeps that name. Here loadingFilename still equals
                        // filename, so if setCurrentFile finds no registered map, its loadFile
                        // call is skipped rather than starting a second load.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, after the map has been switched and LOADED broadcast.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                // Only a cancellation of the load in flight is reported and clears the name.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                // In merge mode a missing file is just flagged. Otherwise it is reported as an
                // error only if it is the load in flight.
                if (intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.MERGE_AND_DELETE", false)) {
                    filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the save in flight clears savingFilename and starts any queued load. Only
     * SAVED moves lastSaveTime, so after a cancelled or failed save isChanged stays true and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename, action = intent.getAction();

            if ("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives, which makes isChanged false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.veldafen.penkolan.insurance.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // loadFile clears the queue itself when it starts the load. The clear
                        // below also covers the case where loadFile skipped the name because it
                        // was already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads handed off above. KEY holds the source URI and
     * PATH the stored file. DOWNLOADED is announced for pending URIs, which also affect the counter,
     * and for others unless the current map has the entry, as FileDownloaderReceiver announced those.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED replies may come for any URI. CANCELLED and ERROR replies matter only for pending
         * URIs, which are removed and counted down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri, action = intent.getAction();

            if ("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.PATH");
                    // The autoplay intent is sent for every SAVED reply that carries the flag,
                    // pending or not. CanceledException means the PendingIntent was cancelled and
                    // is ignored.
                    if (intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // When the last counted download ends, the counter is clamped at zero,
                        // changes are saved, and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!hasEntry(fromUri)) {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * active is true when the download was tagged with the current cache file. Replies for another
     * file still update the current map when it has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename, action = intent.getAction();
            filename = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.AUDIO_CACHE_FILENAME");
            boolean active = (filename != null) && filename.equals(currentFilename);

            if ("com.veldafen.penkolan.insurance.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (active || cacheMap.hasEntry(fromUri))) {
                    String file = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, Status.DOWNLOADING);
                    // Marking the URI pending here also covers downloads this service did not
                    // start, so their completion counts down too. The clamp at zero keeps the
                    // counter from going negative.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.veldafen.penkolan.insurance.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.veldafen.penkolan.insurance.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.veldafen.penkolan.insurance.extra.TO_PATH", file);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Starts a new if-chain; a DOWNLOADING action cannot match any branch below.
            if ("com.veldafen.penkolan.insurance.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decrementActive = false;
                String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (active || cacheMap.hasEntry(fromUri)) {
                        String file = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.TO_PATH");
                        // The flag marks the entry as downloaded, which isCached, delete and
                        // download check.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.veldafen.penkolan.insurance.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Only downloads tagged with the current file, or pending ones, count down
                        // activeDownloads.
                        if (active || isPending(fromUri))
                            decrementActive = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Sent after the URI leaves pendingUrls, so a client that calls isPending
                        // on receipt sees false.
                        broadcastDownloaded(fromUri, file);
                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Sent even when the current map also had the entry, so the tagged cache file
                    // records the download as well.
                    if (!active) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.TO_PATH");
                        // All three values must be non-empty before the updater is started.
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.veldafen.penkolan.insurance.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader reply, including AUTOPLAY
                                // and AUTOPLAY_INTENT, then sets the cache name, KEY and PATH the
                                // updater replies with.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.veldafen.penkolan.insurance.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.veldafen.penkolan.insurance.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.veldafen.penkolan.insurance.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (active || cacheMap.hasEntry(fromUri))) {
                    // Both counts default to 0 when missing.
                    long progressBytes = intent.getLongExtra("com.veldafen.penkolan.insurance.extra.PROGRESS_BYTES", 0), totalBytes = intent.getLongExtra("com.veldafen.penkolan.insurance.extra.TOTAL_BYTES", 0);
                    String title;
                    String file = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.TO_PATH");
                    if (file != null) {
                        // The notification shows the last path segment, split at '/' or, failing
                        // that, at '\\'. For example, "/data/cache/song.mp3" shows "song.mp3", and
                        // a name without separators is shown whole.
                        int pathSeparator = file.lastIndexOf('/');
                        if (pathSeparator < 0)
                            pathSeparator = file.lastIndexOf('\\');
                        if (pathSeparator >= 0)
                            title = file.substring(pathSeparator + 1);
                        else
                            title = file;
                    } else
                        title = "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same id as startForeground, so this updates the foreground notification
                    // rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.veldafen.penkolan.insurance.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean decrementActive = false;
                String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
                // The status becomes CANCELLED and the counting rules match those of DOWNLOADED;
                // no separate cancel broadcast is sent.
                if ((fromUri != null) && (fromUri.length() > 0) && (active || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, Status.CANCELLED);
                    if (active || isPending(fromUri))
                        decrementActive = true;
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    if (decrementActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.veldafen.penkolan.insurance.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean decrementActive = false;
                String fromUri = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (active || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.veldafen.penkolan.insurance.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded with the URI when present; otherwise
                    // the generic error without a URI is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (active || isPending(fromUri))
                        decrementActive = true;
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    if (decrementActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
