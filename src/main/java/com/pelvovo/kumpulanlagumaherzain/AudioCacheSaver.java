/*
 * A started service that runs each start on a new thread. It flattens the given AudioCacheMap into
 * a Parcel, writes the marshalled bytes to a private app file and broadcasts SAVED or ERROR with
 * the file name. It then stops only that start request. AudioCacheLoader reverses these steps with
 * unmarshall.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the AudioCacheMap in EXTRA_AUDIO_CACHE, in its Parcelable form, to the private file EXTRA_FILENAME. */
public class AudioCacheSaver extends Service {
  private static final String BROADCAST_BASE = "com.pelvovo.kumpulanlagumaherzain.AudioCacheSaver.broadcast";

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // If the intent carries no map, this is null. The exception that follows is caught like
        // any write failure, so the broadcast becomes ERROR.
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = ".SAVED";
        final Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier file of that name. Try-with-resources closes the
        // stream before the broadcast is sent.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
          cache.writeToParcel(parcel, 0);
          out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
          result = ".ERROR";
        } finally {
          parcel.recycle();
        }
        final Intent out = new Intent(BROADCAST_BASE + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(out);
        stopSelf(startId);
      }
    }).start();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
