/*
 * Robolectric tests that drive AudioCacheService through its intents and bound methods and check
 * the broadcasts it sends. Helper services started by the cache service do not run on their own,
 * so runStarted builds and starts the next one by hand. await idles the main looper until the
 * expected broadcast has been delivered. A local HTTP server serves a five-byte song with a chosen
 * content type.
 */
package com.pelvovo.kumpulanlagumaherzain;

import static com.pelvovo.kumpulanlagumaherzain.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelvovo.kumpulanlagumaherzain.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String URI = "https://songs.example/one.mp3";
  private static final byte[] SONG = {1, 2, 3, 4, 5};

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The receiver fills this list on the main thread as broadcasts are delivered during looper
   * idling, and await scans it.
   */
  private final List<Intent> received = new ArrayList<>();
  private AudioCacheService service;
  private HttpServer server;

  @Before
  public void setUp() {
    final IntentFilter filter = new IntentFilter();
    // Every action a test waits for must be registered here, or await times out for it.
    for (String action : new String[] {BROADCAST_DOWNLOADED, BROADCAST_DOWNLOADING, BROADCAST_ALREADY_IN_CACHE,
      BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE}) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
    // Every test begins with a service already created and started with ACTION_START.
    service = start(ACTION_START);
  }

  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
  }

  private AudioCacheService start(String action) {
    final Intent intent = new Intent(app, AudioCacheService.class).setAction(action);
    // Starts with start id 1. The tests then send further commands directly with id 2.
    return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
  }

  /** Runs the helper service that the cache service started, as the host would. */
  private void runStarted(Class<? extends Service> helper) {
    // Robolectric records started services instead of running them. The class check fails the test
    // if a different helper was started first.
    final Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(helper.getName(), intent.getComponent().getClassName());
    // create followed by startCommand mirrors the host lifecycle, so the helper's background
    // thread begins its work.
    Robolectric.buildService(helper, intent).create().startCommand(0, 1);
  }

  /** Idles the main looper until the helper's background work has led to the broadcast. */
  private Intent await(String action) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds, which gives background threads time to post
    // broadcasts that idling then delivers to the receiver.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if (action.equals(intent.getAction())) {
          return intent;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no broadcast " + action);
  }

  private String serve(String type) throws Exception {
    // Port 0 lets the system pick a free port, which is read back from getAddress to build the
    // URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", type);
      // Every path answers 200 with the chosen type and the full song, so each test's outcome
      // depends only on the content type.
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(SONG);
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/song";
  }

  private void download(String uri) {
    // Autoplay is set so the download test can check that it comes back on DOWNLOADED.
    service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true), 0, 2);
  }

  /**
   * Registers a URI as already downloaded at its derived path and creates the cache directory. The
   * file itself is not written here.
   */
  private File cachedFile(String uri) {
    final File file = new File(service.createFilePath(uri));
    file.getParentFile().mkdirs();
    service.setFilePath(uri, file.getPath());
    service.setDownloaded(uri, true);
    return file;
  }

  @Test
  public void boundClientReadsAndUpdatesTheCache() throws Exception {
    @SuppressWarnings("unchecked")
    final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    final List<CacheStatus> heard = new ArrayList<>();
    bound.setListener((fromUri, status) -> heard.add(status));
    // An unknown URI reads as NONE with an empty path before any setter runs.
    assertEquals(CacheStatus.NONE, bound.getStatus(URI));
    assertEquals("", bound.getFilePath(URI));

    bound.setStatus(URI, CacheStatus.READY);
    bound.setFilePath(URI, "/songs/one.mp3");
    assertTrue(bound.containsItem(URI));
    assertEquals("/songs/one.mp3", bound.getItem(URI).filePath);
    assertEquals("/songs/one.mp3.tmp", bound.getTempPath(URI));
    // Setting the status and path does not make the item cached. Only setDownloaded does.
    assertFalse(bound.isCached(URI));
    bound.setDownloaded(URI, true);
    assertTrue(bound.isCached(URI));
    assertEquals(CacheStatus.READY, bound.getStatus(URI));
    // Only setStatus reaches the listener, so exactly one READY is heard.
    assertEquals(List.of(CacheStatus.READY), heard);
    // The same change is also expected as a status broadcast carrying the status name.
    assertEquals("READY", await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
  }

  @Test
  public void downloadFetchesTheSongIntoTheCache() throws Exception {
    final String uri = serve("audio/mpeg");
    download(uri);
    // The download is only requested until the downloader helper is run here.
    runStarted(FileDownloader.class);
    await(BROADCAST_DOWNLOADING);
    final Intent downloaded = await(BROADCAST_DOWNLOADED);
    assertTrue(downloaded.getBooleanExtra(EXTRA_AUTOPLAY, false));
    final File file = new File(downloaded.getStringExtra(EXTRA_TO_PATH));
    assertEquals(service.getCacheDirectory(), file.getParent());
    assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    // The file lands in the cache directory, and the service records the URI as cached with status
    // DOWNLOADED.
    assertTrue(service.isCached(uri));
    assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));

    // A second request for a cached URI should answer ALREADY_IN_CACHE and start no helper.
    download(uri);
    assertEquals(uri, await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void downloadRefusesHtmlAndNeedsANetwork() throws Exception {
    // text/html with a charset parameter is expected to be refused, leaving no file and an ERROR
    // status.
    final String uri = serve("text/html; charset=utf-8");
    download(uri);
    runStarted(FileDownloader.class);
    await(BROADCAST_ERROR);
    assertEquals(CacheStatus.ERROR, service.getStatus(uri));
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertFalse(service.isCached(uri));

    // With no active network, requestDownload returns false and starts nothing.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    assertFalse(service.requestDownload(URI, false, false));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    final File file = cachedFile(URI);
    Files.write(file.toPath(), SONG);
    // The network is turned off to show that deleting works without one.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, URI), 0, 2);
    final Intent deleted = await(BROADCAST_DELETED);
    assertEquals(URI, deleted.getStringExtra(EXTRA_FROM_URI));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
    assertFalse(file.exists());
    assertFalse(service.isCached(URI));
    // After deletion the item is no longer cached, and its status becomes READY.
    assertEquals(CacheStatus.READY, service.getStatus(URI));
  }

  @Test
  public void deleteReportsWhatItCannotDelete() throws Exception {
    final File folder = cachedFile(URI);
    // File.delete cannot remove a non-empty directory, so a folder with a child at the cached path
    // forces the failure path.
    assertTrue(new File(folder, "held").mkdirs());
    // deleteCache returns true once a delete is started. The failure arrives later as an ERROR
    // carrying the localized message, and the item stays cached.
    assertTrue(service.deleteCache(URI));
    assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
      await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    assertTrue(service.isCached(URI));

    // A URI that was never cached starts no delete and returns false.
    assertFalse(service.deleteCache("https://songs.example/never-cached.mp3"));
  }

  @Test
  public void saveThenLoadRestoresTheCache() throws Exception {
    service.setFilePath(URI, "/songs/one.mp3");
    service.setDownloaded(URI, true);
    service.setProgress(URI, 100);
    service.setStatus(URI, CacheStatus.READY);
    // The second URI is stored only through setStatusWithIndex, so the test can check that its
    // index survives the round trip.
    service.setStatusWithIndex("https://songs.example/two.mp3", 3, CacheStatus.QUEUED);
    service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 2);
    runStarted(AudioCacheSaver.class);
    await(BROADCAST_SAVED);

    // A fresh service started with ACTION_LOAD_CACHE restores the saved records. No file name is
    // given on either side.
    final AudioCacheService loaded = start(ACTION_LOAD_CACHE);
    runStarted(AudioCacheLoader.class);
    await(BROADCAST_LOADED);
    final CacheItem one = loaded.getItem(URI);
    assertEquals("/songs/one.mp3", one.filePath);
    assertTrue(one.downloaded);
    assertEquals(100, one.progress);
    assertEquals(CacheStatus.READY, one.status);
    final CacheItem two = loaded.getItem("https://songs.example/two.mp3");
    assertEquals(3, two.statusIndex);
    assertEquals(CacheStatus.QUEUED, two.status);
    assertEquals(service.getCacheDirectory(), loaded.getCacheDirectory());

    // Destroying the loaded service is expected to start another save.
    loaded.onDestroy();
    runStarted(AudioCacheSaver.class);
  }

  @Test
  public void loadingAMissingFileKeepsTheCache() throws Exception {
    service.setStatus(URI, CacheStatus.READY);
    // Loading a missing file should report ERROR and leave the in-memory records untouched.
    service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.dat"), 0, 2);
    runStarted(AudioCacheLoader.class);
    await(BROADCAST_ERROR);
    assertEquals(CacheStatus.READY, service.getStatus(URI));
  }
}
