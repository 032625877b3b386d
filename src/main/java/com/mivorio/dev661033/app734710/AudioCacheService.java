/*
 * Keeps a map of downloaded audio tracks for the currently selected cache file and drives four
 * helper services: FileDownloader fetches tracks, AudioCacheSaver and AudioCacheLoader write and
 * read whole maps, and AudioCacheUpdater records a finished download in a cache file that is no
 * longer current. Work starts from start-command actions or from direct calls on the bound
 * service, and the helpers' results arrive as local broadcasts that the four inner receivers
 * handle and re-broadcast under AudioCache actions. Maps pass between this service and the loader
 * and saver through the static cacheMaps table, keyed by cache file name. currentFileName,
 * savingFileName and loadingFileName decide which results still apply and drop duplicate saves and
 * loads, while lastChangeTime against lastSaveTime decides whether a save is due. activeDownloads
 * and queuedUris count the downloads handed out, and the service stays in the foreground with a
 * progress notification until that count drops back to zero.
 */
package com.mivorio.dev661033.app734710;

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
 * onCreate registers the four receivers and prepares the current map. onDestroy unregisters the
 * receivers, starts a save if anything changed, and detaches the map's callbacks, so every result
 * handler below runs only between those two calls.
 */
public class AudioCacheService extends Service implements CacheMonitor {
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so a progress update changes the same
     * builder that produced the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has gone out. When it is null,
     * only the broadcast is sent.
     */
    private CacheMonitor.Callback statusCallback;
    /**
     * Set only by selectCache and empty until a cache file is chosen. It is the fallback name for
     * SAVE_CACHE and LOAD_CACHE, and it is tagged onto download intents so that results can be
     * matched against it.
     */
    private String currentFileName = "";
    private String savingFileName; // the original file name of the map we are currently saving
    private String loadingFileName; // file name for the map we are currently loading
    private String pendingFileName = ""; // file name of the map we will load next, after save is finished
    /**
     * A status change, a merge or a finished load stamps this time. needsSave compares it with
     * lastSaveTime, which only a SAVED result for savingFileName sets.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Raised only in startDownloadForeground and lowered by each terminal download result that was
     * counted. It is clamped at zero, and reaching zero triggers saveIfChanged and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Created on first use and set back to null whenever it empties, so null means that no
     * download is queued.
     */
    private Set<String> queuedUris; // uris of pending downloads

