/*
 * Keeps the audio download cache for one current cache file and drives the services that do the
 * work. FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write and read cache
 * files, and AudioCacheUpdater records a finished download into a cache file that is no longer
 * current. Commands come in through onStartCommand intents or through direct calls on the bound
 * service. Results come back as local broadcasts to four inner receivers, which update the current
 * AudioCacheMap and send this service's own broadcasts. Maps reach the other services through a
 * static registry keyed by cache file name, and a download counter keeps the service in the
 * foreground until the last download finishes.
 */
package com.dm.alanwalkermp3fulloffline;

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
 * The IAudioCache methods below all go to cacheMap and check it for null first, because onDestroy
 * sets it to null while bound clients may still hold a reference to this service.
 */
public class AudioCacheService extends Service implements IAudioCache {
    public static final String PACKAGE_NAME = "com.dm.alanwalkermp3fulloffline";
    /**
     * Every outgoing result action is this prefix plus a suffix, and all of them go out through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String AUDIO_CACHE_SERVICE_BROADCAST_PREFIX = "com.dm.alanwalkermp3fulloffline.AudioCache.broadcast";
    public static final String ACTION_START = "com.dm.alanwalkermp3fulloffline.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.dm.alanwalkermp3fulloffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dm.alanwalkermp3fulloffline.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.dm.alanwalkermp3fulloffline.AudioCache.action.SAVE_CACHE";
    /**
     * Private, so only code inside this class can build a load command; onStartCommand still
     * accepts it.
     */
    private static final String ACTION_LOAD_CACHE = "com.dm.alanwalkermp3fulloffline.AudioCache.action.LOAD_CACHE";
    /**
     * onStartCommand accepts this action but does nothing with it.
     */
    private static final String ACTION_SET_ITEM = "com.dm.alanwalkermp3fulloffline.AudioCache.action.SET_ITEM";
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    public static final String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
    private static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    /**
     * Carries the cache file name in several places: save and load commands, intents to
     * AudioCacheSaver and AudioCacheLoader, their result broadcasts, and the SAVED, LOADED and
     * CANCELLED broadcasts this service sends.
     */
    private static final String EXTRA_FILENAME = "com.dm.alanwalkermp3fulloffline.extra.FILENAME";
    /**
     * When a save command sets this to true, the save runs only if hasPendingChange is true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
    public static final String ACTION_DOWNLOADING = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String ACTION_DOWNLOADED = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".DELETED";
    public static final String ACTION_LOADED = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".LOADED";
    public static final String ACTION_SAVED = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".SAVED";
    public static final String ACTION_CANCELLED = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".CANCELLED";
    public static final String ACTION_ERROR = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".ERROR";
    public static final String ACTION_STATUS_CHANGE = AUDIO_CACHE_SERVICE_BROADCAST_PREFIX + ".STATUS_CHANGE";
    /**
     * SharedPreferences file that holds the not-found flags written by markNotFound and read by
     * isNotFound.
     */
    private static final String SETTINGS_NAME = "AudioCacheService";
    /**
     * A flag key is this prefix plus the cache file name, e.g. "notfound_" + "list.cache" gives
     * "notfound_list.cache".
     */
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * Keys to find AudioCacheService-related Maps
     */
    private static Map<String, AudioCacheMap> maps;
    /**
     *Last time of change in some of the cacheMap items or item itself
     */
    private long lastChangeTime;
    /**
     * Last time when cacheMap was saved
     */
    private long lastSaveTime;
    /**
     * Start time of the running save; it becomes lastSaveTime once that save has succeeded
     */
    private long saveStartTime;
    /**
     * Current cache filename
     */
    String currentFile = "";
    /**
     * Cache filename that should be loaded once the running save has finished
     */
    private String pendingFile = "";
    /**
     * last cache filename loading (already started) for concurrency purpose
     * @see AudioCacheService#currentFile
     */
    private String loadingFile;
    /**
     * last cache filename saving (already started) for concurrency purpose
     * @see AudioCacheService#currentFile
     *
     */
    private String savingFile;
    /**
     * External listener notified on every status change
     */
    private IAudioCache.StatusListener listener;
    /**
     * Marks the cacheMap as changed, broadcasts the new status and calls the external listener
     */
    private IAudioCache.StatusListener statusListener = new IAudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State state) {
            // Any state change in the current map makes lastChangeTime newer than lastSaveTime,
            // and that is what lets saveCurrent and ONLY_IF_CHANGED saves write the map.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, state);
            // The external listener is optional and is called after the local broadcast has gone
            // out.
            if (listener != null) listener.onStatusChanged(fromUri, state);
        }
    };
    /**
     * Given to every map this service creates or adopts, so deletions done by the map itself are
     * reported as ACTION_DELETED, or as ACTION_ERROR with the unable_to_delete_file text that
     * names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Current AudioCacheMap, whats using
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Notifications
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by notificationBuilder() and then reused, so the start notification and every
     * progress update share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * activeDownloads - number of download requests holding the foreground notification.
     * downloading - uris whose download has been started and not finished yet.
     */
    private int activeDownloads;
    /**
     * Null when no download is running; markDownloading creates it, and each completion path
     * removes its uri and sets the field back to null once the set is empty.
     */
    private Set<String> downloading;
    /**
     * Receivers
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Sends and receives this service's broadcasts in-process; onCreate sets it before any
     * receiver is registered.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        // Channel, map and receivers are all set up here. Each receiver is registered only while
        // its field is null, and onDestroy nulls those fields, so the same receiver is never
        // registered twice.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. The id "audio_cache" must match the one in
        // notificationBuilder(), and the low importance with no lights, vibration, badge or
        // lock-screen content keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // These action names must match what FileDownloader broadcasts; FileDownloaderReceiver
            // tells them apart by action.
            IntentFilter filter = new IntentFilter("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // An empty savingFile means no save is running, so saveFile and the saver receiver
            // start from a clean state.
            savingFile = "";

        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // An empty loadingFile lets loadFile accept any non-empty name.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one branch. START_NOT_STICKY below means the system does not restart
        // this service on its own after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // only starts the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFile. If both are empty, saveFile gets
            // an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: lastChangeTime 1500 and lastSaveTime 1200 give a pending change, so the
            // save runs; with equal times an only-if-changed request is dropped.
            if (!onlyIfChanged || hasPendingChange()) saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            // loadFile ignores an empty name and one whose load is already running.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent goes through FileDownloader and comes back in its DOWNLOADED
            // broadcast (or the updater's SAVED), where it is sent to start playback.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // delete returns false here too, but that result has no effect on a start command.
            delete(uri);
        }
        // Returned for every action, including ones that matched no branch.
        return START_NOT_STICKY;
    }

    /**
     * Runs on each path that drops the foreground notification and in onDestroy, and writes the
     * current file only when something changed after the last successful save.
     */
    private void saveCurrent() {
        if (hasPendingChange()) {
            saveCache(currentFile);
        }
    }

    final void saveCache(String filename) {
        // Always saves the current map, whatever name it is saved under.
        saveFile(filename, cacheMap);
    }

    /**
     * Registers the map under the name first, because AudioCacheSaver gets only the name in
     * EXTRA_FILENAME. saveStartTime is recorded so the saver receiver can move lastSaveTime on
     * SAVED.
     */
    private void saveFile(String fileName, AudioCacheMap cacheMap) {
        // A second save of the same name while it runs is ignored. A save of another name is
        // started and replaces savingFile, so the earlier save's result no longer matches and the
        // saver receiver drops it.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            // startForegroundService starts the saver as a foreground service on API 26 and later,
            // and as a plain service before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String filename) {
        // Returns without starting a load for a null or empty name, or for a name whose load has
        // not reported back yet.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        // The loader is started as a plain service. Its LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
        // broadcast clears loadingFile.
        startService(intent);
        // Clearing pendingFile here stops the saver receiver from starting the same load a second
        // time after a save ends.
        if (filename.equals(pendingFile)) pendingFile = "";
    }

    /**
     * Static, process-wide registry shared with the other cache services. The ConcurrentHashMap is
     * created on first use. A null map removes the name, and an empty name is never stored.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;
        if (maps == null) maps = new ConcurrentHashMap<>();
        if (cacheMap != null) {
            maps.put(fileName, cacheMap);
        } else {
            maps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName == null || fileName.length() == 0) return null;
        return maps == null ? null : maps.get(fileName);
    }

    /**
     * With no map registered under filename, a fresh empty map becomes current, is registered and
     * its load is started. When that load reports LOADED for the current file, this runs again
     * with merge true and switches to whatever map is then registered under the name.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // A map from the registry may have been built elsewhere; without these listeners its
            // changes would not be broadcast or count as unsaved.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // With merge set, the previous current map goes into the new one through transferFrom;
            // the identity check stops a map from being merged into itself.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.transferFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set in both branches, and only after cacheMap has been switched.
        currentFile = filename;
    }

    /**
     * Drops the map registered under name. A save of it still pending gets the map through
     * AudioCacheSaver.retain. When name is the current file, a new empty map with this service's
     * listeners becomes current and currentFile is cleared.
     */
    final void unloadCache(String name) {
        if (name == null || name.length() == 0) return;
        AudioCacheMap map = getMap(name);
        // retain runs before registerMap(name, null) removes the entry, while getMap can still
        // find the map.
        if (map != null && name.equals(savingFile)) AudioCacheSaver.retain(name, map);
        registerMap(name, null);
        if (name.equals(currentFile)) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            currentFile = "";
        }
    }

    private boolean hasPendingChange() {
        // Both times start at 0, so a new service has nothing to save until the first status
        // change. Example: a save started at 400 succeeds and a change comes at 450, so 450 > 400
        // and the map stays pending.
        return lastChangeTime > lastSaveTime;
    }

    private void markDownloading(String fromUri) {
        // The ArraySet holds each uri once, however often DOWNLOADING broadcasts mark it.
        if (downloading == null) downloading = new ArraySet<>();
        downloading.add(fromUri);
    }

    final boolean isDownloading(String fromUri) {
        // Null-safe for both the set and the uri.
        return downloading != null && fromUri != null && downloading.contains(fromUri);
    }

    public final boolean download(String uri) {
        // No forced update, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    private NotificationCompat.Builder notificationBuilder() {
        // Built once on the "audio_cache" channel. Ongoing with setOnlyAlertOnce, so progress
        // updates change the text and bar without alerting again.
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

    public final boolean download(String uri, boolean forceUpdate, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri that is already downloading returns true at once and takes no second foreground
        // slot.
        if (isDownloading(uri)) return true;
        // Returns false, with nothing started, when there is no map or the uri is empty; after
        // onDestroy cacheMap is null.
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Cache hit: the item is known and its file is on disk, so it is set READY and
        // ACTION_ALREADY_IN_CACHE is sent with the path. There is no download and no foreground
        // slot. A recorded path whose file is gone falls through to a new download; forceUpdate
        // skips this check.
        if (!forceUpdate && cacheMap.contains(uri)) {
            String path = cacheMap.getPath(uri);
            File f = new File(path);
            boolean exists = f.exists();
            if (exists) {
                cacheMap.setState(uri, CacheItem.State.READY);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // The network is checked only after the cache lookup, so cached items are still served
        // offline.
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        // QUEUED goes through statusListener, so the map counts as changed before the download
        // starts.
        cacheMap.setState(uri, CacheItem.State.QUEUED);
        // The result of mkdirs is not checked; a folder that already exists is fine.
        new File(cacheMap.dirFile()).mkdirs();
        // Every download, forced or not, gets a new path from the map. The downloader then reads
        // that path back from the map.
        String path = cacheMap.newPath(uri);
        cacheMap.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
        intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // FileDownloader returns this name with each broadcast. FileDownloaderReceiver compares it
        // with currentFile to decide between the current map and AudioCacheUpdater.
        intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        // The downloader always gets overwrite false; forceUpdate only decides whether the cache
        // lookup above is skipped.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.dm.alanwalkermp3fulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Only a request that is really started holds the foreground notification; a cache hit or
        // a refused request would never give its count back.
        // The builder is shared, so the file name left from the last progress update is cleared.
        Notification notification = notificationBuilder().setContentText("").build();
        // Each started request adds one slot, and each DOWNLOADED, CANCELLED or ERROR result for a
        // known uri gives one back. Example: two downloads give 2; the first finishing gives 1 and
        // stays foreground; the second gives 0, saves and removes the notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // Marked after the service start, so a second call for this uri returns true at the
        // isDownloading check.
        markDownloading(uri);
        return true;
    }

    public final boolean delete(final String uri) {
        // Also refused while NetworkChecker reports no connection. The result is true whenever the
        // map holds the uri, even if its path is empty and nothing is done.
        if (cacheMap == null || uri == null || uri.length() <= 0 || !NetworkChecker.isConnected()) return false;
        if (cacheMap.contains(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                boolean exists = f.exists();
                if (exists) {
                    // FileDeleteTask deletes the file and calls back. On success the item becomes
                    // not downloaded and READY and ACTION_DELETED is sent; on failure only an
                    // error is broadcast and the item is left as it was.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean isOK) {
                            if (isOK) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheItem.State.READY);
                                broadcastDeleted(uri, path);
                            } else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the map is updated without an ACTION_DELETED
                    // broadcast.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setState(uri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        // After onDestroy this returns CacheItem.empty(), getPath returns "", and isTracked and
        // contains return false.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        return cacheMap != null && cacheMap.isTracked(fromUri);
    }

    public final boolean contains(String fromUri) {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        // This setter and the two below do nothing once cacheMap is null.
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setProgress(String fromUri, int progressPercents) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progressPercents);
    }

    public final void setState(final String fromUri, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final String getPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Full path of a local file name in the current map's cache folder; "" for an empty name.
     */
    public final String getFilePath(String localFilename) {
        if (localFilename == null || localFilename.length() == 0) return "";
        // After onDestroy the folder comes from the shared EMPTY map. The result is dirFile()
        // joined with the name by File, e.g. dirFile() + separator + "song.mp3".
        AudioCacheMap map = cacheMap != null ? cacheMap : AudioCacheMap.EMPTY;
        return new File(map.dirFile(), localFilename).getPath();
    }
    /**
     * -----------Class methods inherited from Android Service-----------
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so late results cannot reach a
        // null cacheMap. Clearing savingFile and loadingFile leaves no save or load marked as
        // running.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before cacheMap is nulled. saveFile registers the map so AudioCacheSaver can
        // still find it by name after this service is gone.
        saveCurrent();
        if (cacheMap != null) {
            // The map can stay in the static registry, so its listeners are detached and it no
            // longer calls back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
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

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients direct access to this instance; each bind gets a new binder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receives status broadcasts from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FILE_NAME comes from the extra that download() set. isCurrent is true only when the
            // download was started for the file that is still current.
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFile);
            if ("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Handled for the current file or a uri the current map tracks. markDownloading
                // here also covers a download this service did not start itself.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    markDownloading(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated only for the current file or a tracked uri; other
                    // results go only to the updater branch below.
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        // For another cache file the updater's result plays and reports the
                        // download, so that happens once.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay && isCurrent) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // known is worked out before the uri leaves the set, because afterwards
                        // isDownloading would always return false.
                        boolean known = isCurrent || isDownloading(fromUri);
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        // ACTION_DOWNLOADED is sent here only for the current file;
                        // AudioCacheUpdaterReceiver sends it for other files.
                        if (isCurrent) broadcastDownloaded(fromUri, path);
                        if (known) {
                            activeDownloads--;
                            // The count is clamped at 0, so an extra result cannot leave it
                            // negative. Reaching 0 saves any change and removes the foreground
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is stored by AudioCacheUpdater
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs all three values; a broadcast missing any of them is
                        // not forwarded.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, autoplay and its PendingIntent
                            // included, so the updater's SAVED broadcast can carry them back; the
                            // explicit extras after it then set the updater's own keys.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PATH", path);
                            // Started as a foreground service on API 26 and later, as with the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only the notification changes here; the map gets no progress value.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dm.alanwalkermp3fulloffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dm.alanwalkermp3fulloffline.extra.TOTAL_BYTES", 0);
                    //create and update notification
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    int slashIndex = -1;
                    // The file name is whatever follows the last '/', or the last '\' when there
                    // is no '/'. Example: "/data/cache/song.mp3" has its last '/' at index 11, so
                    // the text is "song.mp3". A path with no separator is shown whole, and a null
                    // path as "".
                    if (path != null && (slashIndex = path.lastIndexOf('/')) < 0) slashIndex = path.lastIndexOf('\\');
                    if (path != null && slashIndex >= 0) path = path.substring(slashIndex + 1);
                    else if (path == null) path = "";
                    Notification notification = notificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the id passed to startForeground, so it updates the same
                    // foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A download for a cache file that is no longer current still gives back its
                    // slot.
                    if (isCurrent || cacheMap.isTracked(fromUri)) cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    // A cancel sends no broadcast of its own; the CANCELLED state reaches the UI
                    // only through statusListener.
                    boolean known = isCurrent || isDownloading(fromUri);
                    if (known) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.State.ERROR);
                        // When the downloader gives a message, it goes in EXTRA_FILE of
                        // ACTION_ERROR; otherwise broadcastError sends "". Note that EXTRA_FILE of
                        // ACTION_ERROR holds a message here, a uri in broadcastErrorMessage and ""
                        // in broadcastError.
                        String errorMessage = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                    // As with a cancel, a download for a cache file that is no longer current
                    // still gives back its slot.
                    boolean known = isCurrent || isDownloading(fromUri);
                    if (known) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files that were no
     * longer current. These results carry the uri under KEY instead of EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires here for downloads of non-current files, matching the
                    // isCurrent check in FileDownloaderReceiver, so it fires once.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // No file name is compared here, so a slot is given back only if the uri is
                    // still in the downloading set.
                    boolean known = isDownloading(fromUri);
                    //dispatch broadcast message to UI
                    if (known) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(fromUri, path);
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only gives back the slot; it sends no broadcast.
                String fromUri = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean known = isDownloading(fromUri);
                    if (known) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // As with a cancel, an updater error only gives back the slot and sends no error
                // broadcast.
                String fromUri = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean known = isDownloading(fromUri);
                    if (known) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each one is matched against savingFile, so a result for a
     * save that was overtaken by a later one is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime, to the time it started, so a
                    // change made while it ran stays pending. After a cancelled or failed save
                    // hasPendingChange stays true.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    // Whether the save succeeded, was cancelled or failed, a load waiting in
                    // pendingFile starts now.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay pending
                    // for the next saveCurrent.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save sends ACTION_ERROR with an empty EXTRA_FILE, not the file
                    // name.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load of the current file becomes the current map.
     * A MERGE_AND_DELETE load folds another cache file into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dm.alanwalkermp3fulloffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean loaded = false;
                    if (fileName != null && fileName.length() > 0) {
                        // The merge runs only for a name other than the current one that has a
                        // registered map. The loaded map takes over the current entries through
                        // transferFrom, becomes current, and is then stored under currentFile's
                        // name.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap loadedMap = getMap(fileName);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.transferFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // registerMap ignores an empty currentFile, so with no current
                                // name the merged map is current but not registered.
                                registerMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // folder; that stored file is deleted and the result of the delete
                                // is ignored.
                                File f = getFileStreamPath(fileName);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean isOK) {
                                            // the result is ignored
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The flag makes isNotFound return true for this name from now on,
                                // and the registry entry under the old name is removed.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && maps != null) {
                                    maps.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                    }
                    if (loaded) {
                        // The merged map counts as changed, so the next saveCurrent writes it
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // When the merge does not run, nothing else happens: no broadcast, and
                        // loadingFile stays as it was.
                        return;
                    }
                } else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFile)) {
                    // setCurrentFile with merge switches to the registered map and keeps what the
                    // previous current map held.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(pendingFile)) pendingFile = "";
                    // Marked as changed so the merged map is written by the next saveCurrent.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    // A name that isn't current stays registered for a later setCurrentFile; its
                    // load is over, so it can be loaded again.
                    loadingFile = "";
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Ignored unless it matches the load that is running.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dm.alanwalkermp3fulloffline.extra.MERGE_AND_DELETE", false);
                // With MERGE_AND_DELETE, a missing file is only flagged in preferences; no error
                // is sent and loadingFile is untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dm.alanwalkermp3fulloffline.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped silently.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * ACTION_DOWNLOADED carries the uri and the local path of the finished file.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads, with the cache file name in EXTRA_FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The parameter holds a uri; it goes in EXTRA_FROM_URI next to the deleted file's path.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare error with "" in EXTRA_FILE, used when there is nothing more specific to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The text goes under the ERROR_MESSAGE key, and EXTRA_FILE holds the uri or name it concerns.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by statusListener for every state change. The state is sent as the name of its enum
     * constant, with the uri in EXTRA_FILE.
     */
    private void broadcastStatusChange(String uri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private static void markNotFound(Context context, String fileName) {
        // An empty or null name is ignored. apply() writes the flag to disk in the background.
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_KEY_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }

    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        // fileName must not be null here, unlike in markNotFound; an empty name always gives
        // false.
        if (fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean(NOTFOUND_KEY_PREFIX + fileName, false);
            }
        }
        return result;
    }
}
