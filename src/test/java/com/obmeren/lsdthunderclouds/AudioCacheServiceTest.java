package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as the screens drive it: downloads through FileDownloader, cancel, delete,
 * and the cache files (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), all run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name below is P plus a suffix, so these strings must match the names
     * the service builds on the same prefix.
     */
    static final String P = AppHost.P;

    AppHost host;
    AudioCacheService cache;
    LocalServer server;
    /**
     * Every AudioCache broadcast received since setUp, in arrival order; reply() scans from the
     * front, so when two replies share an action and key it returns the earlier one.
     */
    final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.cacheService;
        server = new LocalServer();
        IntentFilter filter = new IntentFilter();
        // Only these seven actions reach replies; a broadcast with any other action is never
        // recorded, so reply() returns null for it.
        for (String a : new String[]{"LOADED", "SAVED", "ERROR", "CANCELLED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent that carries a category matches a filter only if the filter lists that
        // category, so this lets replies sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        endProcess(host);
    }

    /** Destroys the services, so their receivers and worker threads end with the test. */
    static void endProcess(AppHost host) {
        // Every service the host holds is destroyed, not just the cache service, because the
        // screens' tests start audio playback too.
        for (ServiceController<?> controller : host.services.values()) {
            controller.destroy();
        }
    }

    /** Settles the app (main looper, started services) until done holds; FileDownloader works on its own thread. */
    static void await(AppHost host, String what, Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time, not the looper's clock, since the download thread runs
        // in real time; ten seconds in all.
        long deadline = System.currentTimeMillis() + 10000;
        // Settling once before the first check lets a condition that queued main-thread work
        // already satisfies pass without any sleep.
        host.settle();
        while (!done.call()) {
            // The deadline is checked only after a failed condition, so a condition first met just
            // before ten seconds still passes; past it the assertion fails with the description.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // A short real sleep gives the download thread time to move before the next settle
            // delivers its results.
            Thread.sleep(10);
            host.settle();
        }
    }

    void await(String what, Callable<Boolean> done) throws Exception {
        await(host, what, done);
    }

    /** The AudioCache reply with this action about key (FROM_URI, FILE or FILENAME), null if none. */
    Intent reply(String action, String key) {
        for (Intent i : replies) {
            // A reply matches when any of the three extras equals key, so a URI, a file path or a
            // cache file name all find it; key must not be null, as equals is called on it.
            if (i.getAction().equals(P + "AudioCache.broadcast." + action) && (key.equals(i.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(i.getStringExtra(P + "extra.FILE")) || key.equals(i.getStringExtra(P + "extra.FILENAME")))) {
                return i;
            }
        }
        return null;
    }

    /** An audio file on the server; while hold is set, half of it is sent and the rest when hold opens. */
    static class Track implements HttpHandler {
        /**
         * Filled by bytes(size), so a downloaded copy can be compared byte for byte with
         * assertArrayEquals.
         */
        final byte[] body;
        /**
         * Volatile because the test thread sets or clears it while the server's handler thread
         * reads it.
         */
        volatile CountDownLatch hold;

        Track(LocalServer server, String path, int size) {
            body = bytes(size);
            // Registers this handler on the server's HttpServer, so every request for path reaches
            // handle().
            server.server.createContext(path, this);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Read once into a local, so one response uses one latch even if the test clears hold
            // while the response is being sent.
            CountDownLatch latch = hold;
            // For a 3000-byte track with hold set, 1500 bytes go first; with no hold the first
            // write sends all 3000 and the second write sends zero bytes.
            int half = latch == null ? body.length : body.length / 2;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced even when holding, so the client sees an unfinished
            // body rather than an early end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, half);
                // Flushing pushes the first half to the client, so the download can reach
                // DOWNLOADING and show progress while the latch is closed.
                out.flush();
                if (latch != null) {
                    // Waits at most ten seconds; the return value is ignored, so after a timeout
                    // the rest of the body is sent anyway.
                    latch.await(10, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                // handle() may only throw IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
        }
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The cast wraps every 256 values: 0 to 127, then -128 to -1, then 0 again.
            b[i] = (byte) i;
        }
        return b;
    }

    void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's connectivity shadow then reports a disconnected Wi-Fi network as the
        // active one, which the service's network check sees as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    Notification shownNotification() {
        // Looks the notification up by its id; null once the service has removed it.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    File cacheDir() {
        // The folder the tests expect downloaded files in, under the app's files dir.
        return new File(host.app.getFilesDir(), "audio_cache");
    }

    @Test
    public void downloadIntentAndEnqueueDownloadCacheTheFilesUnderOneProgressNotification() throws Exception {
        byte[] body = new Track(server, "/first.mp3", 3000).body;
        // Only the second track holds halfway, so the first can finish while the second still
        // runs; counting release down lets the second end.
        CountDownLatch release = new Track(server, "/second.mp3", 3000).hold = new CountDownLatch(1);
        String first = server.url("/first.mp3");
        String second = server.url("/second.mp3");
        // Request code 7 with flags 0; its broadcast is looked for only after the second download
        // completes.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 7, new Intent("test.AUTOPLAY"), 0);
        // A cache file is selected before any download, so the entries are recorded in
        // audio_cache.dat.
        cache.switchToFile("audio_cache.dat");

        // The first download arrives as a DOWNLOAD start intent and the second through
        // enqueueDownload, and both must share one foreground notification.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", first));
        host.settle();
        // The service is expected to accept the second download and return true.
        assertTrue(cache.enqueueDownload(second, false, true, autoplay));
        ShadowService shadow = shadowOf(cache);
        // The foreground notification titled Downloading is already up once the started intent has
        // been handled.
        assertEquals("Downloading", shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        String secondName = new File(cache.getFilePath(second)).getName();
        // Done when the first file is downloaded and the notification text names the second file,
        // showing progress has moved on to the held download.
        await("first download and progress of the second", () -> cache.isDownloaded(first)
                && secondName.equals(shownNotification().extras.getString(Notification.EXTRA_TEXT)));
        File file = new File(cache.getFilePath(first));
        assertEquals(cacheDir(), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(first).state);
        assertEquals(file.getPath(), reply("DOWNLOADED", first).getStringExtra(P + "extra.TO_PATH"));
        Notification progress = shownNotification();
        // Both tracks are 3000 bytes, so a progress maximum of 3000 shows the bar counts bytes of
        // the current file.
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse("the second download still runs", shadow.isForegroundStopped());
        // The autoplay broadcast must not fire while the second download is still held.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());

        release.countDown();
        await("second download", () -> cache.isDownloaded(second));
        assertNotNull(reply("DOWNLOADED", second));
        // The autoplay pending intent fires only once the download it came with is complete.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadow.isForegroundStopped());
        // With both downloads done the foreground state ends and the progress notification is
        // gone.
        assertNull(shownNotification());
    }

    @Test
    public void alreadyCachedHtmlReplyHttpErrorCancelAndOffline() throws Exception {
        // The page is served as HTML under an .mp3 name, and the missing file answers 404 with an
        // empty body and no content length.
        server.serve("/song.mp3", 200, "audio/mpeg", bytes(100))
                .serve("/page.mp3", "text/html; charset=utf-8", "<html>sign in</html>")
                .serve("/missing.mp3", 404, "text/plain", new byte[0]);
        String song = server.url("/song.mp3");
        String page = server.url("/page.mp3");
        String missing = server.url("/missing.mp3");
        CountDownLatch release = new Track(server, "/slow.mp3", 4000).hold = new CountDownLatch(1);
        String slow = server.url("/slow.mp3");
        cache.switchToFile("audio_cache.dat");
        cache.requestDownload(song);
        // The song is downloaded first, so the next request finds it already cached.
        await("download", () -> cache.isDownloaded(song));

        // A request for a cached URI still returns true but answers ALREADY_IN_CACHE with the
        // existing path instead of downloading.
        assertTrue(cache.requestDownload(song));
        host.settle();
        assertEquals(cache.getFilePath(song), reply("ALREADY_IN_CACHE", song).getStringExtra(P + "extra.TO_PATH"));
        assertTrue("no download left running", shadowOf(cache).isForegroundStopped());

        // Both the HTML reply and the 404 must end in ERROR with a non-empty message, leaving no
        // file at the path the service chose.
        for (String uri : new String[]{page, missing}) {
            cache.requestDownload(uri);
            await("error for " + uri, () -> cache.getCacheItem(uri).state == CacheItem.CacheState.ERROR);
            assertTrue(reply("ERROR", uri).getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }

        cache.requestDownload(slow);
        // DOWNLOADING can be observed only because the track holds halfway through.
        await("download start", () -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        host.settle();
        // The latch opens after the cancel, so the handler can end; the cancelled download must
        // still end as CANCELLED.
        release.countDown();
        await("cancel", () -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(slow));
        // Only the song's file is left: the failed and cancelled downloads leave nothing in the
        // folder.
        assertEquals(1, cacheDir().list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());

        goOffline();
        // Offline, the request is refused with false and no service start is queued.
        assertFalse(cache.requestDownload(server.url("/offline.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentAndDeleteCachedFileRemoveTheFiles() throws Exception {
        server.serve("/a.mp3", 200, "audio/mpeg", bytes(100)).serve("/b.mp3", 200, "audio/mpeg", bytes(100));
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        cache.switchToFile("audio_cache.dat");
        cache.requestDownload(a);
        cache.requestDownload(b);
        await("downloads", () -> cache.isDownloaded(a) && cache.isDownloaded(b));
        File fileA = new File(cache.getFilePath(a));
        File fileB = new File(cache.getFilePath(b));
        // Deleting a local file needs no network.
        goOffline();

        // a is deleted through a DELETE start intent and b through a direct call, both while
        // offline.
        host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", a));
        assertTrue(cache.deleteCachedFile(b));
        // Deletion may finish off the main thread, so the test waits until both DELETED replies
        // are in.
        await("deletions", () -> reply("DELETED", a) != null && reply("DELETED", b) != null);
        assertFalse(fileA.exists() || fileB.exists());
        assertFalse(cache.isDownloaded(a) || cache.isDownloaded(b));
        // The DELETED reply carries the path of the removed file as TO_PATH.
        assertEquals(fileA.getPath(), reply("DELETED", a).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndMerged() throws Exception {
        // These URIs are never fetched; setFinished marks them as downloaded directly.
        String one = "http://127.0.0.1/one.mp3";
        String two = "http://127.0.0.1/two.mp3";
        String early = "http://127.0.0.1/early.mp3";
        // Recorded before any file is selected: the first file takes it over.
        cache.setFinished(early, true);
        // other.dat is the first file selected, so it takes over early as well.
        cache.switchToFile("other.dat");
        cache.setFinished(two, true);
        cache.switchToFile("audio_cache.dat");
        cache.setFinished(one, true);
        // SAVE_CACHE must write every file that holds changes, not only the current one, as the
        // next three assertions read both from disk.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        // readCacheFile reads straight from storage, so these checks see what SAVE_CACHE wrote
        // rather than the in-memory maps.
        assertTrue(AudioCacheLoader.readCacheFile(host.app, "audio_cache.dat").isDownloaded(one));
        assertTrue(AudioCacheLoader.readCacheFile(host.app, "other.dat").isDownloaded(two));
        assertTrue(AudioCacheLoader.readCacheFile(host.app, "other.dat").isDownloaded(early));
        // The SAVED reply is found through its FILENAME extra.
        assertNotNull(reply("SAVED", "audio_cache.dat"));

        // The saved state comes back from the file.
        cache.setFinished(one, false);
        // LOAD_CACHE reads the file back, restoring the finished flag that was just cleared in
        // memory.
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        host.settle();
        assertTrue(cache.isDownloaded(one));

        // other.dat is merged into the current map and deleted.
        File other = host.app.getFileStreamPath("other.dat");
        // Merging reads other.dat into the current map and deletes the file; the test waits for
        // the deletion.
        cache.mergeCache("other.dat");
        await("merged file deleted", () -> !other.exists());
        assertTrue(cache.isDownloaded(two) && cache.isDownloaded(one));
        assertNotNull(reply("LOADED", "other.dat"));
        // other.dat has been merged once, so a second merge must start no service.
        cache.mergeCache("other.dat");
        assertNull("a merged file is not read again", shadowOf(host.app).getNextStartedService());

        // gone.dat does not exist yet; creating it afterwards must not make the second merge read
        // it, because the missing name is remembered.
        cache.mergeCache("gone.dat");
        host.settle();
        host.app.openFileOutput("gone.dat", Context.MODE_PRIVATE).close();
        cache.mergeCache("gone.dat");
        assertNull("a missing file is remembered", shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        server.serve("/song.mp3", 200, "audio/mpeg", bytes(100));
        String song = server.url("/song.mp3");
        // Settling lets the switch to other.dat take effect before the download is requested.
        cache.switchToFile("other.dat");
        host.settle();
        cache.requestDownload(song);
        // The switch back happens while the download runs, yet the result must land in other.dat,
        // the file current at request time.
        cache.switchToFile("audio_cache.dat");
        await("download recorded", () -> reply("DOWNLOADED", song) != null);
        AudioCacheMap saved = AudioCacheLoader.readCacheFile(host.app, "other.dat");
        assertTrue(saved.isDownloaded(song));
        assertTrue(new File(saved.getFilePath(song)).exists());
        // The current map never learns of the song, so an entry is recorded only in the file it
        // was requested for.
        assertFalse(cache.isKnown(song));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