    /**
     * The value passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because every registration below needs it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The network tests and the cache maps' folder need a context, which only this service has.
        NetworkState.init(this);
        // Set on the class rather than on one map, under the app's private files folder.
        AudioCacheMap.setCacheDir(new File(getFilesDir(), "audio_cache").getAbsolutePath());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Below that level the builder's "audio_cache" channel id
        // is ignored. From 26 on, it must match the id created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so frequent progress updates stay quiet.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only when it is missing or
        // is the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attaching the listener routes this map's status changes into lastChangeTime and the
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;

        // The null guards keep a receiver from being registered twice on this instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app734710.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev661033.app734710.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev661033.app734710.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app734710.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name lets startSave's duplicate check pass for any real
                // file name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from an empty name lets startLoad's duplicate check pass for any real
                // file name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder built on this instance is returned for each bind, so clients can
        // call the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent needs a non-null action, because action.equals is called on it. Every
        // path returns START_NOT_STICKY, so the system does not restart the service with a null
        // intent.
        String action = intent.getAction();
        // START only brings the service up and has nothing more to do.
        if (action.equals("com.mivorio.dev661033.app734710.AudioCache.action.START")) {
            // no-op
            return START_NOT_STICKY;
        }

        // SAVE_CACHE has no return of its own. It falls through the remaining checks, none of
        // which match, and exits at the final return.
        if (action.equals("com.mivorio.dev661033.app734710.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSave ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED, the save happens only after a change. For example,
            // lastChangeTime 5000 and lastSaveTime 6000 skip it, while 7000 against 6000 saves.
            boolean onlyIfNeeded = intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfNeeded || needsSave()) {
                saveCache(fileName);
            }
        }

        if (action.equals("com.mivorio.dev661033.app734710.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // startLoad drops a null or empty name, or the name already being loaded.
            startLoad(fileName);
            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted and deliberately does nothing.
        if (action.equals("com.mivorio.dev661033.app734710.AudioCache.action.SET_ITEM")) {
            // no-op
            return START_NOT_STICKY;
        }

        // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as null.
        if (action.equals("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev661033.app734710.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
            // The result of deleteCache is not reported back to the starting intent.
            deleteCache(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Persists a per-file flag under the key "notfound_" plus the name in private preferences.
     * apply writes asynchronously. mergeCache reads this flag, so a file that was merged and
     * deleted, or was missing, is not requested for merging again.
     */
    @SuppressWarnings("SameParameterValue")
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null or empty name is never marked, and unread keys default to false.
     */
    @SuppressWarnings("SameParameterValue")
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return sp != null && sp.getBoolean("notfound_" + fileName, false);
        }

        return false;
    }

    /**
     * The counter rises before startForeground. Every download reuses the same notification id, so
     * the PROGRESS handler's notify calls replace this notification instead of adding new ones.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when needsSave holds. startSave ignores an empty name, so
     * with no current file nothing is written.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * The map is stored in cacheMaps under the file name before the saver starts, so the saver can
     * find it by the FILENAME extra. A second request for a name that is still saving is dropped
     * until the saver's result clears savingFileName. startForegroundService is used because the
     * saver is started as a foreground service.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.FILENAME", fileName);
            savingFileName = fileName; // save the name so we'll know if it was canceled
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void startLoad(String fileName) {
        // Duplicate loads of the file already loading are dropped; loadingFileName is cleared by
        // the loader's results.
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // Once the pending name is actually loading, it is no longer pending.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    // Cache maps are handed between this service and the loader/saver
    // services through this map, keyed by file name.

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. The table is
     * static and concurrent, so it is shared by everything in the process and outlives this
     * service instance.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * The cached file of a track in any loaded cache map, when the map flags the file as in use
     * and it exists; null otherwise. AudioService plays it in place of the remote URI.
     */
    public static String getCachedFile(String fromUri) {
        if (cacheMaps != null) {
            // Maps are checked in the table's iteration order, and the first map that flags the
            // URI and has the file on disk supplies the path.
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.isCached(fromUri) && new File(map.getPath(fromUri)).exists()) {
                    return map.getPath(fromUri);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty name, before the first putCacheMap, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(fileName) : null;
        }

        return null;
    }

    // Loads another cache file so it gets merged into the current map and then deleted
    public void mergeCache(String fileName) {
        // fileName must not be null, since length() is called on it. Names marked not found and
        // the current file are skipped. The loader's result returns with MERGE_AND_DELETE set and
        // is handled by AudioCacheLoaderReceiver.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Attached to every map this service makes or adopts. It turns the map's own deletion results
     * into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onResult(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs at construction, before onCreate, so cacheMap is non-null from the start. onCreate then
     * attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Every status change stamps lastChangeTime, so needsSave becomes true. The change is then
     * broadcast with the state's enum name and the URI, and forwarded to statusCallback.
     */
    private CacheMonitor.Callback statusListener = new CacheMonitor.Callback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev661033.app734710.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * With no map published for the file, a fresh map becomes current and a load is started
     * to fill it; the load result later replaces it through selectCache. With mergeAndSave,
     * entries in the old current map are copied into the selected one.
     */
    private void selectCache(String fileName, boolean mergeAndSave) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // The old current map is kept so its entries can be merged into the fresh one.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            if (mergeAndSave && previous != null) {
                cacheMap.merge(previous);
            }
            // The fresh map is published under the name before the load starts, so getCacheMap
            // finds it while the load is running.
            putCacheMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            // Maps adopted from the table get this service's callbacks, so their deletions and
            // status changes reach this service.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // Merging is skipped when the stored map is already the current one, which would mean
            // merging a map into itself.
            if (mergeAndSave && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Both branches end with the selected name as current. The LOADED handler applies a result
        // only for this name.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null. With no current map, the name is selected without saving or
     * merging anything.
     */
    public void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // no change -- we're already there
                    return;
                }

                // With no file chosen yet, merging keeps items gathered before the first selection
                // instead of dropping them.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no file yet, so the current items go into the selected map
                    selectCache(fileName, true);
                    return;
                }

                // save the current map before switching
                putCacheMap(currentFileName, cacheMap);
                // For example, switching from "a" to "b" stores the map under "a", starts a save
                // of "a", and then selects "b" without merging, so "b" does not inherit a's items.
                saveCache(currentFileName);
            }

            selectCache(fileName, false);
        }
    }

    /**
     * A strict comparison, so a change and a save stamped in the same millisecond count as saved.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * An ArraySet ignores duplicates, so marking a URI twice still needs only one removal.
     */
    private void markQueued(String fromUri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<>();
        }
        queuedUris.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI.
     */
    boolean isQueued(String fromUri) {
        return queuedUris != null && fromUri != null && queuedUris.contains(fromUri);
    }

    /**
     * Queues a plain download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * All downloads share this one builder. Callers set the content text on each use, which is why
     * startDownload clears it to an empty string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay,
                                 PendingIntent autoPlayIntent) {
        // A URI already handed to the downloader reports success without a second request or
        // count.
        if (isQueued(fromUri)) {
            // nothing to do
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A URI the map flags as cached is downloaded again only if its file is gone from
            // disk. If the file is present, it is marked READY and ALREADY_IN_CACHE is broadcast
            // instead.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    // already downloaded
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // When downloads are not allowed, nothing is queued, counted or shown, and the method
            // returns false.
            if (NetworkState.isDownloadAllowed()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // make sure the directory exists that will be the final resting place for
                // the file we're about to download
                (new File(cacheMap.getCacheDir())).mkdirs();

                // The file name is recorded on the item before getPath is read for TO_PATH below.
                String fileName = cacheMap.makeFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev661033.app734710.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file that is current now. The receiver compares
                // this tag with currentFileName and routes results for another file to the
                // updater.
                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev661033.app734710.extra.OVERWRITE", false);
                // The only unacceptable type listed is text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev661033.app734710.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The service goes foreground and counts the download only once it is handed to
                // the downloader, so the already-cached and no-network exits leave both alone.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Marked after the downloader starts, so a repeat call for this URI returns early
                // at the isQueued check.
                markQueued(fromUri);
                return true;
            }
        }

        // Returns false for a null or empty URI, a null map, or no network.
        return false;
    }

    //
    // Allow user to cancel active download
    //

    public void cancelDownload(String fromUri) {
        // Only items that are QUEUED or DOWNLOADING produce a CANCEL request. The outcome, if any,
        // arrives through FileDownloaderReceiver with the same tagging extras.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState cs = cacheMap.getState(fromUri);
            if (cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev661033.app734710.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    //
    // Allow user to delete downloaded content
    //

    public boolean deleteCache(final String fromUri) {
        // Returns false for a null or empty URI, a missing map, or an item the map does not flag
        // as cached. Otherwise it returns true before any background deletion has finished.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!cacheMap.isCached(fromUri)) {
            return false;
        }

        String path = cacheMap.getPath(fromUri);

        // An empty path returns true with nothing changed.
        if (path != null && path.length() > 0) {
            final String fPath = path;

            // The file is removed on a FileDeleteTask. On success the flag is cleared, the state
            // returns to READY and DELETED is broadcast. On failure an ERROR with the path is
            // broadcast and the item stays flagged.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, fPath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fPath));
                        }
                    }
                }).execute(path);
            } else {
                // If the file is already gone, the item is reset quietly, with no DELETED
                // broadcast.
                cacheMap.setFlag(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Empty when there is no current map.
     */
    public String getCacheDirPath() {
        return cacheMap != null ? cacheMap.getCacheDir() : "";
    }

    /**
     * The absolute path of a file name in the cache folder (a CacheItem's fileName).
     */
    public String getCachePath(String fileName) {
        // Resolves the name against getCacheDirPath, which is empty when there is no current map.
        return new File(getCacheDirPath(), fileName).getAbsolutePath();
    }

    /**
     * With no map, callers get CacheItem.empty() rather than null.
     */
    public CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getCacheItem(fromUri) : CacheItem.empty();
    }

    /**
     * Both checks report false when there is no current map.
     */
    public boolean isReady(String fromUri) {
        return cacheMap != null && cacheMap.isReady(fromUri);
    }

    public boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    /**
     * The setters below ignore calls made while there is no current map, for example after
     * onDestroy.
     */
    public void setFlag(String fromUri, boolean on) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, on);
        }
    }

    public void setCount(String fromUri, int count) {
        if (cacheMap != null) {
            cacheMap.setCount(fromUri, count);
        }
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public void setStateWithCount(String fromUri, int count, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStateWithCount(fromUri, count, state);
        }
    }

    /**
     * Both getters return an empty string when there is no current map.
     */
    public String getPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    public String getFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper results that arrive after this point are not
        // handled.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name lets the saveIfChanged below start a save, even if an
            // earlier save of the same file never reported back.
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

        // This save's SAVED result is not received, because the saver receiver was unregistered
        // above.
        saveIfChanged();

        // The map may stay in the static cacheMaps table after this service is gone, so its
        // callbacks into this instance are removed.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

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
     * Tells clients that a track's file is ready at toPath.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge has been applied to the current map.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error carries an empty FILE extra and no ERROR_MESSAGE, which lets listeners tell
     * it apart from broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev661033.app734710.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. Each result applies when its AUDIO_CACHE_FILENAME tag equals
     * currentFileName, or when the current map reports the URI as ready. Only counted downloads
     * change activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such results depend on the isReady check alone.
            boolean fileMatches = fileName != null && fileName.equals(currentFileName);

            // Marks the item DOWNLOADING and queued, then forwards the event to clients as the
            // AudioCache DOWNLOADING broadcast.
            if ("com.mivorio.dev661033.app734710.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (fileMatches ||
                                cacheMap.isReady(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markQueued(fromUri);

                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev661033.app734710.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("com.mivorio.dev661033.app734710.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatches || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.TO_PATH");
                        // The item is flagged as cached before its state changes, so a listener
                        // reacting to DOWNLOADED already sees it as cached.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent fires only when AUTOPLAY was requested. A cancelled
                        // PendingIntent just skips playback.
                        if (intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // This is read before the URI leaves queuedUris, because isQueued would be
                        // false afterwards.
                        boolean wasActive = fileMatches || isQueued(fromUri);

                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads counted, the first result leaves
                        // activeDownloads at 1 and the service stays in the foreground. The second
                        // brings it to 0, saves if needed, and removes the notification.
                        if (wasActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even after the branch above, whenever the tag names a different
                    // cache file, so that file also records the download.
                    if (!fileMatches) {
                        // the download belongs to a cache file that isn't the current one;
                        // let the updater record it in that file
                        String toPath = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.TO_PATH");

                        // The updater is started only when the tag, the URI and the path are all
                        // non-empty.
                        if (fileName != null && !fileName.isEmpty() &&
                                !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent mapIntent = new Intent("com.mivorio.dev661033.app734710.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, before the updater's own keys are added.
                                mapIntent.putExtras(intent.getExtras());
                            }
                            // KEY and PATH are the names under which AudioCacheUpdaterReceiver
                            // later reads the URI and the path.
                            mapIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUDIO_CACHE_FILENAME", fileName);
                            mapIntent.putExtra("com.mivorio.dev661033.app734710.extra.KEY", fromUri);
                            mapIntent.putExtra("com.mivorio.dev661033.app734710.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, mapIntent);
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (fileMatches || cacheMap.isReady(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev661033.app734710.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev661033.app734710.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.TO_PATH");
                    // The notification shows only the last path segment. It splits on '/' first
                    // and falls back to '\\', so "dir/abc.mp3" shows "abc.mp3" and a bare
                    // "abc.mp3" is shown unchanged.
                    String filename = "";
                    if (toPath != null) {
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            filename = toPath.substring(separator + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // Reposts under the foreground notification's id, so the same notification
                    // updates in place. Missing byte counts default to 0.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)bytes, false)
                            .build());
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (fileMatches ||
                                cacheMap.isReady(fromUri))) {
                    // The state change is the only client-facing effect here. No AudioCache
                    // broadcast is sent directly.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only a download counted by this service lowers the counter and leaves the
                    // queue. The clamp at zero guards against a result that was never counted.
                    if (fileMatches || isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (fileMatches ||
                                cacheMap.isReady(fromUri))) {
                    // The item moves to ERROR before the error is broadcast.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
                    // With a message, the error text goes out as ERROR_MESSAGE with the URI as FILE;
                    // without one a generic error with an empty FILE is broadcast.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    } else {
                        broadcastError();
                    }
                    // The bookkeeping matches the DOWNLOADED and CANCELLED cases: leave the queue,
                    // lower the count, and at zero save and leave the foreground.
                    if (fileMatches || isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        --activeDownloads;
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

    /**
     * Handles AudioCacheSaver results. A result whose FILENAME is not savingFileName is ignored,
     * so a stale save cannot clear the guard for a newer one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping the save time makes needsSave false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev661033.app734710.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev661033.app734710.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);

                    // Clearing the guard allows the next save of this name. Any pending load then
                    // starts.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }

                return;
            }

            // lastSaveTime is left unchanged, so needsSave still holds and a later saveIfChanged
            // tries again.
            if ("com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }

                return;
            }

            // The error is reported as a generic error. As with a cancel, the unsaved changes
            // still count as needing a save.
            if ("com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file into the
     * current map. An ordinary load is applied only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                if (loaded != null && loaded.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded AudioCacheMap into the current one, then
                        // delete the old one in the background.

                        if (loaded.length() > 0 && !loaded.equals(currentFileName)) {
                            // Works on the map stored under the loaded name. If none is stored,
                            // nothing is merged, marked or broadcast.
                            AudioCacheMap map = getCacheMap(loaded);
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map takes over this service's callbacks, absorbs
                                    // the current map's entries, and becomes current under
                                    // currentFileName, so the merged result keeps the current
                                    // file's name.
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // The merged file is looked up by name in the app's private files
                                // folder and deleted in the background. The deletion result is
                                // ignored.
                                File file = getFileStreamPath(loaded);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    }).execute(path);
                                }
                                // Marking the file as not found stops mergeCache from requesting
                                // it again, and its table entry is dropped.
                                markNotFound(AudioCacheService.this, loaded);
                                if (loaded != null && loaded.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loaded);
                                }
                                // A fresh change stamp lets the next saveIfChanged write the
                                // merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loaded);
                            }
                        }

                        return;
                    }

                    // Ordinary loads are applied only if the file is still the current one; a load
                    // finishing after the user switched files is dropped, and either way the name
                    // may be loaded again.
                    if (loaded.equals(currentFileName)) {
                        // selectCache adopts the map stored under this name. If that map is not
                        // the current one, the current map's entries are merged into it before it
                        // becomes current.
                        selectCache(loaded, true);
                        if (loaded.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loaded);
                    }
                    // Cleared whether or not the load was applied, so the same name can be loaded
                    // again.
                    if (loaded.equals(loadingFileName)) loadingFileName = "";
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaded = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                // Only a cancel for the name being loaded is reported, and the guard is cleared.
                if (loaded != null && loaded.equals(loadingFileName)) {
                    broadcastCancelled(loaded);
                    loadingFileName = "";
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loaded = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                // A missing merge source is marked so it is not tried again. A missing ordinary
                // load is reported as a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loaded);
                } else {
                    if (loaded != null && loaded.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaded = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.FILENAME");
                // Errors from merge loads are dropped without a mark, so a later mergeCache may
                // request the same file again.
                if (!intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.MERGE_AND_DELETE", false)) {
                    if (loaded != null && loaded.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a cache file other
     * than the current one. Only URIs still in queuedUris lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.PATH");
                    // Autoplay fires here from the extras copied onto the update request, whether
                    // or not the download was counted.
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // This is read before the URI leaves queuedUris, because isQueued would be
                    // false afterwards.
                    boolean wasActive = isQueued(fromUri);

                    if (wasActive) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                        return;
                    }

                    // An uncounted download still gets its DOWNLOADED broadcast, but the counter
                    // and foreground state are left alone.
                    broadcastDownloaded(fromUri, toPath);
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.KEY");
                // A cancelled update changes only the counting for a queued URI. Clients receive
                // no broadcast.
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedUris != null) {
                        queuedUris.remove(fromUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.KEY");
                // An update error is handled the same way as a cancel. It only releases the queue
                // entry and the count, and sends no broadcast.
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedUris != null) {
                        queuedUris.remove(fromUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    --activeDownloads;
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
