/*
 * Runs AudioCacheService, AudioCacheLoader and FileDownloader under Robolectric against a real
 * HttpServer on 127.0.0.1. Every local broadcast they send is collected into seen, and every
 * Accept header into accepts. Each test drives the services through startService intents or a
 * bound AudioCacheService, then checks broadcasts, CacheItem states and files on disk. Requests
 * finish asynchronously, so tests go through Host.waitFor or Host.settle before asserting. The
 * release latch holds /slow.mp3 halfway until a test or tearDown counts it down.
 */
package com.dalvitix.americangospelmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs through AudioCacheService as the app starts and binds it, against a local HTTP
 * server: /song.mp3 (3 MiB of audio/mpeg), /page.mp3 (HTML), /broken (500), /cut.mp3 (body cut
 * short) and /slow.mp3 (stops after 2 MiB until released).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is built from this prefix, so the strings must match the ones
     * the services build.
     */
    private static final String P = "com.dalvitix.americangospelmusic.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";
    private static final int MIB = 1024 * 1024;
    /**
     * 3 MiB, so the server writes it as a 2 MiB part and a 1 MiB part, which the progress
     * assertions count on.
     */
    private static final byte[] SONG = new byte[3 * MIB];

    static {
        // Bytes derived from the index differ from place to place, so a shifted, repeated or
        // missing range fails the byte-for-byte comparison.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31 + i / 977);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Synchronized because the server's handler threads from pool add to it, while the test thread
     * reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single latch for the whole test: once it is counted down, later /slow.mp3 requests no
     * longer wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService pool;

    @Before
    public void setUp() throws IOException {
        // Makes StorageChecker.isAvailable report true for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Every AudioCache broadcast the tests look for is listed here, plus FileDownloader's
        // PROGRESS; an action left out would never reach seen.
        for (String action : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        // One handler for every path; the path alone decides the response.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded for every request, /broken included, so a test can count requests and check
            // what the client asked for.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.equals("/broken")) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // /page.mp3 gets an HTML type with mixed case and a charset parameter, so the client
            // has to compare the bare type case-insensitively to reject it.
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
            // The header always promises the full 3 MiB, /cut.mp3 included, so a body that ends
            // early falls short of the declared length.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            // The first 2 MiB are written and flushed before any early exit, which gives the
            // client its first PROGRESS at 2 MiB.
            out.write(SONG, 0, 2 * MIB);
            out.flush();
            if (path.startsWith("/cut")) {
                // Closing after 2 of the 3 MiB ends the body short.
                exchange.close();
                return;
            }
            try {
                // Waits up to 20 seconds for release, then sends the rest anyway.
                if (path.startsWith("/slow")) release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt comes from pool.shutdownNow in tearDown; the handler stops without
                // sending more.
                return;
            }
            out.write(SONG, 2 * MIB, SONG.length - 2 * MIB);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counted down first, so a handler still parked on /slow.mp3 finishes instead of holding a
        // pool thread.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void request(String action, String uri) {
        // An explicit component intent whose action is built from P, with FROM_URI naming the
        // file.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(FROM_URI, uri));
    }

    /** The broadcasts seen with this action (after the package prefix) and, unless null, this URI. */
    private List<Intent> seen(String action, String uri) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : seen) {
            // Compares the full action. A null uri matches any FROM_URI, an absent one included.
            if (intent.getAction().equals(P + action) &&
                    (uri == null || uri.equals(intent.getStringExtra(FROM_URI)))) {
                result.add(intent);
            }
        }
        return result;
    }

    private void downloadSong(String song) {
        request("DOWNLOAD", song);
        // Proceeds once Host.waitFor sees a DOWNLOADED broadcast for exactly this URI.
        Host.waitFor(() -> !seen("AudioCache.broadcast.DOWNLOADED", song).isEmpty(), 20000);
    }

    /** Binds AudioCacheService as an in-package client does (START only because Host also starts a bind intent). */
    private AudioCacheService bind() {
        // An array, so the anonymous ServiceConnection can store the result.
        final AudioCacheService[] bound = new AudioCacheService[1];
        Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Works only in the same process, where the IBinder is the ServiceBinder itself
                // and serviceRef still holds the live service.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bound[0] is set by the connection callback, so this relies on Host.settle having let
        // that callback run.
        Host.settle();
        return bound[0];
    }

    // Download into the cache, then a second request finds it there.
    @Test
    public void downloadFetchesIntoTheCacheAndIsThenFoundThere() throws IOException {
        String song = url("/song.mp3");
        downloadSong(song);

        AudioCacheService service = Host.service(AudioCacheService.class);
        // Exactly one DOWNLOADING broadcast per download.
        assertEquals(1, seen("AudioCache.broadcast.DOWNLOADING", song).size());
        List<Intent> progress = seen("FileDownloader.broadcast.PROGRESS", song);
        // cumulative, once per 2 MiB buffer, against the total
        assertEquals(2, progress.size());
        // The two values, 2 MiB then 3 MiB, match the server's flush after 2 MiB and the last 1
        // MiB.
        assertEquals(2L * MIB, progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3L * MIB, progress.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3L * MIB, progress.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(Collections.singletonList("audio/*"), accepts);
        CacheItem item = service.getItem(song);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(service.isStored(song));
        // The stored file must equal SONG byte for byte.
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.localFileName).toPath()));

        // The second DOWNLOAD must be answered from the cache: one ALREADY_IN_CACHE and still just
        // one recorded request.
        request("DOWNLOAD", song);
        Host.settle();
        assertEquals(1, seen("AudioCache.broadcast.ALREADY_IN_CACHE", song).size());
        assertEquals(1, accepts.size());
        // Once the work ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // An HTML answer (type compared without its parameters, in any case), a server error, a body
    // cut short and an unreachable host each end in ERROR with no file stored.
    @Test
    public void failedDownloadsEndInErrorWithoutAFile() throws IOException {
        int closedPort;
        // Takes a free port and closes the socket again, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // Four kinds of failure in order: HTML type, HTTP 500, short body, refused connection.
        String[] uris = {url("/page.mp3"), url("/broken"), url("/cut.mp3"), "http://127.0.0.1:" + closedPort + "/x.mp3"};
        for (String uri : uris) {
            request("DOWNLOAD", uri);
        }
        // All four run before the wait, which ends once the ERROR broadcasts across all URIs reach
        // four.
        Host.waitFor(() -> seen("AudioCache.broadcast.ERROR", null).size() == uris.length, 20000);

        AudioCacheService service = Host.service(AudioCacheService.class);
        for (String uri : uris) {
            assertEquals(uri, CacheItem.Status.ERROR, service.getItem(uri).state);
            assertFalse(uri, service.isStored(uri));
            // No file exists at the path the cache would use for this URI.
            assertFalse(uri, new File(service.getPath(uri)).exists());
        }
        assertTrue(seen("AudioCache.broadcast.DOWNLOADED", null).isEmpty());
    }

    // A CANCEL for the running download stops it; nothing is left that a later request would take
    // for the complete file.
    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() {
        String slow = url("/slow.mp3");
        request("DOWNLOAD", slow);
        // The first PROGRESS means the download is partway through its body, parked on the release
        // latch.
        Host.waitFor(() -> !seen("FileDownloader.broadcast.PROGRESS", slow).isEmpty(), 20000);
        AudioCacheService service = Host.service(AudioCacheService.class);
        String path = service.getPath(slow);

        // CANCEL goes to FileDownloader directly, not through AudioCacheService.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        app.startService(cancel.putExtra(FROM_URI, slow));
        Host.settle();
        // Released only after the cancel, so the server's handler can finish; the download must
        // already have stopped.
        release.countDown();
        // path + ".part" holds the bytes still in progress; its removal shows the cancel finished
        // cleaning up.
        Host.waitFor(() -> !new File(path + ".part").exists(), 20000);

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).state);
        assertFalse(service.isStored(slow));
        assertFalse(new File(path).exists());
        assertTrue(seen("AudioCache.broadcast.DOWNLOADED", slow).isEmpty());

        // a late CANCEL, with no download running, changes nothing
        app.startService(new Intent(cancel));
        // Waits until FileDownloader has stopped itself, having had nothing to cancel.
        Host.waitFor(() -> Host.service(FileDownloader.class) == null, 10000);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).state);
        assertTrue(seen("AudioCache.broadcast.ERROR", null).isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsTheEntry() {
        String song = url("/song.mp3");
        downloadSong(song);
        AudioCacheService service = Host.service(AudioCacheService.class);
        String path = service.getPath(song);

        request("DELETE", song);
        Host.waitFor(() -> !seen("AudioCache.broadcast.DELETED", song).isEmpty(), 10000);

        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(path, seen("AudioCache.broadcast.DELETED", song).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        CacheItem item = service.getItem(song);
        assertFalse(item.downloaded);
        // The entry is kept, reset to READY with downloaded false.
        assertEquals(CacheItem.Status.READY, item.state);
    }

    // A missing file is an error; a saved map comes back entry for entry after a restart.
    @Test
    public void saveCacheWritesTheMapAndLoadingReadsItBack() {
        String name = "cache_saved.dat";
        String key = url("/a.mp3");
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        // The file does not exist yet, so this load must produce exactly one ERROR.
        app.startService(load.putExtra(FILENAME, name));
        Host.waitFor(() -> seen("AudioCache.broadcast.ERROR", null).size() == 1, 10000);

        AudioCacheService service = bind();
        service.switchCache(name, false);
        // Sets every field that has to survive the save: path, downloaded, status and progress.
        service.cacheMap.setPath(key, "/music/a.mp3");
        service.setDownloaded(key, true);
        service.setStatus(key, CacheItem.Status.PAUSED);
        service.setProgress(key, 42);
        // SAVE_CACHE needs no URI; the SAVED broadcast's FILENAME extra names the file written.
        request("SAVE_CACHE", null);
        Host.waitFor(() -> !seen("AudioCache.broadcast.SAVED", null).isEmpty(), 10000);
        assertEquals(name, seen("AudioCache.broadcast.SAVED", null).get(0).getStringExtra(FILENAME));

        // a new process: no service and no registered map
        app.stopService(new Intent(app, AudioCacheService.class));
        Host.settle();
        // With the service stopped and null registered for name, the entry can only come back from
        // the saved file, which the LOADED broadcast confirms.
        AudioCacheService.registerCacheMap(name, null);
        service = bind();
        service.switchCache(name, false);
        Host.waitFor(() -> !seen("AudioCache.broadcast.LOADED", null).isEmpty(), 10000);

        CacheItem item = service.getItem(key);
        assertEquals("/music/a.mp3", item.localFileName);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.state);
        assertEquals(42, item.progress);
    }

    // The merge rule: the current entry wins, and the file of a replaced downloaded
    // entry is deleted.
    @Test
    public void loaderMergeFoldsAnOldCacheFileIntoTheCurrentMapAndDeletesIt() throws IOException {
        File kept = new File(app.getFilesDir(), "kept.mp3");
        File replaced = new File(app.getFilesDir(), "replaced.mp3");
        // Both files must exist, so the test can see which one gets deleted.
        assertTrue(kept.createNewFile() && replaced.createNewFile());
        // The old map holds an entry only it has, plus a downloaded entry under a key the current
        // map also holds.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("old-only", "/music/old.mp3");
        old.setPath("shared", replaced.getPath());
        old.setDownloaded("shared", true);
        AudioCacheSaver.writeMap(app, "cache_old.dat", old);
        AudioCacheService service = bind();
        // The current map's version of "shared" points at kept, so the merge has to keep this one.
        service.cacheMap.setPath("shared", kept.getPath());
        service.setDownloaded("shared", true);

        // cache_gone.dat is never written, to cover a missing file under merge.
        for (String name : new String[] {"cache_old.dat", "cache_gone.dat"}) {
            Intent intent = new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, name);
            app.startService(intent.putExtra(P + "extra.MERGE_AND_DELETE", true));
        }
        SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // Waits for all three effects: the DELETED broadcast for the replaced file, the old cache
        // file gone, and the notfound flag for the missing file.
        Host.waitFor(() -> !seen("AudioCache.broadcast.DELETED", "shared").isEmpty() &&
                !app.getFileStreamPath("cache_old.dat").exists() && prefs.getBoolean("notfound_cache_gone.dat", false), 10000);

        // Only the file that existed produced a LOADED broadcast.
        assertEquals(1, seen("AudioCache.broadcast.LOADED", null).size());
        assertEquals("/music/old.mp3", service.getPath("old-only"));
        assertEquals(kept.getPath(), service.getPath("shared"));
        assertTrue(kept.exists());
        assertFalse(replaced.exists());
        // After the merge the old file is unregistered and flagged notfound as well, because it
        // was deleted.
        assertNull(AudioCacheService.findCacheMap("cache_old.dat"));
        assertTrue(prefs.getBoolean("notfound_cache_old.dat", false));
        // A missing file under merge sends no ERROR broadcast.
        assertTrue(seen("AudioCache.broadcast.ERROR", null).isEmpty());
    }

    // The download finishes after its cache file stopped being the current one.
    @Test
    public void updaterRecordsADownloadInAnotherCacheFileAndTheServicePassesItOn() throws IOException {
        String song = url("/song.mp3");
        AudioCacheService service = bind();
        service.switchCache("cache_other.dat", false);
        // The test counts broadcasts of test.PLAY sent through this PendingIntent afterwards.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(song, false, true, play));
        // Switching straight after the start moves the current map away before the download can
        // finish.
        service.switchCache("cache_current.dat", false);
        Host.waitFor(() -> !seen("AudioCache.broadcast.DOWNLOADED", song).isEmpty(), 20000);

        String path = seen("AudioCache.broadcast.DOWNLOADED", song).get(0).getStringExtra(P + "extra.TO_PATH");
        // Read straight from the file: the finished download was recorded in the map that was
        // current when it started.
        CacheItem item = AudioCacheLoader.readMap(app, "cache_other.dat").getItem(song);
        assertTrue(item.downloaded);
        assertEquals(path, item.localFileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        // The map that is current now never gets the entry.
        assertFalse(service.hasEntry(song));
        // The play PendingIntent was sent exactly once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
    }

    @Test
    public void boundClientReadsAndSetsEntries() {
        AudioCacheService service = bind();
        assertNotNull(service);
        String key = url("/b.mp3");
        assertFalse(service.hasEntry(key));

        service.setStatus(key, CacheItem.Status.STOPPED);
        service.setDownloaded(key, true);
        service.setProgress(key, 7);
        // Lets any broadcasts the setters queued be delivered before seen is read.
        Host.settle();

        CacheItem item = service.getItem(key);
        assertTrue(service.hasEntry(key));
        // setDownloaded true is enough for isStored here, even though no file was written.
        assertTrue(service.isStored(key));
        assertEquals(CacheItem.Status.STOPPED, item.state);
        assertEquals(7, item.progress);
        // The first STATUS_CHANGE carries the status name in STATUS and the key in FILE.
        Intent change = seen("AudioCache.broadcast.STATUS_CHANGE", null).get(0);
        assertEquals("STOPPED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(key, change.getStringExtra(P + "extra.FILE"));
    }
}
