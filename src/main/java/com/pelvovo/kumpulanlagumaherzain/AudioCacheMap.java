/*
 * Keeps per-URI cache records in memory, keyed by the source URI string. It is the Parcelable form
 * that AudioCacheSaver writes to a private file and AudioCacheLoader reads back. Setters create a
 * record on first use, while getters return a fresh default CacheItem for unknown URIs without
 * storing it, so reads never change containsItem. Status changes go through setStatus, which
 * notifies the one registered listener. Cached files live in a fixed directory under external
 * storage and are named by a UUID derived from the URI.
 */
package com.pelvovo.kumpulanlagumaherzain;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvovo.kumpulanlagumaherzain.CacheItem.CacheStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
  public static final AudioCacheMap EMPTY = new AudioCacheMap();
  /**
   * The suffix is appended to a final path to name the partial download. FileDownloader uses the
   * same constant, so getTempPath matches the file it writes.
   */
  static final String TEMP_SUFFIX = ".tmp";

  private final HashMap<String, CacheItem> items = new HashMap<>();
  private final String cacheDirectory;
  private CacheListener listener;

  public AudioCacheMap() {
    // The directory path is fixed at construction and carried through the parcel, so a loaded map
    // keeps the saved directory instead of recomputing it.
    cacheDirectory = new File(Environment.getExternalStorageDirectory(),
      "Android/data/com.pelvovo.kumpulanlagumaherzain/cache").getAbsolutePath();
  }

  private AudioCacheMap(Parcel in) {
    cacheDirectory = in.readString();
    // Reads records in exactly the order writeToParcel wrote them: key, path, status name,
    // downloaded as 0 or 1, progress, then status index. A change on one side must be mirrored on
    // the other. A count of zero or less reads no records.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = new CacheItem();
      String fromUri = in.readString();
      item.filePath = in.readString();
      // valueOf throws for an unknown name, and AudioCacheLoader catches that as a
      // RuntimeException and reports ERROR.
      item.status = CacheStatus.valueOf(in.readString());
      item.downloaded = in.readInt() != 0;
      item.progress = in.readInt();
      item.statusIndex = in.readInt();
      items.put(fromUri, item);
    }
  }

  /**
   * This get-or-create is used by every setter. Setting any one field of an unknown URI therefore
   * adds a record whose other fields keep their defaults.
   */
  private CacheItem item(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  @Override
  public CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);
    // For an unknown URI this returns a detached default with an empty path and status NONE.
    // Writing to that object does not add it to the map.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public String getCacheDirectory() {
    return cacheDirectory;
  }

  @Override
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public void setProgress(String uriString, int progress) {
    item(uriString).progress = progress;
  }

  @Override
  public void setStatusWithIndex(String fromUri, int statusIndex, CacheStatus status) {
    // The index is stored before setStatus runs, so a listener reacting to the change already sees
    // the new index.
    item(fromUri).statusIndex = statusIndex;
    setStatus(fromUri, status);
  }

  @Override
  public void setStatus(String fromUri, CacheStatus status) {
    item(fromUri).status = status;
    // Only one listener is held. Setting another replaces it, and setting null stops
    // notifications.
    if (listener != null) {
      listener.onStatusChanged(fromUri, status);
    }
  }

  @Override
  public void setFilePath(String uriString, String filePath) {
    item(uriString).filePath = filePath;
  }

  @Override
  public void setDownloaded(String fromUri, boolean downloaded) {
    item(fromUri).downloaded = downloaded;
  }

  @Override
  public boolean containsItem(String fromUri) {
    return items.containsKey(fromUri);
  }

  @Override
  public boolean isCached(String fromUri) {
    return getItem(fromUri).downloaded;
  }

  @Override
  public CacheStatus getStatus(String fromUri) {
    return getItem(fromUri).status;
  }

  @Override
  public String getFilePath(String fromUri) {
    return getItem(fromUri).filePath;
  }

  @Override
  public String getTempPath(String fromUri) {
    // For example, "/songs/one.mp3" gives "/songs/one.mp3.tmp". An unknown URI has an empty path,
    // so the result is just ".tmp".
    return getFilePath(fromUri) + TEMP_SUFFIX;
  }

  @Override
  public String createFilePath(String fromUri) {
    // nameUUIDFromBytes gives a name-based UUID. The same URI therefore always maps to the same
    // file name, and the URI text itself never appears in the path.
    String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
    return new File(cacheDirectory, name).getAbsolutePath();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(cacheDirectory);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeString(item.filePath);
      out.writeString(item.status.name());
      out.writeInt(item.downloaded ? 1 : 0);
      out.writeInt(item.progress);
      out.writeInt(item.statusIndex);
    }
  }

  /**
   * Required by the Parcelable contract. AudioCacheLoader calls createFromParcel directly after
   * rewinding its parcel.
   */
  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      return new AudioCacheMap(in);
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
