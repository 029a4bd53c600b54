package com.pelvovo.kumpulanlagumaherzain;

import com.pelvovo.kumpulanlagumaherzain.CacheItem.CacheStatus;

public interface AudioCacheStore {
  interface CacheListener {
    void onStatusChanged(String fromPath, CacheStatus status);
  }

  CacheItem getItem(String fromUri);

  String getCacheDirectory();

  void setListener(CacheListener listener);

  void setProgress(String uriString, int progress);

  void setStatusWithIndex(String fromPath, int statusIndex, CacheStatus status);

  void setStatus(String fromPath, CacheStatus status);

  void setFilePath(String uriString, String filePath);

  void setDownloaded(String fromPath, boolean downloaded);

  boolean containsItem(String fromPath);

  boolean isCached(String fromPath);

  CacheStatus getStatus(String fromPath);

  String getFilePath(String fromPath);

  String getTempPath(String fromPath);

  String createFilePath(String fromPath);
}
