/*
 * Keeps an in-memory map of audio items keyed by source URI, downloads items through a separate
 * downloader service, and saves or restores the map through saver, loader and updater services.
 * Commands arrive as start intents in onStartCommand or as direct calls through the binder.
 * Results come back as local broadcasts to four inner receivers. These update item states, the
 * pending-URI set and the active-download count, then re-broadcast the outcome under this
 * service's own actions. While downloads run a foreground notification is shown; it is removed,
 * after a save if the map changed, when the count falls to zero. A static registry maps cache file
 * names to map instances, and switching, saving and merging all read it.
 */
package com.valdedex.lagureligiislamioffline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a binder wrapping this instance, so bound clients call the AudioCacheApi
 * methods directly on the main thread, alongside the start-intent commands.
 */
public class AudioCacheService extends Service implements AudioCacheApi {


    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Taken first because every receiver below is registered on it and every result this
        // service reports is sent through it, so all traffic stays inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later a notification can only be posted on an existing channel, and
        // getNotificationBuilder posts on "audio_cache". The channel is low importance with no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // The field initializer has already built a map, so a new one is made here only if it was
        // cleared or is the EMPTY sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        // The field initializer runs before the statusListener field is set, because that field is
        // declared later, so the listener must be attached here or state changes would not be
        // reported.
        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters and nulls it, so a receiver is never registered twice on the same manager.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" means no saver broadcast matches until startSaving records a
                // name, because the saver receiver compares each broadcast's name with this field.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loading: the loader receiver's CANCELLED, FILE_NOT_FOUND and
                // ERROR branches act only when the broadcast names the file recorded here.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action and returns START_NOT_STICKY, so after the process is
     * killed the system does not restart the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action, because it is read without a null check before
        // the comparisons.
        String action = intent.getAction();

