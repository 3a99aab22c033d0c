/*
 * Drives AudioCacheService against a local HTTP server, with Robolectric standing in for Android's
 * service and broadcast plumbing. setUp points java.io.tmpdir at the app's cache directory, starts
 * the server, registers a receiver that turns each AudioCache broadcast into an "ACTION name"
 * string in got, and creates the service under test. Tests start downloads or send intents and
 * then call await, which keeps starting any services that were launched, idling the main looper
 * and polling a condition. tearDown undoes setUp, and it must restore tmpdir because that system
 * property is shared by the whole process.
 */
package com.valdedex.lagureligiislamioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix from which every action and extra name below is built.
     */
    private static final String X = "com.valdedex.lagureligiislamioffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A cached pool serves each request on its own thread, so a slow response does not hold up the
     * others; tearDown shuts it down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Controllers of services started through intents, keyed by class name, so a later intent for
     * the same class reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The AudioCache broadcasts, as "ACTION uri-or-file-name". */
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download broadcasts carry the source URI and save or load broadcasts a file name;
            // the URI wins when present. For example SAVED with FILENAME "save.cache" and no URI
            // becomes "SAVED save.cache".
            String what = intent.getStringExtra(X + "extra.FROM_URI");
            got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + (what != null ? what : intent.getStringExtra(X + "extra.FILENAME")));
        }
    };
    private HttpServer server;
    private String base;
    private String tmpdir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // As on Android, java.io.tmpdir is the app's cache directory, where the map puts its files.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value, kept in tmpdir, is put back in tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // /slow… sends 1 KiB every 20 ms, *.html is a web page, anything else is audio of its path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 makes the server send /slow in chunks of unknown total length; other paths
            // send exactly their path as the body, so the length equals path.length() for the
            // ASCII paths used here.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : path.length());
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow this writes up to 1000 one-KiB blocks 20 ms apart, about twenty
                // seconds in all, long enough for a test to cancel midway; other paths skip the
                // loop.
                for (int i = 0; path.startsWith("/slow") && i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(path.getBytes());
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"})
            filter.addAction(X + "AudioCache.broadcast." + action);
        // A broadcast that carries the default category matches the filter only if the filter
        // lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created, not started, so tests call its methods directly and send
        // commands through controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Services started through intents are destroyed before the service under test.
        for (ServiceController<? extends Service> started : services.values())
            started.destroy();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Hands each started intent to its service, one instance a class, as Android would. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains every intent the app has started since the last call, including ones started by
        // services run in this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> started = services.get(name);
            if (started == null) {
                // The first intent for a class creates its service; later ones reuse it, so
                // per-instance state carries over between commands.
                started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, started);
            }
            started.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Runs started services and the main looper until done holds, for at most ten seconds. */
    private void await(BooleanSupplier done) throws Exception {
        // Deadline ten seconds from now; done is checked after each round of services and looper
        // work.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Fails the test once the deadline passes without done holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String download(String path) throws Exception {
        String uri = base + path;
        assertTrue(service.enqueueDownload(uri));
        // Returns only after the DOWNLOADED broadcast for this URI has arrived, so the file is in
        // place for the caller.
        await(() -> got.contains("DOWNLOADED " + uri));
        return uri;
    }

    /** The map in the private file name, or null while it cannot be read. */
    private AudioCacheMap readFile(String name) {
        // A fresh map of size 10 with no deletion callback receives what the file holds.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try {
            // Any IOException, as while the file does not exist yet, yields null so an await
            // condition can keep polling.
            AudioCacheLoader.read(app, name, map);
            return map;
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void downloadsTwoUrlsIntoTheCacheAndThenFindsThemThere() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        assertTrue(service.enqueueDownload(a));
        // b goes through download rather than enqueueDownload, and both are expected to end with a
        // DOWNLOADED broadcast.
        assertTrue(service.download(b, false, false, null));
        await(() -> got.contains("DOWNLOADED " + a) && got.contains("DOWNLOADED " + b));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(a).state);
        assertTrue(service.isInCache(a) && service.isInCache(b));
        // The server sends the request path as the body, so "/b.mp3" in the file shows its bytes
        // came from b's request.
        assertEquals("/b.mp3", new String(Files.readAllBytes(new File(service.getFilePath(b)).toPath())));

        // Asking again for a URI already in the cache is expected to broadcast ALREADY_IN_CACHE
        // and start no service.
        assertTrue(service.enqueueDownload(a));
        await(() -> got.contains("ALREADY_IN_CACHE " + a));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is downloading, so no download notification is left standing.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        String slow = base + "/slow.mp3";
        service.enqueueDownload(slow);
        // Waits until the temporary file has bytes, so the cancel meets a download in progress
        // rather than a queued one.
        await(() -> new File(service.getTempPath(slow)).length() > 0);
        service.cancelDownload(slow);
        await(() -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download is expected to leave neither its temporary file nor a cache entry.
        assertFalse(new File(service.getTempPath(slow)).exists());
        assertFalse(service.isInCache(slow));
    }

    @Test
    public void aWebPageIsAnError() throws Exception {
        String page = base + "/page.html";
        service.enqueueDownload(page);
        // The server labels .html as text/html, so the download is expected to end in ERROR with
        // no file at its path.
        await(() -> service.getCacheItem(page).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = download("/delete.mp3");
        String path = service.getFilePath(uri);
        // DELETE arrives as a start command on the service under test, as another component would
        // send it.
        controller.withIntent(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", uri)).startCommand(0, 2);
        await(() -> got.contains("DELETED " + uri));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void saveCacheWritesTheMapToItsFile() throws Exception {
        service.setCompleted("saved", true);
        // SAVE_CACHE names the file; readFile then reads it back through AudioCacheLoader to check
        // the saved entry.
        controller.withIntent(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "save.cache")).startCommand(0, 2);
        await(() -> got.contains("SAVED save.cache"));
        assertTrue(readFile("save.cache").getItem("saved").completed);
    }

    @Test
    public void switchToLoadsASavedFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCompleted("loaded", true);
        assertTrue(AudioCacheSaver.write(app, "switch.cache", map));
        // What the unnamed cache holds before the first switch is merged into the loaded map.
        service.setCompleted("earlier", true);
        // switchTo runs asynchronously; the LOADED broadcast marks when the loaded map and the
        // earlier entries have been merged.
        service.switchTo("switch.cache");
        await(() -> got.contains("LOADED switch.cache"));
        assertTrue(service.getCacheItem("loaded").completed && service.getCacheItem("earlier").completed);
    }

    @Test
    public void loadIfNotMissingMergesTheOldFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCompleted("old", true);
        assertTrue(AudioCacheSaver.write(app, "old.cache", old));
        service.setCompleted("new", true);
        // The await below needs both the LOADED broadcast and the file gone, since the merge and
        // the deletion need not finish together.
        service.loadIfNotMissing("old.cache");
        await(() -> got.contains("LOADED old.cache") && !app.getFileStreamPath("old.cache").exists());
        assertTrue(service.getCacheItem("old").completed && service.getCacheItem("new").completed);

        // With old.cache already deleted, a second call is expected to start no service at all.
        service.loadIfNotMissing("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bindHandsOutTheService() {
        // The binder handed out by onBind is expected to return this very service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/other.mp3";
        service.switchTo("first.cache");
        service.enqueueDownload(uri);
        // The download ends after the switch, so the updater records it in first.cache.
        service.switchTo("second.cache");
        await(() -> got.contains("DOWNLOADED " + uri) && readFile("first.cache") != null && readFile("first.cache").isInCache(uri));
        // After the second switch the current map is the one for second.cache, which does not
        // track the URI.
        assertFalse(service.isTracked(uri));
    }
}
