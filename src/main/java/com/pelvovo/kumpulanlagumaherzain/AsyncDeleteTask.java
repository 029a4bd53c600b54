/*
 * Deletes files on a background thread and gives one combined result to a callback on the main
 * thread. The result is true only if every deletion succeeded, and it is true when no paths are
 * given.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.os.AsyncTask;

import java.io.File;

public class AsyncDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleteFinished(boolean result);
  }

  private final DeleteCallback callback;

  public AsyncDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths) {
      // The &= keeps the loop going after a failure, so every path is still attempted and a single
      // failed delete makes the whole result false.
      result &= new File(path).delete();
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onDeleteFinished(result);
  }
}