        if (action.equals("com.valdedex.lagureligiislamioffline.AudioCache.action.START")) {
        } else if (action.equals("com.valdedex.lagureligiislamioffline.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file name. If both are
            // empty, startSaving receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a state change or a load
            // happened after the last confirmed save.
            if (!(onlyIfChanged) || isChanged())
                saveCache(fileName);
        } else if (action.equals("com.valdedex.lagureligiislamioffline.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // startLoading ignores an empty name and a name that is already loading, so repeated
            // LOAD_CACHE intents for one file start the loader once.
            startLoading(fileName);
        } else if (action.equals("com.valdedex.lagureligiislamioffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.valdedex.lagureligiislamioffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY_INTENT");
            // The boolean result of download is dropped here; only binder callers see whether the
            // download was queued.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valdedex.lagureligiislamioffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call adds one to activeDownloads, and each finished, cancelled or failed pending
     * download subtracts one. Every call uses the same notification id, so repeated calls replace
     * the one foreground notification instead of stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current file name, and only when isChanged reports a change since the last
     * confirmed save. With no current name, startSaving ignores the call.
     */
    private void saveIfChanged() {

        if (isChanged()) {
            startSaving(currentFileName, currentCache);
        }
    }

    private void saveCache(String fileName) {

        startSaving(fileName, currentCache);
    }

    /**
     * Requires a non-empty name, a non-null map and no save already running for that name. Only
     * the name goes into the intent; the map is registered under that name in the static registry
     * first. ContextCompat starts the saver as a foreground service on API 26 and later.
     * savingFileName stays set until the saver receiver sees SAVED, CANCELLED or ERROR for that
     * name.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cache);
            intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Package-private so the saver receiver can resume a deferred load. The intent carries no
     * MERGE_AND_DELETE extra, so the loader receiver treats the result as a normal load of the
     * current file. Loading the name held in pendingFileName clears it, so the saver receiver does
     * not start that load a second time.
     */
    void startLoading(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * A null map removes the name's entry instead of storing it, because ConcurrentHashMap accepts
     * no null values. Names that are null or empty are ignored for the same reason. The registry
     * is static, so entries outlive this service instance and any later onDestroy.
     */
    public static void registerMap(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(fileName, cache);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap findMap(String fileName) {

        return (fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null);
    }

    /**
     * The name must not be null, because length() is called directly. Names marked as not found in
     * the "AudioCacheService" preferences, and the current file name, are skipped. The loader is
     * started with MERGE_AND_DELETE, so a successful load goes through the loader receiver's merge
     * path. loadingFileName is not recorded here, so repeated calls each start the loader.
     */
    public final void loadIfNotMissing(String fileName) {

        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
                    intent.putExtra("com.valdedex.lagureligiislamioffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    private void switchCache(String fileName, boolean merge) {

        // A registered map is reused and given this service's listeners, since it may have been
        // created elsewhere. Without one, an empty map (or, to merge, the current one) is
        // installed and registered at once, and its file is loaded into it.
        AudioCacheMap cache = findMap(fileName);
        if (cache == null) {
            // When merging and a current map exists, that same object is kept and registered under
            // the new name, so items tracked before the switch stay in it while the file loads.
            if (!merge || currentCache == null)
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerMap(fileName, currentCache);
            startLoading(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // merge is called on the registered map with the current one before the current map is
            // replaced. It is skipped when both are the same object.
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set in both branches, synchronously, before any LOADED broadcast can be delivered,
        // because the loader receiver accepts a normal load only when its name equals
        // currentFileName.
        currentFileName = fileName;
    }

    /**
     * The name must not be null. Switching to the current name does nothing. With no current name
     * yet, the unnamed map's contents are merged into the new file's map. Otherwise the old map is
     * registered and saved under its old name first. For example, with "a" current, switchTo("b")
     * registers and saves "a", then installs the map registered for "b", or a new empty map plus a
     * loader start if none is registered.
     */
    public final void switchTo(String fileName) {

        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * changeTime is stamped by the status listener and by the loader receiver; reportTime is
     * stamped when the saver confirms SAVED. Both start at 0, so a fresh instance reports no
     * change until something sets changeTime.
     */
    private boolean isChanged() {

        return (changeTime > reportTime);
    }

    /**
     * The set is created on first use and set back to null by the receivers once its last URI is
     * removed, so every reader must allow for null.
     */
    private void markPending(String fromUri) {

        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    boolean isPending(String fromUri) {

        // A null or empty-set state and a null URI both count as not pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String fromUri) {

        return download(fromUri, false, false, null);
    }

    /**
     * One builder is shared by download and the progress receiver and changed in place, so each
     * build() carries whatever text and progress were set last.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when a cached file already exists, or once the
     * downloader has been started. Returns false with no current map, an empty URI, or no
     * connection. A pending URI returns early, so a second request does not start a second
     * download or raise the count again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(fromUri))
            return true;
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, an item whose recorded file still exists is marked READY
            // and reported with ALREADY_IN_CACHE, without touching the network. If the file is
            // gone, the code falls through to a fresh download.
            if (!overwrite && currentCache.isInCache(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectionChecker.isConnected(this)) {
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory before the path inside it is handed to the
                // downloader. The result of mkdirs is ignored, because it is false when the
                // directory already exists.
                new File(currentCache.getDirectory()).mkdirs();
                // A new file path is created and stored on the item first, so the TO_PATH extra
                // and later getFilePath calls agree on where the downloader writes.
                String tempPath = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, tempPath);
                Intent fileServiceIntent = new Intent(this, FileDownloader.class);
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI", fromUri);
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.ACCEPT_HEADER", "audio/*");
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it belongs to. The downloader receiver
                // compares this name with currentFileName to decide whether the broadcast is for
                // the current map or must go to the updater.
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileServiceIntent.putStringArrayListExtra("com.valdedex.lagureligiislamioffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(fileServiceIntent);
                // Counted only once the downloader is started, since only its broadcasts lower the
                // count.
                startForegroundNotification(notification);
                // Marked pending only after the count was raised, so each URI in the set matches
                // exactly one increment.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The downloader is sent a CANCEL action
     * for the URI; the item's state changes only when the downloader's CANCELLED broadcast reaches
     * the receiver.
     */
    public final void cancelDownload(String fromUri) {

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = currentCache.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    long timestamp = System.currentTimeMillis();

                    Intent fileServiceIntent = new Intent("com.valdedex.lagureligiislamioffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI", fromUri);
                    fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.TIMESTAMP", timestamp);
                    fileServiceIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(fileServiceIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the current map holds the URI, even if its path is empty or deletion
     * later fails. Returns false with no map, an empty URI, no connection, or an item that is not
     * cached. An existing file is deleted on a FileDeleteTask and the item is reset in its
     * callback. A file that is already missing resets the item at once, with no DELETED broadcast.
     */
    public final boolean deleteCached(String fromUri) {

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectionChecker.isConnected(this)) {
                    if (currentCache.isInCache(fromUri)) {
                        final String path = currentCache.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Runs after the background delete. A success clears the
                                        // completed flag and returns the item to READY, so it can
                                        // be downloaded again. A failure only broadcasts an error
                                        // naming the path.
                                        if (success) {
                                            currentCache.setCompleted(fromUri, false);
                                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                };
                                new FileDeleteTask(cb).execute(path);
                            } else {
                                currentCache.setCompleted(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * These accessors fall back to "", CacheItem.empty() or false when there is no current map, as
     * after onDestroy. The setters below do nothing in that case.
     */
    public final String getCacheDirectory() {

        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    public final CacheItem getCacheItem(String fromUri) {

        return (currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean isTracked(String fromUri) {

        return (currentCache != null ? currentCache.isTracked(fromUri) : false);
    }

    public final boolean isInCache(String fromUri) {

        return (currentCache != null ? currentCache.isInCache(fromUri) : false);
    }

    public final void setCompleted(String fromUri, boolean completed) {

        if (currentCache != null) {
            currentCache.setCompleted(fromUri, completed);
        }
    }

    public final void setProgress(String fromUri, int progress) {

        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {

        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {

        if (currentCache != null) {
            currentCache.setProgressAndState(fromUri, progress, state);
        }
    }

    public final String getFilePath(String fromUri) {

        return (currentCache != null ? currentCache.getFilePath(fromUri) : "");
    }

    public final String getTempPath(String fromUri) {

        return (currentCache != null ? currentCache.getTempPath(fromUri) : "");
    }

    /**
     * Size passed to every AudioCacheMap this class creates: in the field initializer, in onCreate
     * and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the downloader's five broadcasts. Items are updated in the current map, pending and
     * count bookkeeping is done, and each outcome is re-broadcast under this service's actions.
     * Downloads finished for another cache file are also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.AUDIO_CACHE_FILENAME");
            // A broadcast counts as for the current file when its cache name matches. A broadcast
            // for another file is still applied when the current map tracks the URI, as after a
            // switch to a file that shares the item.
            boolean currentFileDownload = (fileName != null && fileName.equals(currentFileName));
            if ("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileDownload || currentCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marking again is harmless, because the set ignores duplicates. It also
                    // covers a download started by another instance and first seen here.
                    AudioCacheService.this.markPending(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean pending = false;
                    if (currentFileDownload || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH");
                        currentCache.setCompleted(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before the URI is removed from the set below; otherwise isPending
                        // would always be false at this point.
                        pending = (currentFileDownload || AudioCacheService.this.isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            // Lowered only for downloads this instance counted. At zero the count
                            // is clamped, any change is saved, and the foreground notification is
                            // removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above already handled the URI, so a download
                    // tagged with another cache file is recorded in that file by the updater. For
                    // example, a download started under "a" that finishes after a switch to "b"
                    // arrives here with fileName "a".
                    if (!currentFileDownload) {
                        // Downloads for another cache file are recorded by the updater service.
                        String toPath = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH");
                        if (!(fileName == null || fileName.isEmpty())) {
                            if (!(fromUri == null || fromUri.isEmpty())) {
                                if (!(toPath == null || toPath.isEmpty())) {
                                    Intent updateIntent = new Intent("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // All the downloader's extras, autoplay included, are copied
                                    // first; the name, key and path set after them override any
                                    // extras of the same name.
                                    if (intent != null)
                                        updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updateIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileDownload || currentCache.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.valdedex.lagureligiislamioffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.valdedex.lagureligiislamioffline.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH");
                    // The notification text is the last path segment, split on '/' or else '\\'.
                    // For example, "/data/files/cache/song.mp3" shows "song.mp3". A path with
                    // neither separator is shown whole.
                    String contentText = "";
                    if (toPath != null) {
                        int lastIndex = toPath.lastIndexOf('/');
                        if (lastIndex < 0)
                            lastIndex = toPath.lastIndexOf('\\');
                        if (lastIndex >= 0)
                            contentText = toPath.substring(lastIndex + 1);
                        else
                            contentText = toPath;
                    }
                    // The byte counts are cast to int for setProgress. Posting under the same id
                    // as startForeground updates the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) (totalBytes), (int) (progressBytes), false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Same bookkeeping as a finished download, but the item is marked CANCELLED and no
            // DOWNLOADED broadcast is sent.
            if ("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileDownload || currentCache.isTracked(fromUri))) {
                    boolean pending = false;
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    pending = (currentFileDownload || AudioCacheService.this.isPending(fromUri));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFileDownload || currentCache.isTracked(fromUri))) {
                    boolean pending = false;
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.ERROR_MESSAGE");
                    // The downloader's message travels in the FILE extra of this service's ERROR
                    // broadcast. With no message, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    pending = (currentFileDownload || AudioCacheService.this.isPending(fromUri));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Accepts only saver broadcasts naming the file in savingFileName. Each outcome clears that
     * name so the file can be saved again, and starts any load deferred in pendingFileName. Only
     * SAVED stamps reportTime, which makes isChanged false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    reportTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's broadcasts for downloads recorded into another cache file. SAVED
     * always re-broadcasts DOWNLOADED and fires the autoplay intent if requested. The count and
     * pending set change only when this instance still has the key pending. CANCELLED and ERROR do
     * only that bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdedex.lagureligiislamioffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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
     * A LOADED broadcast with MERGE_AND_DELETE goes through merge. Any other LOADED broadcast is
     * applied only when it names the current file. FILE_NOT_FOUND for a merge load records the
     * name so loadIfNotMissing skips it. Failures of merge loads are otherwise ignored, and other
     * failures are reported only when they match loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merging = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.MERGE_AND_DELETE", false);
                    if (merging) {
                        if (merge(fileName)) {
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // With merge set, switchCache picks up the map registered under this
                            // name and reattaches this service's listeners; the current map is
                            // merged into it only when they differ. Stamping changeTime afterwards
                            // makes the next saveIfChanged write the loaded file.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.MERGE_AND_DELETE", false);
                if (merging) {
                    markNotFound(fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.MERGE_AND_DELETE", false);
                if (!(merging)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

        /**
         * Acts only for a name other than the current one that has a registered map. That map
         * takes in the current map, becomes current, and is registered under the current name. The
         * name's stored file is deleted in the background, the name is marked not found, and its
         * registry entry is removed. Returns false otherwise, and the caller then sends no LOADED
         * broadcast.
         */
        private boolean merge(String fileName) {

            boolean merged = false;
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                AudioCacheMap oldCache = findMap(fileName);
                if (oldCache != null) {
                    oldCache.deleteListener = deleteListener;
                    oldCache.statusListener = statusListener;
                    if (oldCache != currentCache && currentCache != null)
                        oldCache.merge(currentCache);
                    currentCache = oldCache;
                    registerMap(currentFileName, currentCache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete callback ignores the result, so a failed delete is not
                    // reported.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                            }
                        };
                        new FileDeleteTask(cb).execute(path);
                    }
                    markNotFound(fileName);
                    if (fileName.length() > 0 && caches != null)
                        caches.remove(fileName);
                    merged = true;
                }
            }
            return merged;
        }
    }

    /**
     * Receivers are removed first, so broadcasts from work still running are no longer handled.
     * saveIfChanged must run before currentCache is nulled, because startSaving ignores a null
     * map. Listeners are detached because the map stays in the static registry after this instance
     * is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Re-broadcasts the downloader's DOWNLOADING event under this service's own action, with the
     * same URI and path extras.
     */
    void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds a cached file that still exists, in place of starting the
     * downloader.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE extra, used when there is no message or file to report.
     */
    void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass the item's URI as fileName. The message goes in ERROR_MESSAGE,
     * unlike the downloader path, which puts its message in FILE.
     */
    void broadcastErrorFor(String fileName, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores "notfound_" plus the name as true in the "AudioCacheService" preferences; apply
     * writes to disk in the background. loadIfNotMissing reads the flag. Nothing in this class
     * clears it, so a name once marked is skipped from then on.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + fileName;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    private void markNotFound(String fileName) {

        markNotFound(this, fileName);
    }

    /**
     * Package-private; shared by every broadcast helper and receiver, and set in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Name of the load in progress, or "" or null when none is running. startLoading refuses to
     * start the same name again while it is set.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or "" or null when none is running. startSaving refuses to
     * start the same name again while it is set.
     */
    private String savingFileName;
    /**
     * "" means no file has been chosen yet; switchTo then merges the unnamed map into the first
     * file it switches to.
     */
    private String currentFileName = "";
    /**
     * URIs whose downloads this instance counted and that have not yet finished, been cancelled or
     * failed. Null when empty.
     */
    private Set<String> pendingDownloads;
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads raising the foreground notification. Raised in startForegroundNotification,
     * lowered by the receivers, and clamped at zero before the notification is removed.
     */
    private int activeDownloads;
    /**
     * changeTime and reportTime are System.currentTimeMillis stamps; isChanged compares them.
     */
    private long changeTime;
    private long reportTime;
    private AudioCacheService.StatusListener listener;
    /**
     * Static, so registered maps are shared by all instances and survive onDestroy. A
     * ConcurrentHashMap, because it is read and written through the static methods.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Given to every map created here. It reports a file deletion made by the map as DELETED, or
     * as an error naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String fromUri, String path, boolean success) {

            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener, declared above, is already set
     * when this map is built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to each map this service installs. Every state change stamps changeTime, so the
     * next saveIfChanged writes the map. It also broadcasts STATUS_CHANGE with the state's name
     * and forwards the change to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.valdedex.lagureligiislamioffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valdedex.lagureligiislamioffline.extra.STATUS", state.name());
            intent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fileName, state);
        }
    };
}
