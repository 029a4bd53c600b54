/*
 * Answers whether the device has an active network, using an application context stored once
 * through setContext. setContext must be called before isAvailable.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.content.Context;
import android.net.ConnectivityManager;

public final class ConnectivityChecker {
  private static Context context;

  private ConnectivityChecker() { }

  static void setContext(Context context) {
    ConnectivityChecker.context = context.getApplicationContext();
  }

  public static boolean isAvailable() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager counts as offline.
    return manager != null && manager.getActiveNetwork() != null;
  }
}
