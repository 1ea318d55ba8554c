/*
 * For each of the four screens, launch builds a new AppHost, destroying the previous host's
 * services, and starts the screen bound to fresh services, and select fires a context item as a
 * long press would. The first test finds or makes a cacheable row, serves it with a Track and
 * walks it through download, delete, a held download that is cancelled, and download-and-play. The
 * second writes two finished entries into the cache map, one whose file exists and one whose file
 * does not, then restarts the screen so its sync on connect runs. Waiting reuses
 * AudioCacheServiceTest.await, and the server acts as a proxy so the screens' shipped addresses
 * are answered locally.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The cache jobs of the four screens: the download / cancel / delete context items (groups 11,
 * 12, 13, 19) reach the bound AudioCacheService, and CacheSyncTask, run when the screen connects
 * to it, marks entries whose file is gone as not finished.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreensTest {
    /**
     * The order in which both tests visit the screens; each visit gets its own host.
     */
    static final Class<?>[] SCREENS = {Audio414464.class, Audio414477.class, Audio414484.class, Audio414496.class};

    AppHost host;
    AudioCacheService cache;
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The shipped example.com / example.org entries reach the local server; 496's feed lists one episode.
        server = new LocalServer().asProxy();
        server.serve("/podcast/feed.xml", "application/rss+xml", "<rss><channel><item><title>Episode</title>"
                + "<enclosure url=\"" + server.url("/Audio414496.mp3") + "\" type=\"audio/mpeg\"/></item></channel></rss>");
        // Every media source reports 60000 ms with no preparation delay, so playing a downloaded
        // file needs no registered source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.close();
        // host stays null if a test fails before its first launch.
        if (host != null) {
            AudioCacheServiceTest.endProcess(host);
        }
    }

    /** Starts screen in a new process, bound to new services, as after a restart of the app. */
    ActivityController<? extends Activity> launch(Class<?> screen) throws Exception {
        if (host != null) {
            AudioCacheServiceTest.endProcess(host);
        }
        host = new AppHost();
        cache = host.cacheService;
        // Launched with no extras, so no track starts playing on its own.
        return host.launch(screen.asSubclass(Activity.class), null);
    }

    void await(String what, Callable<Boolean> done) throws Exception {
        AudioCacheServiceTest.await(host, what, done);
    }

    /** Long-press menu item of the given group on row, built as the screens build theirs. */
    static void select(Activity screen, int group, int row) {
        // The item id is the row index and the group selects the action, which is how the screens
        // read their context items.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void downloadCancelAndDeleteItemsReachTheBoundCacheService() throws Exception {
        for (Class<?> cls : SCREENS) {
            String name = cls.getSimpleName();
            ActivityController<? extends Activity> controller = launch(cls);
            Activity screen = controller.get();
            Playlist playlist = AppHost.playlist(screen);
            int row = 0;
            // Skips rows that cannot be cached, such as bundled assets.
            while (row < playlist.size() && !playlist.getItem(row).isCacheable()) {
                row++;
            }
            if (row == playlist.size()) {
                // 464 and 484 ship no remote file: their first track becomes one.
                row = 0;
                // The row is turned into a URL item pointing at the local server, named after the
                // screen so each screen gets its own path.
                playlist.getItem(row).type = AudioItem.Type.URL;
                playlist.getItem(row).uri = server.url("/" + name + ".mp3");
            }
            String uri = playlist.getItem(row).uri;
            // The Track is registered on the URL's path, which the proxy setting routes to the
            // local server whatever host the URL names.
            AudioCacheServiceTest.Track track = new AudioCacheServiceTest.Track(server, new URL(uri).getPath(), 4000);

            // Group 12 starts a plain download of the row.
            select(screen, 12, row);
            await(name + " download", () -> cache.isDownloaded(uri));
            File file = new File(cache.getFilePath(uri));
            assertEquals(name, new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
            assertTrue(name, file.exists());

            // Group 19 deletes the cached file, which must then be gone from disk.
            select(screen, 19, row);
            await(name + " delete", () -> !cache.isDownloaded(uri));
            assertFalse(name, file.exists());

            // Setting hold makes the next download stop halfway, so the cancel below arrives while
            // it is DOWNLOADING.
            CountDownLatch release = track.hold = new CountDownLatch(1);
            select(screen, 12, row);
            await(name + " download start", () -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            String partial = cache.getFilePath(uri);
            // Group 13 cancels; the latch opens only after the cancel has been handled.
            select(screen, 13, row);
            host.settle();
            release.countDown();
            await(name + " cancel", () -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
            // Neither the file nor a .part file next to it may remain after the cancel.
            assertFalse(name, new File(partial).exists() || new File(partial + ".part").exists());
            // Clearing hold lets the next download complete in one go.
            track.hold = null;

            // Group 11 downloads and then plays; playback must start from the cached file rather
            // than stream.
            select(screen, 11, row);
            await(name + " download and play", () -> cache.isDownloaded(uri) && host.audioService.isPlaying());
            assertEquals(name, uri, host.audioService.getCurrentItem().uri);
            assertFalse(name + " plays the cached file", host.audioService.isStreaming());
            // The screen is torn down before the next launch builds a new host.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cacheSyncOnConnectMarksEntriesWhoseFileIsGone() throws Exception {
        // Created before any launch, so the kept file already exists when the first sync runs.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache");
        dir.mkdirs();
        File kept = new File(dir, "kept.mp3");
        new FileOutputStream(kept).close();
        for (Class<?> cls : SCREENS) {
            String name = cls.getSimpleName();
            ActivityController<? extends Activity> controller = launch(cls);
            Playlist playlist = AppHost.playlist(controller.get());
            String present = playlist.getItem(0).uri;
            String gone = playlist.getItem(1).uri;
            // The map for audio_cache.dat is taken by name; both entries are marked finished, but
            // only present points at a file that exists.
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            map.setPath(present, kept.getPath());
            map.setFinished(present, true);
            map.setPath(gone, new File(dir, name + ".mp3").getPath());
            map.setFinished(gone, true);

            // Restarting the screen reconnects it to the service, which runs the cache sync.
            controller.pause().stop().restart().resume();
            // The sync must clear only the entry whose file is missing and keep the other as
            // downloaded.
            await(name + " sync", () -> !cache.isDownloaded(gone));
            assertTrue(name, cache.isDownloaded(present));
            controller.pause().stop().destroy();
        }
    }
}
