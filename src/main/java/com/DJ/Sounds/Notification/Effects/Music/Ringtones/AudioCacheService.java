/*
 * Keeps one in-memory map of downloaded audio items, keyed by source URI and named by
 * currentFilename, and coordinates four helper services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) by starting them with intents and reacting to their local
 * broadcasts through four inner receivers, which re-broadcast results under this service's own
 * AudioCache actions. Loads and saves are serialized through loadingFile, savingFile and
 * queuedFile, so a load of the file being saved waits until the saver reports back. Downloads are
 * tracked in pendingDownloads and counted in activeDownloads; the count rises when the shared
 * foreground notification is shown and falls as each download ends, and at zero any unsaved change
 * is saved and the notification is removed. Whether a save is due comes from comparing
 * lastChangeTime with lastSaveTime. A static registry maps file names to maps so a map can be
 * found again by name.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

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

public class AudioCacheService
extends Service
implements AudioCacheApi
{
   /**
    * Static, so it is shared by every instance in the process; registerCache creates it lazily as
    * a ConcurrentHashMap, which means it is null until the first registration and getCache must
    * treat null as empty.
    */
   private static Map<String, AudioCacheMap> cacheRegistry;

   /**
    * When non-null, statusListener forwards every status change here after it has sent the
    * STATUS_CHANGE broadcast.
    */
   private AudioCacheApi.StatusListener externalListener;

   /**
    * Null until onCreate; every broadcast and every receiver registration in this class goes
    * through it.
    */
   LocalBroadcastManager broadcastManager;

   /**
    * Name of the file the current map belongs to, empty by default; SAVE_CACHE and LOAD_CACHE fall
    * back to it when no name is given, switchCache sets it, and FileDownloaderReceiver compares
    * each download's file name to it.
    */
   String currentFilename;
   /**
    * Name of the file an AudioCacheLoader was started for, empty when no load is in flight;
    * startLoad skips a second request for the same name, and the loader receiver only reacts to
    * outcomes for this name.
    */
   private String loadingFile;
   /**
    * A load held back because its file was being saved; the saver receiver starts it after SAVED,
    * CANCELLED or ERROR for that save and then empties it.
    */
   private String queuedFile;
   /**
    * Name passed to the running AudioCacheSaver, empty otherwise; startSaver refuses a second save
    * of the same name and the saver receiver ignores broadcasts for any other name.
    */
   private String savingFile;
   /**
    * Stamped by statusListener on each item status change and after each load or merge;
    * hasUnsavedChanges compares it with lastSaveTime.
    */
   private long lastChangeTime;
   /**
    * Stamped when SAVED arrives for savingFile. Example: a change at 1000 ms and a save at 900 ms
    * gives 1000 > 900, so a save is due; a SAVED at 1200 ms makes 1000 > 1200 false.
    */
   private long lastSaveTime;
   /**
    * The four receivers are created and registered once in onCreate and unregistered and nulled in
    * onDestroy; the null checks keep onCreate from registering a second copy.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * The current map; replaced by switchCache and by a merge in the loader receiver, and set to
    * null in onDestroy, after which the public getters fall back to empty results.
    */
   AudioCacheMap cache;
   /**
    * Attached to every map this service makes current: a deleted file gives a DELETED broadcast
    * with URI and path, a failed delete gives an ERROR broadcast whose message names the path.
    */
   private AudioCacheMap.EvictionListener mapListener;
   private AudioCacheApi.StatusListener statusListener;
   /**
    * Built lazily and reused, so download() and each PROGRESS update change the text and bar of
    * the same builder before rebuilding the notification.
    */
   private NotificationCompat.Builder notificationBuilder;
   /**
    * URIs with a download in flight; created lazily and set back to null whenever it empties,
    * which is why isPending checks for null.
    */
   private Set<String> pendingDownloads;
   private NotificationManager notificationManager;
   /**
    * Counts showNotification calls not yet matched by a finished, cancelled or failed download;
    * when it drops to zero or below it is clamped to 0, pending changes are saved and the
    * foreground notification is removed.
    */
   private int activeDownloads;

   /**
    * Capacity given to every map this service creates: in the constructor, in onCreate when the
    * map is missing, and in switchCache for a name with no registered map.
    */
   static int defaultCapacity()
   {
     return 1024;
   }

   /**
    * queuedFile and currentFilename start as empty strings so the equals and length checks
    * elsewhere never meet null; loadingFile and savingFile are set to empty in onCreate when their
    * receivers are registered.
    */
   public AudioCacheService() {
     this.queuedFile = "";
     this.currentFilename = "";
     this.mapListener = new AudioCacheMap.EvictionListener() {
       public void onEvicted(String fromUri, String toPath, boolean deleted) {
         // The path is formatted into the unable_to_delete_file string to build the error text.
         if (deleted)
           AudioCacheService.this.broadcastDeleted(fromUri, toPath);
         else
           AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
       }
     };

     // This map gets statusListener only in onCreate, so until then its status changes raise no
     // STATUS_CHANGE broadcast and do not stamp lastChangeTime.
     this.cache = new AudioCacheMap(defaultCapacity(), this.mapListener);

     // Stamps lastChangeTime first, so any status change makes hasUnsavedChanges true until the
     // next SAVED, then broadcasts STATUS_CHANGE and finally forwards to the external listener.
     this.statusListener = new AudioCacheApi.StatusListener() {
       public void onStatusChanged(String filename, CacheItem.CacheItemState newState) {
         AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
         //Broadcast Changed status

         Intent i = new Intent();
         i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
         i.addCategory(Intent.CATEGORY_DEFAULT);
         // The state travels as the enum constant's name, a String, not as the enum value.
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", newState.name());
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);
         AudioCacheService.this.broadcastManager.sendBroadcast(i);

         if (AudioCacheService.this.externalListener != null)
           AudioCacheService.this.externalListener.onStatusChanged(filename, newState);
       }
     };
   }

   /**
    * Each bind gets a new ServiceBinder wrapping this same service instance.
    */
   public IBinder onBind(Intent intent) {
     return new ServiceBinder<>(this);
   }

   public void onCreate()
   {
     super.onCreate();
     this.broadcastManager = LocalBroadcastManager.getInstance(this);
     // The maps (built in the constructor, before a context exists) and NetworkUtil are used where
     // no context is at hand, so they are given the application's here.
     AudioCacheMap.setContext(this);
     NetworkUtil.setContext(this);
     // Used to post progress updates under the same id as the foreground notification, which
     // replaces it in place.
     this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

     // Notification channels exist from API 26. The channel uses IMPORTANCE_LOW and
     // VISIBILITY_SECRET, so download progress shows quietly and stays hidden on the lock screen.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
     {
       String channelName = getString(R.string.audio_manager_notification_channel);

       // The id "audio_cache" must match the channel id given to NotificationCompat.Builder in
       // getNotificationBuilder, or the notification has no channel on API 26 and later.
       NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);

       notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
       notificationChannel.setShowBadge(false);
       notificationChannel.enableLights(false);
       notificationChannel.enableVibration(false);

       this.notificationManager.createNotificationChannel(notificationChannel);
     }

     // The map built in the constructor is kept; only a null or the shared EMPTY map is replaced
     // with a fresh one.
     if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
       this.cache = new AudioCacheMap(defaultCapacity(), this.mapListener);

     // Without this, item status changes in the map would stamp no change time and send no
     // STATUS_CHANGE broadcast.
     this.cache.statusListener = this.statusListener;

     if (this.downloaderReceiver == null)
     {
       IntentFilter filter = new IntentFilter();
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
       // An intent matches only if every category it carries is in the filter, so adding
       // CATEGORY_DEFAULT lets intents carrying it, like those this service sends, still match.
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       this.downloaderReceiver = new FileDownloaderReceiver();

       if (this.downloaderReceiver != null) {
         this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
       }
     }
     if (this.saverReceiver == null)
     {
       IntentFilter filter = new IntentFilter();
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       this.saverReceiver = new AudioCacheSaverReceiver();

       if (this.saverReceiver != null) {
         this.broadcastManager.registerReceiver(this.saverReceiver, filter);
         // savingFile becomes empty only when the saver receiver is freshly registered;
         // loadingFile is reset the same way below.
         this.savingFile = "";
       }
     }
     if (this.loaderReceiver == null)
     {
       IntentFilter filter = new IntentFilter();
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       this.loaderReceiver = new AudioCacheLoaderReceiver();

       if (this.loaderReceiver != null) {
         this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
         this.loadingFile = "";
       }
     }

     if (this.updaterReceiver == null)
     {
       IntentFilter filter = new IntentFilter();
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
       filter.addAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       this.updaterReceiver = new AudioCacheUpdaterReceiver();

       if (this.updaterReceiver != null)
         this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
     }
   }

   /**
    * Receivers are unregistered first so no helper broadcast arrives mid-teardown; saveIfChanged
    * must run before cache is nulled, because startSaver returns early for a null map; the
    * listeners are then detached so the map, which may remain in the registry, no longer calls
    * back into this service.
    */
   public void onDestroy()
   {
     if (this.downloaderReceiver != null) {
       this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
       this.downloaderReceiver = null;
     }
     if (this.saverReceiver != null) {
       this.broadcastManager.unregisterReceiver(this.saverReceiver);
       this.saverReceiver = null;
       this.savingFile = "";
     }

     if (this.loaderReceiver != null) {
       this.broadcastManager.unregisterReceiver(this.loaderReceiver);
       this.loaderReceiver = null;
       this.loadingFile = "";
     }

     if (this.updaterReceiver != null) {
       this.broadcastManager.unregisterReceiver(this.updaterReceiver);
       this.updaterReceiver = null;
     }

     saveIfChanged();

     if (this.cache != null) {
       this.cache.statusListener = null;
       this.cache.evictionListener = null;
     }

     this.cache = null;
     super.onDestroy();
   }

   public void onLowMemory()
   {
     super.onLowMemory();
   }

   /**
    * Dispatches on the intent's action; START and SET_ITEM do nothing beyond bringing the service
    * up, and START_NOT_STICKY means the system does not recreate the service after killing it.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
     String action = intent.getAction();

     if (action.equals("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START"))
     {
     }
     else if (action.equals("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE"))
     {
       String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

       // Example: no FILENAME extra and currentFilename "a" saves "a"; with both empty, startSaver
       // receives an empty or null name and returns without starting anything.
       if (((filename == null) || (filename.length() == 0)) &&
         (this.currentFilename != null) && (this.currentFilename.length() > 0))
         filename = this.currentFilename;

       // ONLY_IF_CHANGED false saves unconditionally; true saves only when lastChangeTime is later
       // than lastSaveTime.
       if ((!intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false)) ||
         (hasUnsavedChanges())) {
         save(filename);
       }

     }
     else if (action.equals("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE"))
     {
       String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

       if (((filename == null) || (filename.length() == 0)) &&
         (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
         filename = this.currentFilename;
       }
       // startLoad ignores a null or empty name and a name already loading, and queues a name
       // currently being saved.
       startLoad(filename);
     }
     else if (action.equals("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM"))
     {
     }
     else if (action.equals("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD"))
     {
       String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
       boolean overwrite = intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
       boolean autoplay = intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
       // May be null; download() only forwards it to the downloader when present.
       PendingIntent autoplayIntent = intent.getParcelableExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

       download(fromUri, overwrite, autoplay, autoplayIntent);
     }
     else if (action.equals("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE"))
     {
       String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

       // deleteCache takes the source URI, which it calls filename.
       deleteCache(fromUri);
     }

     return START_NOT_STICKY;
   }

   public void onTaskRemoved(Intent rootIntent)
   {
     super.onTaskRemoved(rootIntent);
   }

   /**
    * Returning true makes the system call onRebind for later binds instead of onBind.
    */
   public boolean onUnbind(Intent i)
   {
     return true;
   }

   /**
    * Returns null for a null or empty name, before any registration, or for a name with no map.
    */
   public static AudioCacheMap getCache(String filename)
   {
     AudioCacheMap selected = null;

     if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
       selected = cacheRegistry.get(filename);
     }

     return selected;
   }

   /**
    * A null map removes the entry for the name; a null or empty name is ignored, so nothing is
    * ever stored under an empty key.
    */
   public static void registerCache(String filename, AudioCacheMap cache)
   {
     if ((filename == null) || (filename.length() <= 0)) {
       return;
     }

     if (cacheRegistry == null) {
       cacheRegistry = new ConcurrentHashMap<>();
     }

     if (cacheRegistry != null) {
       if (cache != null)
         cacheRegistry.put(filename, cache);
       else
         cacheRegistry.remove(filename);
     }
   }

   /**
    * Reads the boolean "notfound_" plus the name from the private preferences file
    * "AudioCacheService", false when absent; the name must be non-null, as its length is read
    * before any check.
    */
   static boolean isMarkedNotFound(Context context, String filename)
   {
     boolean result = false;

     if (filename.length() <= 0) {
       return result;
     }
     String key = "notfound_" + filename;

     SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

     if (pref != null) {
       result = pref.getBoolean(key, false);
     }
     return result;
   }

   /**
    * Stores true under the same key isMarkedNotFound reads; apply writes to disk asynchronously,
    * while the in-memory value changes at once.
    */
   private static void markNotFound(Context context, String filename) {
     if ((filename == null) || (filename.length() <= 0)) {
       return;
     }
     String key = "notfound_" + filename;

     SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

     if (pref != null) {
       SharedPreferences.Editor editor = pref.edit();

       if (editor != null) {
         editor.putBoolean(key, true);
         editor.apply();
       }
     }
   }

   /**
    * Each getter here delegates to the current map and, once onDestroy has nulled it, returns an
    * empty string, false or CacheItem.empty() instead.
    */
   public final String getCacheDirectory()
   {
     String result;
     if (this.cache != null) {
       result = this.cache.getDirectory();
     } else {
       result = "";
     }

     return result;
   }

   /**
    * Delegates to the map's isCached, returning false when there is no map.
    */
   public final boolean isCached(String fromUri)
   {
     boolean result = false;

     if (this.cache != null) {
       result = this.cache.isCached(fromUri);
     }

     return result;
   }

   public final boolean hasItem(String fromUri)
   {
     boolean result = false;

     if (this.cache != null) {
       result = this.cache.hasItem(fromUri);
     }

     return result;
   }

   /**
    * Returns CacheItem.empty() instead of null when there is no map.
    */
   public final CacheItem getItem(String fromUri)
   {
     CacheItem item;
     if (this.cache != null) {
       item = this.cache.getItem(fromUri);
     } else {
       item = CacheItem.empty();
     }

     return item;
   }

   public final String getItemPath(String fromUri)
   {
     String result;
     if (this.cache != null) {
       result = this.cache.getItemPath(fromUri);
     } else {
       result = "";
     }

     return result;
   }

   public final String getItemName(String fromUri)
   {
     String result;
     if (this.cache != null) {
       result = this.cache.getItemName(fromUri);
     } else {
       result = "";
     }

     return result;
   }

   /**
    * Built once with the downloading title, the service category and the system download icon;
    * setOnlyAlertOnce keeps updates from alerting again, setOngoing keeps it from being swiped
    * away, and setShowWhen(false) hides the time.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
     if (this.notificationBuilder == null) {
       this.notificationBuilder = new NotificationCompat.Builder(
         getApplicationContext(), "audio_cache").setContentTitle(
         getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(
         android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(
         true).setShowWhen(false);
     }

     return this.notificationBuilder;
   }

   /**
    * All downloads share one notification id, so the count rather than the notification tracks how
    * many run. Example: two downloads make the count 2; the first ending leaves 1 and the service
    * stays in foreground; the second ending reaches 0 and stopForeground(true) removes the
    * notification.
    */
   private void showNotification(Notification notification)
   {
     this.activeDownloads += 1;

     startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * ArraySet keeps one copy per URI, so adding a URI already present changes nothing.
    */
   private void addPending(String fromUri) {
     if (this.pendingDownloads == null) {
       this.pendingDownloads = new ArraySet<>();
     }

     this.pendingDownloads.add(fromUri);
   }

   /**
    * False for a null URI or while no download is pending.
    */
   final boolean isPending(String fromUri)
   {
     boolean result;
     if ((this.pendingDownloads != null) && (fromUri != null))
       result = this.pendingDownloads.contains(fromUri);
     else {
       result = false;
     }

     return result;
   }

   /**
    * Downloads without overwrite or autoplay and with no autoplay intent.
    */
   public final boolean downloadWithDefaults(String fromUri)
   {
     return download(fromUri, false, false, null);
   }

   /**
    * A URI already in pendingDownloads returns true at once, without raising activeDownloads or
    * showing a notification, so a repeated request starts no second download. The notification is
    * shown and counted only just before the downloader is started.
    */
   public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
   {
     if (isPending(fromUri)) {
       return true;
     }

     boolean result = false;

     if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0))
     {
       // Without overwrite, an item the map reports as cached and whose file still exists is only
       // marked READY and announced with ALREADY_IN_CACHE; if the file is gone, the code falls
       // through and downloads again.
       if ((!overwrite) && (this.cache.isCached(fromUri)))
       {
         String filepath = this.cache.getItemPath(fromUri);
         File downloadedFile = new File(filepath);

         if (downloadedFile.exists())
         {
           this.cache.setItemState(fromUri, CacheItem.CacheItemState.READY);
           broadcastAlreadyInCache(fromUri, filepath);
           return true;
         }
       }

       // When offline, no state is set and false is returned.
       if (NetworkUtil.isOnline())
       {
         // Set through the map, so with statusListener attached this stamps lastChangeTime and
         // sends STATUS_CHANGE QUEUED.
         this.cache.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);

         String cacheDir = this.cache.getDirectory();
         File cacheDirFile = new File(cacheDir);
         // Makes sure the cache directory exists before the downloader writes into it; the result
         // of mkdirs is not checked.
         cacheDirFile.mkdirs();

         // The new path is stored in the map first, and TO_PATH is then read back from the map, so
         // the downloader and the map agree on it.
         String filepath = this.cache.createItemPath(fromUri);
         this.cache.setItemPath(fromUri, filepath);

         Intent i = new Intent(this, FileDownloader.class);
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getItemPath(fromUri));
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
         // Carries the name of the map that asked, so when DOWNLOADED arrives the receiver can
         // tell whether that map is still current and otherwise hand the file to
         // AudioCacheUpdater.
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

         if (autoplayIntent != null) {
           i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
         }

         // The downloader always receives OVERWRITE false; the overwrite argument only decides
         // whether the cached-file check above is skipped.
         i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

         ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
         unacceptableMimeTypes.add("text/html");
         i.putStringArrayListExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

         NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

         // Clears the file name left by an earlier PROGRESS update, since the builder is shared.
         notificationBuilder.setContentText("");

         Notification notification = notificationBuilder.build();
         // Shown and counted before startService, so the service is already in foreground when the
         // downloader starts.
         showNotification(notification);

         startService(i);

         result = true;
         // Marked pending only after the downloader is started; a DOWNLOADING broadcast for the
         // URI adds it again without effect.
         addPending(fromUri);
       }
     }

     return result;
   }

   /**
    * Returns false with no map, a null or empty URI, no network, or an item the map does not
    * report as cached; otherwise true, even when the stored path is empty or the delete is still
    * running.
    */
   public final boolean deleteCache(final String filename)
   {
     if (
        (this.cache == null)
                || (filename == null)
                || (filename.length() <= 0)
                || !NetworkUtil.isOnline()
     || (!this.cache.isCached(filename))) {
       return false;
     }

     final String path = this.cache.getItemPath(filename);

     if ((path != null) && (path.length() > 0))
     {
       File file = new File(path);

       if (file.exists())
       {
         // The file is deleted by FileDeleter and the callback reports the outcome: on success the
         // flag is cleared, the item set READY and DELETED broadcast; on failure an ERROR
         // broadcast names the path.
         FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
           public void onDeleted(boolean result) {
             if (result)
             {
               AudioCacheService.this.cache.setItemFlag(filename, false);
               AudioCacheService.this.cache.setItemState(filename, CacheItem.CacheItemState.READY);
               AudioCacheService.this.broadcastDeleted(filename, path); }
             else
               AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
           }
         });
         deleter.execute(path);
       }
       else
       {
         // A file already gone from disk only clears the flag and sets READY, with no DELETED
         // broadcast.
         this.cache.setItemFlag(filename, false);
         this.cache.setItemState(filename, CacheItem.CacheItemState.READY);
       }
     }

     return true;
   }

   /**
    * These setters pass straight to the current map and do nothing once it is null.
    */
   public final void setItemFlag(String fromUri, boolean value)
   {
     if (this.cache != null)
     {
       this.cache.setItemFlag(fromUri, value);
     }
   }

   public final void setItemState(String fromUri, CacheItem.CacheItemState state)
   {
     if (this.cache != null)
     {
       this.cache.setItemState(fromUri, state);
     }
   }

   public final void setItemSize(String fromUri, int size)
   {
     if (this.cache != null)
       this.cache.setItemSize(fromUri, size);
   }

   public final void setItemSizeState(String fromUri, int size, CacheItem.CacheItemState state)
   {
     if (this.cache != null)
       this.cache.setItemSizeState(fromUri, size, state);
   }

   /**
    * Handles the five downloader broadcasts; a broadcast counts when it was requested under the
    * current file name or its URI is already in the current map.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
     public FileDownloaderReceiver() {
     }

     public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();

       String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
       // Computed once per broadcast; a null file name never counts as current.
       boolean isCurrentCache = (filename != null) && (filename.equals(AudioCacheService.this.currentFilename));

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
       {
         String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

         if ((fromUri != null) && (fromUri.length() > 0) && (
           (isCurrentCache) || (AudioCacheService.this.cache.hasItem(fromUri))))
         {
           String filepath = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
           AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
           // A URI not yet pending becomes pending here; one already added by download() stays as
           // it is.
           AudioCacheService.this.addPending(fromUri);

           Intent i = new Intent();
           i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
           i.addCategory(Intent.CATEGORY_DEFAULT);
           i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
           i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filepath);

           AudioCacheService.this.broadcastManager.sendBroadcast(i);
         }

       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
       {
         String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

         if ((fromUri != null) && (fromUri.length() > 0))
         {
           if ((isCurrentCache) || (AudioCacheService.this.cache.hasItem(fromUri)))
           {
             String filepath = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

             // Flag and DOWNLOADED state go through the map, so statusListener stamps
             // lastChangeTime and the later saveIfChanged writes this change.
             AudioCacheService.this.cache.setItemFlag(fromUri, true);
             AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

             boolean autoplay = intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

             // The autoplay intent is sent only if the downloader's broadcast asked for autoplay
             // and carries it; a cancelled PendingIntent is ignored.
             if (autoplay) {
               PendingIntent pi = intent.getParcelableExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

               if (pi != null) {
                 try {
                   pi.send();
                 }
                 catch (PendingIntent.CanceledException e) {
                 }
               }
             }

             // Taken before the URI is removed below, since isPending would be false afterwards.
             boolean updateNotification = (isCurrentCache) || (AudioCacheService.this.isPending(fromUri));

             if (AudioCacheService.this.pendingDownloads != null) {
               AudioCacheService.this.pendingDownloads.remove(fromUri);
               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                 AudioCacheService.this.pendingDownloads = null;
               }
             }

             AudioCacheService.this.broadcastDownloaded(fromUri, filepath);

             if (updateNotification) {
               // Example: with two downloads running the count goes from 2 to 1 and the
               // notification stays; from 1 to 0 it saves pending changes and leaves foreground.
               AudioCacheService.this.activeDownloads -= 1;

               if (AudioCacheService.this.activeDownloads <= 0) {
                 AudioCacheService.this.activeDownloads = 0;

                 AudioCacheService.this.saveIfChanged();

                 AudioCacheService.this.stopForeground(true); }
             }
           }
           // Runs whether or not the block above ran, so a download for another file whose URI is
           // also in the current map updates both; the updater receives every original extra plus
           // the file name, KEY and PATH.
           if (!isCurrentCache) {
             // hand the downloaded file over to the cache it was requested for
             String filepath = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
             if ((filename != null) && (!filename.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (filepath != null) && (!filepath.isEmpty()))
             {
               Intent i = new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

               if (intent != null)
                 i.putExtras(intent.getExtras());

               i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
               i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
               i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", filepath);

               // startForegroundService, which on API 26 and later requires the started service to
               // call startForeground shortly after starting.
               ContextCompat.startForegroundService(AudioCacheService.this, i);
             }
           }
         }
       }

       // Updates only the shared notification; item state is not changed on progress.
       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
       {
         String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

         if ((fromUri != null) && (fromUri.length() > 0) && (
           (isCurrentCache) || (AudioCacheService.this.cache.hasItem(fromUri))))
         {
           long progressBytes = intent.getLongExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
           long totalBytes = intent.getLongExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);

           String itemName = "";
           String filepath = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
           if (filepath != null) {
             // Item name is the text after the last '/', or after the last backslash when there is
             // no '/'. Example: "/data/cache/song.mp3" gives "song.mp3", and "song.mp3" is used
             // whole.
             int index = filepath.lastIndexOf('/');

             if (index < 0)
             {
               index = filepath.lastIndexOf('\\');
             }

             if (index >= 0) {
               itemName = filepath.substring(index + 1);
             }
             else
             {
               itemName = filepath;
             }
           }

           NotificationCompat.Builder notificationBuilder = AudioCacheService.this.getNotificationBuilder();

           // Both counts default to 0 when their extras are missing and are narrowed to int, as
           // setProgress takes ints.
           notificationBuilder.setContentText(itemName).setProgress((int)totalBytes, (int)progressBytes, false);

           Notification notification = notificationBuilder.build();

           // Same id as startForeground, so the foreground notification is replaced in place
           // instead of a second one appearing.
           AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
         }
       }

       // Marks the item CANCELLED; apart from the STATUS_CHANGE from the map, no broadcast of its
       // own is sent.
       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
       {
         String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

         if ((fromUri != null) && (fromUri.length() > 0) && (
           (isCurrentCache) || (AudioCacheService.this.cache.hasItem(fromUri))))
         {
           AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);

           if ((isCurrentCache) || (AudioCacheService.this.isPending(fromUri)))
           {
             if (AudioCacheService.this.pendingDownloads != null) {
               AudioCacheService.this.pendingDownloads.remove(fromUri);
               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                 AudioCacheService.this.pendingDownloads = null;
               }
             }

             AudioCacheService.this.activeDownloads -= 1;

             if (AudioCacheService.this.activeDownloads <= 0) {
               AudioCacheService.this.activeDownloads = 0;

               AudioCacheService.this.saveIfChanged();

               AudioCacheService.this.stopForeground(true); }
           }
         }
       }

       // Marks the item ERROR and broadcasts an AudioCache ERROR, then does the same pending and
       // count bookkeeping as a cancel.
       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
       {
         String fromUri = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

         if ((fromUri != null) && (fromUri.length() > 0) && (
           (isCurrentCache) || (AudioCacheService.this.cache.hasItem(fromUri))))
         {
           AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheItemState.ERROR);

           String errorMessage = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

           // The downloader's message goes out in the FILE extra; with no message, broadcastError
           // sends FILE as an empty string.
           if ((errorMessage != null) && (errorMessage.length() > 0))
           {
             Intent i = new Intent();
             i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
             i.addCategory(Intent.CATEGORY_DEFAULT);
             i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", errorMessage);

             AudioCacheService.this.broadcastManager.sendBroadcast(i);
           }
           else
           {
             AudioCacheService.this.broadcastError();
           }

           if ((isCurrentCache) || (AudioCacheService.this.isPending(fromUri)))
           {
             if (AudioCacheService.this.pendingDownloads != null) {
               AudioCacheService.this.pendingDownloads.remove(fromUri);
               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                 AudioCacheService.this.pendingDownloads = null;
               }
             }

             AudioCacheService.this.activeDownloads -= 1;

             if (AudioCacheService.this.activeDownloads <= 0) {
               AudioCacheService.this.activeDownloads = 0;

               AudioCacheService.this.saveIfChanged();

               AudioCacheService.this.stopForeground(true);
             }
           }
         }
       }
     }
   }

   /**
    * Handles the loader's broadcasts, acting only on outcomes for loadingFile, except for merge
    * loads, which are judged by their own flag.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
     public AudioCacheLoaderReceiver() {
     }

     public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
       {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

         if ((filename != null) && (filename.length() > 0)) {
           boolean result;
           if (intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
             // merge the loaded cache into the current one and delete its file
             result = false;

             // Example: current "main", loaded "old": the map registered as "old" takes main's
             // entries, becomes current and is registered as "main"; then old's file is deleted,
             // marked not found and dropped from the registry, and currentFilename stays "main".
             if ((filename != null)
                     && (filename.length() > 0)
                     && (!filename.equals(AudioCacheService.this.currentFilename))) {
               AudioCacheMap cache = AudioCacheService.getCache(filename);

               if (cache != null) {
                 if (cache != null) {
                   cache.evictionListener = AudioCacheService.this.mapListener;
                   cache.statusListener = AudioCacheService.this.statusListener;

                   if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                     cache.transferFrom(AudioCacheService.this.cache);
                   }

                   AudioCacheService.this.cache = cache;
                   AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                 }

                 // getFileStreamPath resolves the name inside the app's private files directory.
                 File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                 final String cacheFilepath = cacheFile.getAbsolutePath();

                 if (cacheFile.exists()) {
                   // The delete runs in the background and its result is not used.
                   new FileDeleter(new FileDeleter.FileDeleteCallback() {
                     public void onDeleted(boolean result) {
                     }
                   }).execute(cacheFilepath);
                 }

                 // Marked so isMarkedNotFound reports true for the merged file from now on.
                 markNotFound(AudioCacheService.this, filename);
                 if (filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
                   AudioCacheService.cacheRegistry.remove(filename);
                 }
                 result = true;
               }
             }
             // Without a registered map for the name nothing is merged and no LOADED is sent;
             // loadingFile is not touched on this path.
             if (result) {
               AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
               AudioCacheService.this.broadcastLoaded(filename);
             }
           }
           else if ((filename.equals(AudioCacheService.this.currentFilename)) || (filename.equals(AudioCacheService.this.loadingFile)))
           {
             // For the open file, remove is true, so the registered map takes over the entries of
             // the current map before it replaces it. A file that LOAD_CACHE named instead of the
             // open one replaces it, as the activity switches: a cache open under a name is saved
             // first and keeps its entries.
             boolean other = (!filename.equals(AudioCacheService.this.currentFilename)) && (AudioCacheService.this.currentFilename.length() > 0);
             // Example: current "a", loaded "b": "a" is saved, then switchCache("b", false); with
             // current empty, switchCache runs with remove true.
             if (other) {
               AudioCacheService.this.saveIfChanged();
             }
             AudioCacheService.this.switchCache(filename, !other);

             // The load it waited for is done, so a queued copy of the same name is dropped.
             if (filename.equals(AudioCacheService.this.queuedFile)) {
               AudioCacheService.this.queuedFile = "";
             }

             AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

             AudioCacheService.this.broadcastLoaded(filename);

             // Cleared only after switchCache, so that for the name being loaded a startLoad
             // called inside switchCache sees it still loading and returns without starting
             // another loader.
             AudioCacheService.this.loadingFile = "";
           }
         }
       }

       // Only a cancel for the load in flight is broadcast and clears loadingFile.
       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

         if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFile)))
         {
           AudioCacheService.this.broadcastCancelled(filename);
           AudioCacheService.this.loadingFile = "";
         }
       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

         // For a merge load a missing file is only recorded; loadingFile is not cleared and no
         // error is broadcast.
         if (intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
         {
           AudioCacheService.markNotFound(AudioCacheService.this, filename);
         }
         else
         {
           if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFile)))
           {
             AudioCacheService.this.broadcastError();
             AudioCacheService.this.loadingFile = "";
           }
         }
       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
       {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
         // Errors of merge loads are ignored; an error for the load in flight is broadcast and
         // clears loadingFile.
         if (!intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
         {
           if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFile)))
           {
             AudioCacheService.this.broadcastError();
             AudioCacheService.this.loadingFile = "";
           }
         }
       }
     }
   }

   /**
    * Each outcome for the file being saved clears savingFile and starts any queued load, so a load
    * waiting on the save runs however the save ends.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
     public AudioCacheSaverReceiver()
     {
     }

     public void onReceive(Context context, Intent intent)
     {
       String action = intent.getAction();

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
       {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

         if (filename != null) {
           if (filename.equals(AudioCacheService.this.savingFile))
           {
             // Stamped on receipt, so every change stamped earlier counts as saved.
             AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

             Intent i = new Intent();
             i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
             i.addCategory(Intent.CATEGORY_DEFAULT);
             i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

             AudioCacheService.this.broadcastManager.sendBroadcast(i);

             // Cleared before startLoad below; otherwise startLoad would see the queued name still
             // being saved and queue it again.
             AudioCacheService.this.savingFile = "";

             if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0))
             {
               // startLoad also clears queuedFile when it starts that name; the assignment after
               // it covers names startLoad rejects.
               AudioCacheService.this.startLoad(AudioCacheService.this.queuedFile);
               AudioCacheService.this.queuedFile = "";
             }
           }
         }
       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
       {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

         if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile)))
         {
           AudioCacheService.this.broadcastCancelled(filename);
           AudioCacheService.this.savingFile = "";

           if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0))
           {
             AudioCacheService.this.startLoad(AudioCacheService.this.queuedFile);
             AudioCacheService.this.queuedFile = "";
           }
         }
       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
       {
         String filename = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

         if ((filename != null) && (filename.equals(AudioCacheService.this.savingFile)))
         {
           AudioCacheService.this.broadcastError();
           AudioCacheService.this.savingFile = "";

           if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0))
           {
             AudioCacheService.this.startLoad(AudioCacheService.this.queuedFile);
             AudioCacheService.this.queuedFile = "";
           }
         }
       }
     }
   }

   /**
    * Handles the updater's broadcasts for downloads handed over from a non-current map, doing the
    * pending and count bookkeeping only for URIs still pending.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
     public AudioCacheUpdaterReceiver()
     {
     }

     public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
       {
         // KEY is the source URI set by FileDownloaderReceiver when it handed the download over.
         String key = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

         if ((key != null) && (key.length() > 0))
         {
           String filepath = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
           boolean autoplay = intent.getBooleanExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

           if (autoplay) {
             PendingIntent pi = intent.getParcelableExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

             if (pi != null) {
               try {
                 pi.send();
               }
               catch (PendingIntent.CanceledException e) {
               }
             }
           }

           // Checked before the URI is removed below; a URI no longer pending still gets its
           // DOWNLOADED broadcast but changes no count.
           boolean updateNotification = AudioCacheService.this.isPending(key);

           if (updateNotification)
           {
             if (AudioCacheService.this.pendingDownloads != null) {
               AudioCacheService.this.pendingDownloads.remove(key);
               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                 AudioCacheService.this.pendingDownloads = null;
               }
             }

             AudioCacheService.this.broadcastDownloaded(key, filepath);

             AudioCacheService.this.activeDownloads -= 1;

             if (AudioCacheService.this.activeDownloads <= 0) {
               AudioCacheService.this.activeDownloads = 0;

               AudioCacheService.this.saveIfChanged();

               AudioCacheService.this.stopForeground(true);
             }
           }
           else
           {
             AudioCacheService.this.broadcastDownloaded(key, filepath);
           }
         }
       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
       {
         String key = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

         // Cancels and errors for URIs not pending are ignored, and neither sends a broadcast of
         // its own.
         if (((key != null) && (key.length() > 0)) &&
           (AudioCacheService.this.isPending(key)))
         {
           if (AudioCacheService.this.pendingDownloads != null) {
             AudioCacheService.this.pendingDownloads.remove(key);
             if (AudioCacheService.this.pendingDownloads.isEmpty()) {
               AudioCacheService.this.pendingDownloads = null;
             }
           }

           AudioCacheService.this.activeDownloads -= 1;

           if (AudioCacheService.this.activeDownloads <= 0) {
             AudioCacheService.this.activeDownloads = 0;

             AudioCacheService.this.saveIfChanged();

             AudioCacheService.this.stopForeground(true);
           }
         }
       }

       if ("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
       {
         String key = intent.getStringExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

         if (((key != null) && (key.length() > 0)) &&
           (AudioCacheService.this.isPending(key)))
         {
           if (AudioCacheService.this.pendingDownloads != null) {
             AudioCacheService.this.pendingDownloads.remove(key);
             if (AudioCacheService.this.pendingDownloads.isEmpty()) {
               AudioCacheService.this.pendingDownloads = null;
             }
           }

           AudioCacheService.this.activeDownloads -= 1;

           if (AudioCacheService.this.activeDownloads <= 0) {
             AudioCacheService.this.activeDownloads = 0;

             AudioCacheService.this.saveIfChanged();

             AudioCacheService.this.stopForeground(true);
           }
         }
       }
     }
   }

   /**
    * A registered map for the name gets this service's listeners, optionally takes the current
    * map's entries, and becomes current; with none, a new empty map is made current, registered
    * under the name, and a load is started for it. currentFilename is set last either way.
    */
   final void switchCache(String filename, boolean remove)
   {
     AudioCacheMap value = AudioCacheService.getCache(filename);

     if (value == null) {
       cache = new AudioCacheMap(defaultCapacity(), mapListener);
       cache.statusListener = statusListener;
       AudioCacheService.registerCache(filename, cache);
       startLoad(filename);
     } else {
       value.evictionListener = mapListener;
       value.statusListener = statusListener;
       // The identity check keeps a map from transferring into itself; remove false leaves the old
       // map's entries where they are.
       if (remove && (cache != null) && (value != cache)) {
         value.transferFrom(cache);
       }
       cache = value;
     }

     currentFilename = filename;
   }

   /**
    * Announces a finished download with its source URI and file path; used for direct downloads
    * and for those the updater finished.
    */
   final void broadcastDownloaded(String srcUri, String destPath) {
     Intent intent = new Intent();
     intent.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", srcUri);
     intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", destPath);

     this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sent by download() when the file already exists and no download is started.
    */
   private void broadcastAlreadyInCache(String fromUri, String filepath)
   {
     Intent intent = new Intent();
     intent.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
     intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filepath);

     this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Both times start at 0, so nothing counts as unsaved until the first status change or load.
    */
   private boolean hasUnsavedChanges() {
     return this.lastChangeTime > this.lastSaveTime;
   }

   /**
    * Saves the current map under currentFilename; startSaver returns without effect when the name
    * is empty or the map is null.
    */
   private void saveIfChanged()
   {
     if (hasUnsavedChanges()) {
       startSaver(this.currentFilename, this.cache);
     }
   }

   /**
    * Used by the eviction listener and by a successful deleteCache.
    */
   final void broadcastDeleted(String fromUri, String toPath)
   {
     Intent intent = new Intent();
     intent.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
     intent.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

     this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sent after a normal load and after a successful merge.
    */
   final void broadcastLoaded(String filename) {
     Intent i = new Intent();
     i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
     i.addCategory(Intent.CATEGORY_DEFAULT);
     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

     this.broadcastManager.sendBroadcast(i);
   }

   final void startLoad(String filename)
   {
     // Ignores a null or empty name and a name already loading, so repeated LOAD_CACHE requests
     // start one loader.
     if ((filename == null) || (filename.length() <= 0) || (filename.equals(this.loadingFile)))
     {
       return;
     }
     // A load of the file being saved waits in queuedFile; the saver receiver starts it once the
     // save ends.
     if (filename.equals(this.savingFile)) {
       this.queuedFile = filename;
       return;
     }
     Intent i = new Intent(this, AudioCacheLoader.class);
     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
     // Set before startService so the loader's broadcasts for this name are recognized.
     this.loadingFile = filename;
     startService(i);
     if (filename.equals(this.queuedFile)) {
       this.queuedFile = "";
     }
   }

   /**
    * Ignores a null or empty name, a null map, and a name already being saved; the map is
    * registered under the name first, so getCache(filename) returns it while the save runs.
    */
   private void startSaver(String filename, AudioCacheMap cache)
   {
     if ((filename == null) ||
       (filename.length() <= 0) || (cache == null) || (filename.equals(this.savingFile))) {
       return;
     }
     Intent i = new Intent(this, AudioCacheSaver.class);

     registerCache(filename, cache);

     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

     this.savingFile = filename;

     // startForegroundService, which on API 26 and later requires the saver to call
     // startForeground soon after starting.
     ContextCompat.startForegroundService(this, i);
   }

   /**
    * Saves the current map under the given name, which may differ from currentFilename.
    */
   final void save(String filename)
   {
     startSaver(filename, this.cache);
   }

   /**
    * Sent for cancelled loads and cancelled saves alike, naming the file.
    */
   final void broadcastCancelled(String filename)
   {
     Intent i = new Intent();
     i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
     i.addCategory(Intent.CATEGORY_DEFAULT);
     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

     this.broadcastManager.sendBroadcast(i);
   }

   /**
    * Carries an empty FILE extra and no ERROR_MESSAGE.
    */
   final void broadcastError()
   {
     Intent i = new Intent();
     i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
     i.addCategory(Intent.CATEGORY_DEFAULT);
     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");

     this.broadcastManager.sendBroadcast(i);
   }

   /**
    * Carries the message in ERROR_MESSAGE and the URI or name in FILE.
    */
   final void broadcastErrorMessage(String filename, String message)
   {
     Intent i = new Intent();
     i.setAction("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
     i.addCategory(Intent.CATEGORY_DEFAULT);
     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
     i.putExtra("com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);

     this.broadcastManager.sendBroadcast(i);
   }
}
