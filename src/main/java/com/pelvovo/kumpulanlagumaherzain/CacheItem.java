/*
 * A mutable record of one cached URI's file path, status, downloaded flag, progress and status
 * index. The defaults are an empty path, NONE, false and zeros.
 */
package com.pelvovo.kumpulanlagumaherzain;

public class CacheItem {
  public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

  public String filePath = "";
  public CacheStatus status = CacheStatus.NONE;
  public boolean downloaded;
  public int progress;
  public int statusIndex;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
