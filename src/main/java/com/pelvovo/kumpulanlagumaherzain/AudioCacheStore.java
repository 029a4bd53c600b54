/*
 * Defines the cache-record operations, keyed by source URI string, that AudioCacheMap implements.
 * They are per-field setters, getters that fall back to defaults, path derivation for final and
 * temporary files, and a single status-change listener.
 */
package com.pelvovo.kumpulanlagumaherzain;

import com.pelvovo.kumpulanlagumaherzain.CacheItem.CacheStatus;

public interface AudioCacheStore {
  interface CacheListener {
    /**
     * In AudioCacheMap this is called with the URI and the new status on every setStatus,
     * including calls made through setStatusWithIndex.
     */
    void onStatusChanged(String fromUri, CacheStatus status);
  }

  CacheItem getItem(String fromUri);

  String getCacheDirectory();

  void setListener(CacheListener listener);

  void setProgress(String uriString, int progress);

  void setStatusWithIndex(String fromUri, int statusIndex, CacheStatus status);

  void setStatus(String fromUri, CacheStatus status);

  void setFilePath(String uriString, String filePath);

  void setDownloaded(String fromUri, boolean downloaded);

  boolean containsItem(String fromUri);

  boolean isCached(String fromUri);

  CacheStatus getStatus(String fromUri);

  String getFilePath(String fromUri);

  String getTempPath(String fromUri);

  String createFilePath(String fromUri);
}
