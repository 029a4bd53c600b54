/*
 * A started service that queues each download request on one background thread, so requests run
 * one at a time in arrival order. Each request streams the URL into a temporary file next to the
 * target and then renames it into place. It reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR by
 * broadcasts that echo the request's URI, target path and autoplay flag. Destroying the service
 * sets a shared flag that stops the copy loop.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches EXTRA_FROM_URI into EXTRA_TO_PATH off the main thread and reports by broadcast. */
public class FileDownloader extends Service {
  private static final String BROADCAST_BASE = "com.pelvovo.kumpulanlagumaherzain.FileDownloader.broadcast";
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * The field is volatile because onDestroy sets it on the main thread while the worker thread
   * polls it between reads.
   */
  private volatile boolean cancelled;

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        download(intent);
        // stopSelf(startId) does not stop the service if a later request has started, so queued
        // requests still run.
        stopSelf(startId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    // shutdown refuses new tasks but does not interrupt the running one. The cancelled flag is
    // what ends its copy loop.
    executor.shutdown();
  }

  private void download(Intent intent) {
    final File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    // Without EXTRA_OVERWRITE, an existing target counts as done: DOWNLOADED is sent at once with
    // no network access.
    if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && to.exists()) {
      broadcast(intent, ".DOWNLOADED", null);
      return;
    }
    // Writing to a temporary path means the target only appears through the rename, never as a
    // partial file.
    final File temp = new File(to.getPath() + AudioCacheMap.TEMP_SUFFIX);
    String error = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
      final int code = connection.getResponseCode();
      final String type = connection.getContentType();
      // The response type is reduced to a lowercase bare media type before the lookup. For
      // example, "Text/HTML; charset=utf-8" becomes "text/html", so list entries must be in that
      // form to match.
      final ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      // Integer division accepts any 2xx code. For example, 200 / 100 = 2 passes, while 304 / 100
      // = 3 and 404 / 100 = 4 fail with a message such as "HTTP 404 Not Found".
      if (code / 100 != 2) {
        error = "HTTP " + code + " " + connection.getResponseMessage();
      } else if (type != null && unacceptable != null
        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        error = "Unacceptable content type " + type;
      } else {
        // DOWNLOADING is sent only after the status and type checks pass, so a refused response
        // goes straight to ERROR.
        broadcast(intent, ".DOWNLOADING", null);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
          final byte[] buffer = new byte[8192];
          int count;
          // cancelled is checked before each read, so cancellation takes effect after at most one
          // more 8 KB chunk or one blocking read.
          while (!cancelled && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
          }
        }
        if (cancelled) {
          // The partial file is dropped and CANCELLED replaces DOWNLOADED. The finally block still
          // disconnects.
          temp.delete();
          broadcast(intent, ".CANCELLED", null);
          return;
        }
        // renameTo reports failure by returning false rather than throwing, so that failure is
        // turned into an error message here.
        if (!temp.renameTo(to)) {
          error = "Unable to write " + to.getPath();
        }
      }
    } catch (IOException | RuntimeException e) {
      // Any failure inside the try, including a malformed or missing URL, becomes an ERROR
      // broadcast whose message is the exception's toString.
      error = e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    // This runs on success and error paths alike. After a good rename the temporary file no longer
    // exists, so this only clears leftovers.
    temp.delete();
    broadcast(intent, error == null ? ".DOWNLOADED" : ".ERROR", error);
  }

  /**
   * Every event carries the request's URI, target path and autoplay flag so a receiver can match
   * it to its request. errorMessage is null except on ERROR.
   */
  private void broadcast(Intent request, String event, String errorMessage) {
    final Intent out = new Intent(BROADCAST_BASE + event);
    out.addCategory(Intent.CATEGORY_DEFAULT);
    out.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    out.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    out.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    out.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
    sendBroadcast(out);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
