/*
 * Keeps the in-memory map of which audio URIs are cached for the current cache file, and drives
 * downloads, loads and saves by starting separate services and reacting to their local broadcasts.
 * Requests come in through onStartCommand or through direct calls on the bound instance. Results
 * come back to the four inner receivers, which update the map, the pending set and the
 * active-download counter, then announce them again as AudioCache broadcasts. Maps are also kept
 * in a static registry by file name, so getCache can fetch them. While a queued download is active
 * the service runs in the foreground; when the count reaches zero it saves if anything changed and
 * leaves the foreground.
 */
package seven.irish.music.sh;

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

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started (onStartCommand returns START_NOT_STICKY, so it is not recreated
 * with a null intent after being killed) and bound (onBind hands out a ServiceBinder around this
 * instance).
 */
@SuppressWarnings("deprecation")
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static registry of maps by cache file name, shared by every instance and created lazily on
     * the first registerCache; ConcurrentHashMap allows reads and writes from other threads.
     */
    private static Map<String,AudioCacheMap> caches;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that put the service in the foreground; startDownload raises it, and each
     * finished, cancelled or failed tracked download lowers it, clamped at zero, and the drop to
     * zero stops the foreground.
     */
    private int activeDownloads;

    /**
     * Reports the outcome of a file deletion done by the map: a DELETED broadcast on success,
     * otherwise an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean deleted)
        {
            if (deleted)
                broadcastDeleted(uri, path);
            else broadcastError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts without a status listener; onCreate attaches itemListener, and setCurrent or a merged
     * load later swaps in another map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * Every status change on the current map passes through here, so it is also the main place
     * where unsaved changes are recorded.
     */
    private AudioCacheListener.StatusListener itemListener = new AudioCacheListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(final String file, final CacheItem.CacheState state)
        {
            // Moving lastActivityTime past lastSavedTime makes hasChanged true, so the next
            // saveIfChanged or ONLY_IF_CHANGED request writes the map.
            lastActivityTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("seven.irish.music.sh.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("seven.irish.music.sh.extra.STATUS", state.name());
            intent.putExtra("seven.irish.music.sh.extra.FILE", file);
            // The broadcast goes out before the optional listener below is called, so receivers
            // and the listener see the same state name.
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast and skipped while null.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * hasChanged compares these two millisecond clocks; for example activity at 1000 after a save
     * requested at 900 gives 1000 > 900, so the map counts as changed.
     */
    private long lastSavedTime, lastActivityTime;
    /**
     * Name of the cache file whose save is in flight, or empty when idle; startSaver drops a
     * second save of the same name until the saver receiver clears it.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or empty when idle; loadFile drops a repeat
     * request for it and the loader receiver clears it.
     */
    private String loadingFile;

    /**
     * Name of the cache file the current map belongs to; downloads are tagged with it so results
     * can be matched to this map.
     */
    String currentFile = "";
    /**
     * When non-empty, the saver receiver loads this file after the running save ends, whether the
     * save succeeded, was cancelled or failed.
     */
    private String pendingFile = "";
    /**
     * URIs whose downloads are tracked by this instance; the set goes back to null whenever its
     * last entry is removed, so null means none.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;

    /**
     * A null or empty file name is ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void registerCache(String file, AudioCacheMap cache)
    {
        if (file != null && file.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null)
            {
                if (cache != null)
                    caches.put(file, cache);
                else caches.remove(file);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus the file name, for
     * example "notfound_a.cache"; an empty name gives false, and a null name throws on length().
     */
    static boolean isMarkedNotFound(final Context context, final String file)
    {
        boolean result = false;

        if (file.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
                result = prefs.getBoolean("notfound_".concat(file), false);
        }

        return result;
    }

    /**
     * True while a load of the cache file name is in flight.
     */
    static boolean isLoading(final AudioCacheService service, final String name)
    {
        // Compares with the service's loadingFile, so it only turns false again once the loader
        // receiver has reset that field.
        return name != null && name.equals(service.loadingFile);
    }

    /**
     * Saves under currentFile only when the map changed since the last successful save; with no
     * current file, startSaver ignores the request.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is already running.
     */
    private void startSaver(final String file, final AudioCacheMap map)
    {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile))
        {
            final Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registering first makes the map reachable through getCache under the same name the
            // saver is given.
            registerCache(file, map);
            i.putExtra("seven.irish.music.sh.extra.FILENAME", file);
            // The request time is sent with the save; the SAVED handler reads lastSavedTime from a
            // TIMESTAMP extra, which keeps changes made during the save counted as unsaved.
            i.putExtra("seven.irish.music.sh.extra.TIMESTAMP", System.currentTimeMillis());

            // Set before starting the saver, so calls that arrive before the result broadcast are
            // dropped rather than starting a second save.
            savingFile = file;
            // ContextCompat starts it as a foreground service on API 26 and later and as a plain
            // started service before that.
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCache(final String file)
    {
        AudioCacheMap map = null;
        if (file != null && file.length() > 0 && caches != null)
            map = caches.get(file);

        return map;
    }

    /**
     * Uses the same preference file and "notfound_" key scheme that isMarkedNotFound reads; apply
     * writes the value in the background.
     */
    private static void markNotFound(final Context context, final String file)
    {
        if (file != null && file.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_".concat(file), true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanged()
    {
        // Strictly greater, so activity at the same millisecond as the recorded save counts as
        // saved.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Built once and reused, so each progress update rewrites the same foreground notification;
     * the "audio_cache" channel it names is created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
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
     * The set ignores duplicates, so the DOWNLOADING handler can add a URI that startDownload
     * already added.
     */
    private void addPending(final String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when no specific text is
     * available.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("seven.irish.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.irish.music.sh.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given key, which need not equal currentFile.
     */
    final void saveCache(final String key)
    {
        startSaver(key, cacheMap);
    }

    /**
     * The setters and getters below delegate to the current map and do nothing, or return a
     * neutral value, once onDestroy has set it to null.
     */
    public final void setProgress(final String uri, final int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    final void broadcastDownloaded(final String uri, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.irish.music.sh.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.irish.music.sh.extra.FROM_URI", uri);
        intent.putExtra("seven.irish.music.sh.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStatus(final String file, final CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setStatus(file, state);
    }

    /**
     * Either adopts the map registered for key or, when none exists, registers a new empty one and
     * starts loading the file into memory.
     */
    final void setCurrent(final String key, final boolean suppressDelete)
    {
        final AudioCacheMap map = getCache(key);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = itemListener;
            // The fresh map is registered before the load starts; when LOADED arrives for
            // currentFile, setCurrent runs again and finds a map for the key.
            registerCache(key, cacheMap);
            loadFile(key);
        }
        else
        {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = itemListener;
            // With suppressDelete, entries of the map in use are merged into the registered one
            // instead of being dropped.
            if (suppressDelete && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Set last, after the map is chosen; the loader receiver accepts a plain LOADED only for
        // the file that matches currentFile.
        currentFile = key;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued; returns false without a map, with an empty URI, or when caching is disabled.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A second request for a URI still in flight is treated as success, without a new download
        // or a second counter increment.
        if (isPending(uri))
            return true;

        if (cacheMap != null)
        {
            if (uri != null && uri.length() > 0)
            {
                if (!overwrite && cacheMap.isCached(uri))
                {
                    final String path = cacheMap.getFilePath(uri);
                    // A cache entry whose file has gone from disk falls through and is downloaded
                    // again.
                    if (new File(path).exists())
                    {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        final Intent intent = new Intent();
                        intent.setAction("seven.irish.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("seven.irish.music.sh.extra.FROM_URI", uri);
                        intent.putExtra("seven.irish.music.sh.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                if (CacheSettings.isEnabled())
                {
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory before the downloader writes into it; the result
                    // of mkdirs is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The file name is created and stored in the map before TO_PATH is read, so
                    // getFilePath returns the new location.
                    final String fileName = cacheMap.createFileName(uri);
                    cacheMap.setFileName(uri, fileName);
                    final Intent start = new Intent(AudioCacheService.this, FileDownloader.class);
                    start.putExtra("seven.irish.music.sh.extra.FROM_URI", uri);
                    start.putExtra("seven.irish.music.sh.extra.TO_PATH", cacheMap.getFilePath(uri));
                    start.putExtra("seven.irish.music.sh.extra.ACCEPT_HEADER", "audio/*");
                    start.putExtra("seven.irish.music.sh.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was current when it started; the
                    // downloader receiver uses this tag to tell whether a result belongs to the
                    // current map.
                    start.putExtra("seven.irish.music.sh.extra.AUDIO_CACHE_FILENAME", currentFile);
                    start.putExtra("seven.irish.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        start.putExtra("seven.irish.music.sh.extra.AUTOPLAY_INTENT", autoplayIntent);
                    start.putExtra("seven.irish.music.sh.extra.OVERWRITE", false);
                    final ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    // Gives the downloader a list of response types to refuse, here only
                    // text/html.
                    start.putStringArrayListExtra("seven.irish.music.sh.extra.UNACCEPTABLE_MIME_TYPES", types);
                    startService(start);
                    // Added after startService and before the foreground call, so a repeat request
                    // returns early through isPending.
                    addPending(uri);
                    // Foreground and the counter are raised only for a download that is queued.
                    final Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    // Uses the same notification id that the PROGRESS handler later updates.
                    startForeground(R.id.audio_download_notification, notification);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips a null or empty key and a key whose load is already running.
     */
    final void loadFile(final String key)
    {
        if (key != null && key.length() > 0 && !key.equals(loadingFile))
        {
            final Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("seven.irish.music.sh.extra.FILENAME", key);

            // Marked as loading before the loader starts, so a duplicate request made meanwhile is
            // dropped.
            loadingFile = key;
            AudioCacheService.this.startService(i);

            // Starting the load satisfies a deferred request for the same file, so it is cleared
            // to avoid a second load after the next save.
            if (key.equals(pendingFile))
                pendingFile = "";
        }
    }

    final void broadcastDeleted(final String uri, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.irish.music.sh.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.irish.music.sh.extra.FROM_URI", uri);
        intent.putExtra("seven.irish.music.sh.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Delegates to the current map and does nothing without one.
     */
    public final void setDownloaded(final String file, final boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(file, downloaded);
    }

    final void broadcastError(final String file, final String error)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.irish.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.irish.music.sh.extra.ERROR_MESSAGE", error);
        intent.putExtra("seven.irish.music.sh.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(final String uri)
    {
        // False when nothing is pending, since the set is null then, or when the URI is null.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean download(final String uri)
    {
        // Plain request: no overwrite, no autoplay, no autoplay intent.
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true as soon as a cached entry qualifies, before any asynchronous delete completes
     * and even when its path is empty; the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fileName)
    {
        boolean result = false;

        if (cacheMap != null && fileName != null && fileName.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(fileName))
        {
            final String filePath = cacheMap.getFilePath(fileName);

            if (filePath != null && filePath.length() > 0)
            {
                if (new File(filePath).exists())
                {
                    // The callback runs later and reads the cacheMap field as it is at that time,
                    // which may be a different map if setCurrent ran meanwhile.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted)
                            {
                                cacheMap.setDownloaded(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, filePath);
                            }
                            else broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                }
                else
                {
                    // The file is already gone, so only the entry is reset, and no broadcast is
                    // sent.
                    cacheMap.setDownloaded(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers get an item instead of
     * null.
     */
    public final CacheItem getItem(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(final String key)
    {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    public final boolean isCached(final String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final boolean contains(final String key)
    {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public final String getFilePath(final String key)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Builds directory plus "/" plus the name without checking that the file exists; for example
     * directory "/d" and name "x.mp3" give "/d/x.mp3".
     */
    public final String getCachePath(final String fileName)
    {
        if (cacheMap != null)
            return cacheMap.getDirectory() + "/" + fileName;
        return "";
    }

    /**
     * Tells listeners that a cache file finished loading into memory, naming the file.
     */
    final void broadcastLoaded(final String file)
    {
        final Intent i = new Intent();
        i.setAction("seven.irish.music.sh.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("seven.irish.music.sh.extra.FILENAME", file);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled loads and cancelled saves, with the same action and FILENAME extra.
     */
    final void broadcastCancelled(final String file)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.irish.music.sh.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.irish.music.sh.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the low-importance, silent,
        // hidden-on-lockscreen channel backs the download notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced as well as null, so the listener assignment below never
        // touches the shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteCallback);

        cacheMap.statusListener = itemListener;

        // Each receiver is created and registered only if it is not already present, so the
        // service listens for each set of actions once.
        if (fileDownloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("seven.irish.music.sh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("seven.irish.music.sh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("seven.irish.music.sh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("seven.irish.music.sh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("seven.irish.music.sh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("seven.irish.music.sh.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("seven.irish.music.sh.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("seven.irish.music.sh.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFile marks no save in flight, so the first startSaver is not
                // dropped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("seven.irish.music.sh.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("seven.irish.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("seven.irish.music.sh.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("seven.irish.music.sh.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resetting loadingFile marks no load in flight for the same reason.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("seven.irish.music.sh.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("seven.irish.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("seven.irish.music.sh.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the result of that save is not handled
     * by this instance.
     */
    @Override
    public void onDestroy()
    {
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves under currentFile only when changes are pending; without a current file nothing is
        // written.
        saveIfChanged();

        if (cacheMap != null)
        {
            // Maps stay in the static registry, so their callbacks are detached to stop them from
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId)
    {
        // START and SET_ITEM do nothing beyond starting the service; other actions that match no
        // branch are ignored.
        final String action = i.getAction();
        if (action.equals("seven.irish.music.sh.AudioCache.action.START"))
        {
        }
        else if (action.equals("seven.irish.music.sh.AudioCache.action.SAVE_CACHE"))
        {
            String filename = i.getStringExtra("seven.irish.music.sh.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFile; when both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            final boolean changedOnly = i.getBooleanExtra("seven.irish.music.sh.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; otherwise
            // it always happens.
            if (!changedOnly || hasChanged())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("seven.irish.music.sh.AudioCache.action.LOAD_CACHE"))
        {
            String file = i.getStringExtra("seven.irish.music.sh.extra.FILENAME");

            // Same fallback to currentFile as for saves; loadFile ignores an empty result.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;

            loadFile(file);
        }
        else if (action.equals("seven.irish.music.sh.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("seven.irish.music.sh.AudioCache.action.DOWNLOAD"))
        {
            final String uri = i.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
            final boolean autoplay = i.getBooleanExtra("seven.irish.music.sh.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = i.getParcelableExtra("seven.irish.music.sh.extra.AUTOPLAY_INTENT");
            final boolean overwrite = i.getBooleanExtra("seven.irish.music.sh.extra.OVERWRITE", false);
            // Overwrite makes startDownload skip its already-in-cache check.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("seven.irish.music.sh.AudioCache.action.DELETE"))
        {
            final String uri = i.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
            // The FROM_URI extra is used as the key into the map.
            delete(uri);
        }

        // The service is not restarted after the system kills it; pending work is lost.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent i)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @SuppressWarnings("ConstantConditions")
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("seven.irish.music.sh.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache file that is still current;
            // other results are handled only if the current map knows the URI.
            final boolean current = filename != null && filename.equals(currentFile);

            if ("seven.irish.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.isDownloaded(uri)))
                {
                    final String path = intent.getStringExtra("seven.irish.music.sh.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding a URI that startDownload already added has no effect, since the
                    // set ignores duplicates.
                    addPending(uri);

                    Intent i = new Intent();
                    i.setAction("seven.irish.music.sh.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("seven.irish.music.sh.extra.FROM_URI", uri);
                    i.putExtra("seven.irish.music.sh.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }

            // A separate if rather than else-if, but the action holds only one value, so at most
            // one branch runs per broadcast.
            if ("seven.irish.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
                final String path = intent.getStringExtra("seven.irish.music.sh.extra.TO_PATH");

                if (uri != null && uri.length() > 0 && (current || cacheMap.isDownloaded(uri)))
                {
                    // Marked downloaded before the status change, so the STATUS_CHANGE broadcast
                    // reports an entry that is already flagged.
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("seven.irish.music.sh.extra.AUTOPLAY", false))
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("seven.irish.music.sh.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is ignored, so autoplay is skipped
                                // silently.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Computed before removal, because isPending would be false once the URI is
                    // out of the set.
                    boolean hasActive = current || isPending(uri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);

                    // Only downloads counted by this instance lower the counter; for example two
                    // queued downloads give 2, the first result gives 1, and the second gives 0,
                    // which saves if changed and leaves the foreground.
                    if (hasActive)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so the updater records it there
                if (!current)
                {
                    // Needs all three of the cache file name, URI and path to be non-empty before
                    // asking the updater to record the result.
                    if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent i = new Intent("seven.irish.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            i.putExtras(intent.getExtras());
                        i.putExtra("seven.irish.music.sh.extra.AUDIO_CACHE_FILENAME", filename);
                        i.putExtra("seven.irish.music.sh.extra.KEY", uri);
                        i.putExtra("seven.irish.music.sh.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("seven.irish.music.sh.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = intent.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.isDownloaded(uri)))
                {
                    final long progressBytes = intent.getLongExtra("seven.irish.music.sh.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("seven.irish.music.sh.extra.TOTAL_BYTES", 0);
                    String name = intent.getStringExtra("seven.irish.music.sh.extra.TO_PATH");
                    if (name != null)
                    {
                        // Keeps only the last path segment for the notification text, for example
                        // "/d/abc.mp3" gives "abc.mp3"; backslashes are tried only when there is
                        // no slash.
                        final int idx = name.lastIndexOf('/');
                        if (idx >= 0)
                            name = name.substring(idx + 1);
                        else
                        {
                            final int idx2 = name.lastIndexOf('\\');
                            if (idx2 >= 0)
                                name = name.substring(idx2 + 1);
                        }
                    }
                    else name = "";

                    // Redraws the foreground notification with the current file name and a
                    // determinate bar scaled from the byte counts.
                    final Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("seven.irish.music.sh.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.isDownloaded(uri)))
                {
                    // Status is set even when the download was not counted here; only counted ones
                    // change pending and the counter.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                    final boolean hasActive = current || isPending(uri);

                    if (hasActive)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("seven.irish.music.sh.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.isDownloaded(uri)))
                {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("seven.irish.music.sh.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in an ERROR broadcast without a FILE extra;
                    // otherwise the generic broadcastError is used.
                    if (message != null && message.length() > 0)
                    {
                        final Intent i = new Intent();
                        i.setAction("seven.irish.music.sh.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("seven.irish.music.sh.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(i);
                    }
                    else broadcastError();

                    final boolean hasActive = current || isPending(uri);

                    if (hasActive)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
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
     * Handles load results; a plain load for the current file makes the loaded map current, while
     * a merge load folds another file into the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("seven.irish.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");

                if (file != null && file.length() > 0)
                {
                    if (intent.getBooleanExtra("seven.irish.music.sh.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache into the current one, then drop the loaded file
                        if (file.length() > 0 && !file.equals(currentFile))
                        {
                            final AudioCacheMap map = getCache(file);
                            if (map != null)
                            {
                                map.deleteCallback = mapDeleteCallback;
                                map.statusListener = itemListener;
                                // The in-memory entries are merged into the loaded map, which then
                                // becomes current and is registered under currentFile.
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                registerCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted
                                // asynchronously.
                                final File existingFile = getFileStreamPath(file);
                                final String existingFilePath = existingFile.getAbsolutePath();
                                if (existingFile.exists())
                                    new FileDeleteTask(new MergedFileDeleteCallback(AudioCacheService.this, existingFilePath)).execute(existingFilePath);
                                // Flagged as not found and dropped from the registry, so
                                // isMarkedNotFound reports true for the file and getCache no
                                // longer returns its map.
                                markNotFound(AudioCacheService.this, file);
                                if (caches != null)
                                    caches.remove(file);
                                // Counts as a change, so the next check saves the merged map under
                                // currentFile.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    }
                    else if ( file.equals(currentFile))
                    {
                        // When a map is registered under the file, setCurrent adopts it and,
                        // because suppressDelete is true, merges the in-memory map into it.
                        setCurrent(file, true);

                        if ( file.equals(pendingFile))
                            pendingFile = "";

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(file);

                        // Cleared only after the map is in place, so a repeat load request before
                        // this point is still dropped.
                        loadingFile = "";
                    }
                }
            }
            else if ("seven.irish.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");
                // Results for a file other than the one loading are ignored.
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("seven.irish.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");

                // A missing file in a merge is only flagged; no error is broadcast.
                if (intent.getBooleanExtra("seven.irish.music.sh.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("seven.irish.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");
                // Errors from merge loads are ignored; a plain load error is reported only for the
                // file that is loading.
                if (!intent.getBooleanExtra("seven.irish.music.sh.extra.MERGE_AND_DELETE", false))
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles save results for the file in savingFile; on every outcome it clears savingFile and
     * starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("seven.irish.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");

                // Results for another name, such as a late one from an earlier save, are ignored.
                if (file != null && file.equals(savingFile))
                {
                    // Only a successful save moves lastSavedTime, to when it was asked for, so a
                    // change while it ran still counts. After a cancel or error, hasChanged stays true.
                    lastSavedTime = intent.getLongExtra("seven.irish.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
                    final Intent i = new Intent();
                    i.setAction("seven.irish.music.sh.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("seven.irish.music.sh.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(i);

                    // Cleared before the deferred load, so a save can start again right away.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("seven.irish.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("seven.irish.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into a cache file that was not current;
     * only pending URIs change the counter.
     */
    @SuppressWarnings("ConstantConditions")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("seven.irish.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("seven.irish.music.sh.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("seven.irish.music.sh.extra.PATH");
                    if (intent.getBooleanExtra("seven.irish.music.sh.extra.AUTOPLAY", false))
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("seven.irish.music.sh.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Only URIs tracked by this instance change the pending set and the counter;
                    // the DOWNLOADED broadcast is sent in both branches.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("seven.irish.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("seven.irish.music.sh.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update only undoes bookkeeping for a tracked URI and sends no
                    // broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("seven.irish.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("seven.irish.music.sh.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A failed update is handled like a cancellation: bookkeeping only, with no
                    // broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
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
