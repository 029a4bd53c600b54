/*
 * A started service that runs each start on a new thread. It reads the named private file fully
 * into a Parcel, rebuilds an AudioCacheMap from it and broadcasts the result with the file name
 * attached, then stops only that start request. A LOADED broadcast carries the map. Any I/O or
 * parsing failure switches the action to ERROR and sends no map.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/** Reads the private file EXTRA_FILENAME, written by AudioCacheSaver, back into an AudioCacheMap. */
public class AudioCacheLoader extends Service {
  private static final String BROADCAST_BASE = "com.pelvovo.kumpulanlagumaherzain.AudioCacheLoader.broadcast";

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent out = new Intent(BROADCAST_BASE + ".LOADED");
        final Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
          // The buffer is sized from the file's length on disk, so readFully consumes the whole
          // file. A missing file already fails at openFileInput and takes the ERROR path.
          final byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
          in.readFully(data);
          parcel.unmarshall(data, 0, data.length);
          // unmarshall leaves the read position at the end, so it is rewound before CREATOR reads
          // the fields in writeToParcel order.
          parcel.setDataPosition(0);
          out.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
          out.setAction(BROADCAST_BASE + ".ERROR");
        } finally {
          parcel.recycle();
        }
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(out);
        // stopSelf(startId) stops the service only if no later start has arrived, so overlapping
        // loads can each finish.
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
