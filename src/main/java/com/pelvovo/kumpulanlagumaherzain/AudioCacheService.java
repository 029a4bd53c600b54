/*
 * Runs an Android service that keeps a map of cached audio entries keyed by source URI and
 * coordinates three helper services: a file downloader, a cache saver and a cache loader. Requests
 * come in as start-command actions or as direct calls through the binder, and work is handed off
 * with startService. Results come back through three receivers registered in onCreate, which
 * update item status and re-broadcast app-level events. Status changes in the map are relayed as
 * STATUS_CHANGE broadcasts and to an optional outside listener. The in-flight file-name fields
 * stop a second save or load of the same file from starting, and onDestroy saves back to the last
 * loaded file.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelvovo.kumpulanlagumaherzain.AudioCacheStore.CacheListener;
import com.pelvovo.kumpulanlagumaherzain.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method is passed on to the field cache and returns a fixed default (empty
 * item, empty string, false, NONE) when that field is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
  public static final String ACTION_START = "com.pelvovo.kumpulanlagumaherzain.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE = "com.pelvovo.kumpulanlagumaherzain.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.pelvovo.kumpulanlagumaherzain.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM = "com.pelvovo.kumpulanlagumaherzain.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD = "com.pelvovo.kumpulanlagumaherzain.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.pelvovo.kumpulanlagumaherzain.AudioCache.action.DELETE";

  /**
   * Prefix shared by every outgoing broadcast action, so all of them can be told apart from the
   * helper services' own actions below.
   */
  private static final String BROADCAST_BASE = "com.pelvovo.kumpulanlagumaherzain.AudioCache.broadcast";
  public static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";
  public static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
  public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_BASE + ".ALREADY_IN_CACHE";
  public static final String BROADCAST_DELETED = BROADCAST_BASE + ".DELETED";
  public static final String BROADCAST_LOADED = BROADCAST_BASE + ".LOADED";
  public static final String BROADCAST_SAVED = BROADCAST_BASE + ".SAVED";
  public static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
  public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
  public static final String BROADCAST_STATUS_CHANGE = BROADCAST_BASE + ".STATUS_CHANGE";

  public static final String EXTRA_FROM_URI = "com.pelvovo.kumpulanlagumaherzain.extra.FROM_URI";
  public static final String EXTRA_ACCEPT_HEADER = "com.pelvovo.kumpulanlagumaherzain.extra.ACCEPT_HEADER";
  public static final String EXTRA_TO_PATH = "com.pelvovo.kumpulanlagumaherzain.extra.TO_PATH";
  public static final String EXTRA_FILENAME = "com.pelvovo.kumpulanlagumaherzain.extra.FILENAME";
  public static final String EXTRA_AUTOPLAY = "com.pelvovo.kumpulanlagumaherzain.extra.AUTOPLAY";
  public static final String EXTRA_OVERWRITE = "com.pelvovo.kumpulanlagumaherzain.extra.OVERWRITE";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvovo.kumpulanlagumaherzain.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_AUDIO_CACHE = "com.pelvovo.kumpulanlagumaherzain.extra.AUDIO_CACHE";
  public static final String EXTRA_ERROR_MESSAGE = "com.pelvovo.kumpulanlagumaherzain.extra.ERROR_MESSAGE";
  public static final String EXTRA_FILE = "com.pelvovo.kumpulanlagumaherzain.extra.FILE";
  public static final String EXTRA_STATUS = "com.pelvovo.kumpulanlagumaherzain.extra.STATUS";

  // Broadcasts sent by the download, save and load helper services.
  private static final String DOWNLOADER_DOWNLOADED = "com.pelvovo.kumpulanlagumaherzain.FileDownloader.broadcast.DOWNLOADED";
  private static final String DOWNLOADER_DOWNLOADING = "com.pelvovo.kumpulanlagumaherzain.FileDownloader.broadcast.DOWNLOADING";
  private static final String DOWNLOADER_CANCELLED = "com.pelvovo.kumpulanlagumaherzain.FileDownloader.broadcast.CANCELLED";
  private static final String DOWNLOADER_ERROR = "com.pelvovo.kumpulanlagumaherzain.FileDownloader.broadcast.ERROR";
  private static final String SAVER_SAVED = "com.pelvovo.kumpulanlagumaherzain.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_CANCELLED = "com.pelvovo.kumpulanlagumaherzain.AudioCacheSaver.broadcast.CANCELLED";
  private static final String SAVER_ERROR = "com.pelvovo.kumpulanlagumaherzain.AudioCacheSaver.broadcast.ERROR";
  private static final String LOADER_LOADED = "com.pelvovo.kumpulanlagumaherzain.AudioCacheLoader.broadcast.LOADED";
  private static final String LOADER_CANCELLED = "com.pelvovo.kumpulanlagumaherzain.AudioCacheLoader.broadcast.CANCELLED";
  private static final String LOADER_ERROR = "com.pelvovo.kumpulanlagumaherzain.AudioCacheLoader.broadcast.ERROR";

  /**
   * Used by onStartCommand whenever a save or load intent has no file name or an empty one.
   */
  private static final String DEFAULT_FILE_NAME = "com.pelvovo.kumpulanlagumaherzain_cache.dat";
  /**
   * loadedFileName is set only by a successful load and is the file onDestroy saves back to. It
   * stays empty if nothing was loaded, and saveCache ignores empty names. pendingLoadFileName
   * names a load that is started once the current save ends.
   */
  String loadedFileName = "", pendingLoadFileName = "";
  private boolean saving, loading;
  /**
   * Name of the save or load now in progress. The receivers drop results for any other name, and
   * saveCache/loadCache refuse to start the same name twice. Empty means nothing is in progress.
   */
  private String savingFileName, loadingFileName;
  /**
   * Starts as an empty map and is replaced by the loader's parceled map on LOADER_LOADED. It is
   * set to null in onDestroy.
   */
  AudioCacheStore cache = new AudioCacheMap();
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private final Handler handler = new Handler();
  /**
   * Outside listener that is told of every status change after the STATUS_CHANGE broadcast is
   * sent; it may be null.
   */
  private CacheListener cacheListener;

  public AudioCacheService() { }

  @Override
  public final CacheItem getItem(String fromUri) {
    if (cache != null) {
      return cache.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  @Override
  public final String getCacheDirectory() {
    if (cache != null) {
      return cache.getCacheDirectory();
    }
    return "";
  }

  @Override
  public final void setListener(CacheListener listener) {
    cacheListener = listener;
  }

  @Override
  public final void setProgress(String uriString, int progress) {
    if (cache != null) {
      cache.setProgress(uriString, progress);
    }
  }

  @Override
  public final void setStatusWithIndex(String fromUri, int statusIndex, CacheStatus status) {
    if (cache != null) {
      cache.setStatusWithIndex(fromUri, statusIndex, status);
    }
  }

  @Override
  public final void setStatus(String fromUri, CacheStatus status) {
    if (cache != null) {
      cache.setStatus(fromUri, status);
    }
  }

  @Override
  public final void setFilePath(String uriString, String filePath) {
    if (cache != null) {
      cache.setFilePath(uriString, filePath);
    }
  }

  @Override
  public final void setDownloaded(String fromUri, boolean downloaded) {
    if (cache != null) {
      cache.setDownloaded(fromUri, downloaded);
    }
  }

  /**
   * Returns true if the file was already cached or a download was handed to FileDownloader.
   * Returns false for a null or empty URI, a null cache, or no connectivity. For example, with
   * overwrite=false, a cached URI whose file exists is answered at once with ALREADY_IN_CACHE and
   * never reaches the network check.
   */
  public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoStart) {
    boolean result = false;
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      if (!overwrite && cache.isCached(fromUri)) {
        String toPath = cache.getFilePath(fromUri);
        // An entry marked as cached whose file is gone falls through to a fresh download instead
        // of reporting a file that does not exist.
        if (new File(toPath).exists()) {
          cache.setStatus(fromUri, CacheStatus.READY);
          final Intent intent = new Intent();
          intent.setAction(BROADCAST_ALREADY_IN_CACHE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FROM_URI, fromUri);
          intent.putExtra(EXTRA_TO_PATH, toPath);
          intent.putExtra(EXTRA_AUTOPLAY, autoStart);
          sendBroadcast(intent);
          return true;
        }
      }
      // Without connectivity nothing changes: the status is not set to QUEUED and the method
      // returns false.
      if (ConnectivityChecker.isAvailable()) {
        cache.setStatus(fromUri, CacheStatus.QUEUED);
        // Creates the cache directory first so the downloader can write into it.
        new File(cache.getCacheDirectory()).mkdirs();
        String toPath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoStart);
        // The downloader is always told not to overwrite. The caller's overwrite flag only decides
        // whether the cached-file shortcut above is skipped.
        intent.putExtra(EXTRA_OVERWRITE, false);
        // Responses typed text/html are listed as unacceptable, so an HTML page served in place of
        // audio is not saved as the file.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(intent);
        result = true;
      }
    }
    return result;
  }

  /**
   * Generic error with an empty EXTRA_FILE and no message. It is used when a saver or loader
   * fails, or when the downloader reports no message.
   */
  final void broadcastError() {
    final Intent out = new Intent();
    out.setAction(BROADCAST_ERROR);
    out.addCategory(Intent.CATEGORY_DEFAULT);
    out.putExtra(EXTRA_FILE, "");
    sendBroadcast(out);
  }

  /**
   * The status travels as its enum name, so a receiver can turn it back into a value with
   * CacheStatus.valueOf.
   */
  final void broadcastStatusChange(String fromUri, CacheStatus status) {
    final Intent out = new Intent();
    out.setAction(BROADCAST_STATUS_CHANGE);
    out.addCategory(Intent.CATEGORY_DEFAULT);
    out.putExtra(EXTRA_STATUS, status.name());
    out.putExtra(EXTRA_FILE, fromUri);
    sendBroadcast(out);
  }

  @Override
  public final boolean containsItem(String fromUri) {
    if (cache != null) {
      return cache.containsItem(fromUri);
    }
    return false;
  }

  @Override
  public final boolean isCached(String fromUri) {
    if (cache != null) {
      return cache.isCached(fromUri);
    }
    return false;
  }

  @Override
  public final CacheStatus getStatus(String fromUri) {
    if (cache != null) {
      return cache.getStatus(fromUri);
    }
    return CacheStatus.NONE;
  }

  @Override
  public final String getFilePath(String fromUri) {
    if (cache != null) {
      return cache.getFilePath(fromUri);
    }
    return "";
  }

  @Override
  public final String getTempPath(String fromUri) {
    if (cache != null) {
      return cache.getTempPath(fromUri);
    }
    return "";
  }

  @Override
  public final String createFilePath(String fromUri) {
    if (cache != null) {
      return cache.createFilePath(fromUri);
    }
    return "";
  }

  /**
   * Ignores empty names, a null cache and a save of the same file already running. The map itself
   * goes to AudioCacheSaver as a parcelable extra, and completion comes back through
   * AudioCacheSaverReceiver.
   */
  final void saveCache(String fileName) {
    if (fileName != null && fileName.length() > 0 && cache != null
      && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The cast relies on cache holding an AudioCacheMap, which is what onCreate creates and what
      // the loader receiver stores.
      intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
      intent.putExtra(EXTRA_FILENAME, fileName);
      saving = true;
      savingFileName = fileName;
      startService(intent);
    }
  }

  final void loadCache(String fileName) {
    if (fileName != null && fileName.length() > 0 && cache != null
      && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      loading = true;
      loadingFileName = fileName;
      startService(intent);
      // Clears the pending name once the load it named has actually started, so the saver receiver
      // does not start it again.
      if (fileName.equals(pendingLoadFileName)) {
        pendingLoadFileName = "";
      }
    }
  }

  /**
   * Returns false only when there is nothing to delete: no cache, an empty URI, or an entry not
   * marked as cached. Otherwise it returns true before the asynchronous delete finishes, and the
   * outcome arrives as a DELETED or ERROR broadcast.
   */
  public final boolean deleteCache(final String fromUri) {
    boolean result = true;
    if (cache != null && fromUri != null && fromUri.length() > 0
      && cache.isCached(fromUri)) {
      final String toPath = cache.getFilePath(fromUri);
      if (toPath != null && toPath.length() > 0) {
        if (new File(toPath).exists()) {
          // The file is deleted by AsyncDeleteTask. The entry is updated only in the callback, so
          // it keeps its downloaded flag until deletion succeeds.
          new AsyncDeleteTask(new AsyncDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleteFinished(boolean result) {
              if (result) {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheStatus.READY);
                broadcastDeleted(fromUri, toPath);
              } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
              }
            }
          }).execute(toPath);
        } else {
          // The file is already missing, so the entry is reset directly and no DELETED broadcast
          // is sent.
          cache.setDownloaded(fromUri, false);
          cache.setStatus(fromUri, CacheStatus.READY);
        }
      }
    } else {
      result = false;
    }
    return result;
  }

  private void broadcastDeleted(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage) {
    final Intent out = new Intent();
    out.setAction(BROADCAST_ERROR);
    out.addCategory(Intent.CATEGORY_DEFAULT);
    out.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    out.putExtra(EXTRA_FILE, fromUri);
    sendBroadcast(out);
  }

  final void broadcastCancelled(String fileName) {
    final Intent out = new Intent();
    out.setAction(BROADCAST_CANCELLED);
    out.addCategory(Intent.CATEGORY_DEFAULT);
    out.putExtra(EXTRA_FILENAME, fileName);
    sendBroadcast(out);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients reach this instance through ServiceBinder and can call requestDownload,
    // deleteCache and the store methods directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all had
    // unbound.
    return true;
  }

  @Override
  public void onCreate() {
    ConnectivityChecker.setContext(this);
    // Replaces a null map or the shared EMPTY instance, so later writes never land in the shared
    // empty map.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    // Bridges map status changes to a STATUS_CHANGE broadcast and then to the outside listener.
    cache.setListener(new CacheListener() {
      @Override
      public final void onStatusChanged(String fromUri, CacheStatus status) {
        broadcastStatusChange(fromUri, status);
        if (cacheListener != null) {
          cacheListener.onStatusChanged(fromUri, status);
        }
      }
    });

    // The null checks register each receiver once. The saver and loader state is reset only
    // together with registering its receiver.
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
      filter.addAction(DOWNLOADER_DOWNLOADING);
      filter.addAction(DOWNLOADER_CANCELLED);
      filter.addAction(DOWNLOADER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      registerLocalReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter(SAVER_SAVED);
      filter.addAction(SAVER_CANCELLED);
      filter.addAction(SAVER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      registerLocalReceiver(saverReceiver, filter);
      saving = false;
      savingFileName = "";
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter(LOADER_LOADED);
      filter.addAction(LOADER_CANCELLED);
      filter.addAction(LOADER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      registerLocalReceiver(loaderReceiver, filter);
      loading = false;
      loadingFileName = "";
    }
  }

  private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // From Android 13, runtime-registered receivers must declare whether they are exported.
    // RECEIVER_NOT_EXPORTED keeps these receivers closed to other apps' broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }
    // Runs after the saver receiver is unregistered, so this service never hears this save's SAVED
    // result. It does nothing if no file was ever loaded.
    saveCache(loadedFileName);
    if (cache != null) {
      cache.setListener(null);
    }
    // From here on the store methods return their defaults, and the download receivers are already
    // unregistered.
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Actions not listed below are ignored. START and SET_ITEM only make sure the service is
    // running.
    final String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // nothing to do here
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty or missing file name falls back to DEFAULT_FILE_NAME. The same fallback is used
      // for loading, so save and load agree on the default file.
      saveCache(fileName == null || fileName.length() == 0 ? DEFAULT_FILE_NAME : fileName);
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      loadCache(fileName == null || fileName.length() == 0 ? DEFAULT_FILE_NAME : fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // nothing to do here
    } else if (action.equals(ACTION_DOWNLOAD)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoStart = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      requestDownload(fromUri, overwrite, autoStart);
    } else if (action.equals(ACTION_DELETE)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCache(fromUri);
    }
    // START_NOT_STICKY: if the process is killed, the service is not restarted until a new start
    // command arrives.
    return START_NOT_STICKY;
  }

  /**
   * Handles every saver outcome the same way for a matching file name: it reports the result,
   * clears the in-flight save, then starts any pending load. Results for other names are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (SAVER_SAVED.equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          Intent out = new Intent();
          out.setAction(BROADCAST_SAVED);
          out.addCategory(Intent.CATEGORY_DEFAULT);
          out.putExtra(EXTRA_FILENAME, fileName);
          sendBroadcast(out);
          saving = false;
          savingFileName = "";
          // A load queued while the save ran is started only after the save has ended, whether it
          // succeeded, was cancelled or failed.
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if (SAVER_CANCELLED.equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          saving = false;
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if (SAVER_ERROR.equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          saving = false;
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * On LOADER_LOADED the whole map is replaced by the parceled one. Cancel and error only report
   * the result and clear the in-flight load, leaving the old map in place.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (LOADER_LOADED.equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null && fileName.equals(loadingFileName)) {
          loadedFileName = fileName;
          cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

          if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
          }

          // The loaded map is a new object with no listener, so the status bridge set up in
          // onCreate has to be attached again here.
          cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheStatus status) {
              broadcastStatusChange(fromUri, status);
              if (cacheListener != null) {
                cacheListener.onStatusChanged(fromUri, status);
              }
            }
          });

          Intent out = new Intent();
          out.setAction(AudioCacheService.BROADCAST_LOADED);
          out.addCategory(Intent.CATEGORY_DEFAULT);
          out.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
          sendBroadcast(out);
          loading = false;
          loadingFileName = "";
        }
      } else if (LOADER_CANCELLED.equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loading = false;
          loadingFileName = "";
        }
      } else if (LOADER_ERROR.equals(action)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loading = false;
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Maps downloader broadcasts onto item status. URIs not in the current map are ignored, for
   * example items from a map that a later load replaced.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (DOWNLOADER_DOWNLOADING.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
          final Intent out = new Intent();
          out.setAction(BROADCAST_DOWNLOADING);
          out.addCategory(Intent.CATEGORY_DEFAULT);
          out.putExtra(EXTRA_FROM_URI, fromUri);
          out.putExtra(EXTRA_TO_PATH, toPath);
          sendBroadcast(out);
        }
      }
      // This starts a second if chain, but the actions are different strings, so at most one
      // branch runs for a given intent.
      if (DOWNLOADER_DOWNLOADED.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          cache.setDownloaded(fromUri, true);
          cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
          // The autoplay flag is read from the downloader's broadcast and passed on unchanged, so
          // the request's EXTRA_AUTOPLAY reaches the final DOWNLOADED broadcast.
          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          Intent out = new Intent();
          out.setAction(BROADCAST_DOWNLOADED);
          out.addCategory(Intent.CATEGORY_DEFAULT);
          out.putExtra(EXTRA_FROM_URI, fromUri);
          out.putExtra(EXTRA_TO_PATH, toPath);
          out.putExtra(EXTRA_AUTOPLAY, autoplay);
          sendBroadcast(out);
        }
      } else if (DOWNLOADER_CANCELLED.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
          // A cancelled download only changes the item's status; no BROADCAST_CANCELLED is sent,
          // since that action is used here for saves and loads.
          cache.setStatus(fromUri, CacheStatus.CANCELLED);
        }
      } else if (DOWNLOADER_ERROR.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
          cache.setStatus(fromUri, CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          // A message from the downloader is passed on with the URI; without one, the generic
          // empty error is sent instead.
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastError(fromUri, errorMessage);
          } else {
            broadcastError();
          }
        }
      }
    }
  }
}
