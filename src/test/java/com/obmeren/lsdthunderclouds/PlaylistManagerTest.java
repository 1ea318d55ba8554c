/*
 * Runs four playlist-manager IntentServices through the same scenarios: loading by age, expanding
 * feeds and saving, a failing save, and cancelling. Each manager is described by an M record of
 * its class and static accessors, so every test loops over MANAGERS and sends intents built by
 * intent(). A receiver registered before each test appends each broadcast's last name segment and
 * STATUS extra to received. handle() starts an intent; finish() idles the worker and main loopers,
 * then returns and clears that list, so each assertion sees only the broadcasts one intent
 * produced.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four playlist managers, each driven through its own intents as Android runs an
 * IntentService: onStartCommand on this thread, the work on the service's worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix across all managers, while action and broadcast names carry each
     * manager's own name through M.prefix().
     */
    static final String P = AppHost.P, X = P + "PlaylistManager.extra.";
    /**
     * Only these broadcast suffixes are registered in listen(), so any other broadcast never
     * reaches received.
     */
    static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    /**
     * Of the three items, the middle one has no enclosure. The expand test expects only the two
     * with enclosures, titled from title rather than itunes:title.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Storm</title>"
            + "<item><title>Episode 1</title><itunes:title>skipped</itunes:title><description>First</description>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://example.com/ep2.mp3\"/></item>"
            + "</channel></rss>";

    /** One manager and the statics its screen reads (each file names them its own way). */
    static final class M {
        final Class<? extends IntentService> cls;
        /**
         * The status function and the three predicates are given the context; setCurrent and
         * current write and read the manager's current playlist.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For Audio414464 these are filled with isLoadingOrExpanding and isSavingOrExpanding, so
         * the cancel test's checks mean something slightly different for that manager.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        M(Class<? extends IntentService> cls, Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
          Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.cls = cls;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
            this.setCurrent = setCurrent;
            this.current = current;
        }

        /**
         * For Audio414477_PlaylistManager this gives P + "Audio414477.PlaylistManager.", to which
         * intent() appends "action.LOAD" and listen() appends "broadcast.PLAYLIST_LOADED".
         */
        String prefix() {
            return P + cls.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
        }
    }

    static final M[] MANAGERS = {
            new M(Audio414464_PlaylistManager.class, Audio414464_PlaylistManager::getStatus, Audio414464_PlaylistManager::isLoadingOrExpanding,
                    Audio414464_PlaylistManager::isSavingOrExpanding, Audio414464_PlaylistManager::isExpanding,
                    Audio414464_PlaylistManager::setCurrentPlaylist, Audio414464_PlaylistManager::getCurrentPlaylist),
            new M(Audio414477_PlaylistManager.class, Audio414477_PlaylistManager::readStatus, Audio414477_PlaylistManager::isLoading,
                    Audio414477_PlaylistManager::isSaving, Audio414477_PlaylistManager::isExpanding,
                    Audio414477_PlaylistManager::setCurrentPlaylist, Audio414477_PlaylistManager::getCurrentPlaylist),
            new M(Audio414484_PlaylistManager.class, Audio414484_PlaylistManager::getStatus, Audio414484_PlaylistManager::isLoading,
                    Audio414484_PlaylistManager::isSaving, Audio414484_PlaylistManager::isExpanding,
                    Audio414484_PlaylistManager::setCurrentPlaylist, Audio414484_PlaylistManager::getCurrentPlaylist),
            new M(Audio414496_PlaylistManager.class, Audio414496_PlaylistManager::readStatus, Audio414496_PlaylistManager::isLoading,
                    Audio414496_PlaylistManager::isSaving, Audio414496_PlaylistManager::isExpanding,
                    Audio414496_PlaylistManager::setCurrentPlaylist, Audio414496_PlaylistManager::getCurrentPlaylist),
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver when the main looper is idled, and read and cleared by finish().
     */
    final List<String> received = new ArrayList<>();
    /**
     * Incremented for every startCommand, so each start in a test gets a new id.
     */
    private int startId;

    @Test
    public void loadGivesFreshPlaylistAndReportsStaleMissingCorruptAndUnnamedFiles() throws Exception {
        for (M m : MANAGERS) {
            ServiceController<? extends IntentService> service = create(m);
            m.setCurrent.accept(resourcePlaylist());
            // The save creates list.json, which the loads below read and restamp.
            assertEquals(m.cls + " save", "[PLAYLIST_SAVED]", handle(service, intent(m, "SAVE", "FILENAME", "list.json")));
            // Clearing the current playlist means the one checked after LOAD can only have come
            // from the file.
            m.setCurrent.accept(null);
            // A file saved just now is younger than the default 24 hours.
            assertEquals(m.cls + " fresh", "[PLAYLIST_LOADED]", handle(service, intent(m, "LOAD", "FILENAME", "list.json")));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            assertFalse(m.loading.test(app));
            assertEquals("[thunder_1.wav ASSET Distant Thunder, thunder_2.wav ASSET Rolling Thunder]", items(m.current.get()));

            // 25 hours is past the 24-hour default, so the same file is now refused as STALE.
            restamp("list.json", System.currentTimeMillis() - 25 * 3600 * 1000L);
            assertEquals(m.cls + " stale", "[PLAYLIST_NOT_LOADED STALE]", handle(service, intent(m, "LOAD", "FILENAME", "list.json")));
            assertEquals(PlaylistStatus.STALE, m.status.apply(app));
            // A max age of 0 (the managers' createLoadIntent) takes a file of any age.
            assertEquals(m.cls + " no max age", "[PLAYLIST_LOADED]",
                    handle(service, intent(m, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L)));
            // A timestamp one hour ahead is refused even with a 24-hour limit, so a negative age
            // does not count as fresh.
            restamp("list.json", System.currentTimeMillis() + 3600 * 1000L);
            assertEquals(m.cls + " future", "[PLAYLIST_NOT_LOADED STALE]",
                    handle(service, intent(m, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 86400000L)));

            assertEquals(m.cls + " missing", "[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(service, intent(m, "LOAD", "FILENAME", "none.json")));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
            // A file that is not a playlist: the loader fails without throwing.
            write("list.json", "{\"not\": \"a playlist\"");
            // The JSON is unterminated, and the loading flag must still be cleared afterwards.
            assertEquals(m.cls + " corrupt", "[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(service, intent(m, "LOAD", "FILENAME", "list.json")));
            assertFalse(m.loading.test(app));
            // An empty filename is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
            assertEquals(m.cls + " unnamed", "[ERROR ERROR_LOADING]", handle(service, intent(m, "LOAD", "FILENAME", "")));
        }
    }

    @Test
    public void expandTurnsFeedsIntoEpisodesCopiesOtherEntriesAndSaves() throws Exception {
        // A one-element array lets the handler lambda serve whichever body the loop last stored.
        final String[] feed = {FEED};
        try (LocalServer server = new LocalServer().asProxy()) {
            server.server.createContext("/podcast/feed.xml", exchange -> reply(exchange, feed[0]));
            for (M m : MANAGERS) {
                ServiceController<? extends IntentService> service = create(m);
                // Reset on each pass, because the previous manager's pass left the broken feed in
                // place.
                feed[0] = FEED;
                m.setCurrent.accept(skeleton());
                // EXPANDED is broadcast before SAVED when SAVE_AFTER_EXPANDING is true.
                assertEquals(m.cls + " expand+save", "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                        handle(service, expand(m, "list.json", true)));
                assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
                assertFalse(m.saving.test(app));
                String expanded = "[http://example.com/ep1.mp3 URL Episode 1, http://example.com/ep2.mp3 URL Episode 2,"
                        + " storm_1.wav ASSET Night Storm]";
                // The feed episodes come before the entries from the resource arrays.
                assertEquals(expanded, items(m.current.get()));
                // The id is the path set in skeleton(), so expanding keeps it.
                assertEquals("Audio414496/playlist_test", m.current.get().id);
                // A fresh loader reads the saved file back, so this checks what was written and
                // not the in-memory playlist.
                Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
                saved.load(app, "list.json");
                assertEquals(expanded, items(saved.createPlaylist(app)));

                // Without SAVE_AFTER_EXPANDING nothing is saved; a feed that fails adds nothing.
                feed[0] = "<rss><channel><item><title>cut off";
                m.setCurrent.accept(skeleton());
                assertEquals(m.cls + " bad feed", "[PLAYLIST_EXPANDED]", handle(service, expand(m, "list.json", false)));
                assertEquals(PlaylistStatus.EXPANDED, m.status.apply(app));
                assertEquals("[storm_1.wav ASSET Night Storm]", items(m.current.get()));

                // With no current playlist there is nothing to expand, which is reported as
                // ERROR_EXPANDING.
                m.setCurrent.accept(null);
                assertEquals(m.cls + " nothing to expand", "[ERROR ERROR_EXPANDING]", handle(service, expand(m, "list.json", true)));
            }
        }
    }

    @Test
    public void saveFailureIsReportedAsErrorSaving() throws Exception {
        // A directory with the target name makes writing the file fail. It is created once and
        // shared by every manager in the loop.
        new File(app.getFilesDir(), "taken.json").mkdirs();
        for (M m : MANAGERS) {
            m.setCurrent.accept(resourcePlaylist());
            assertEquals(m.cls + "", "[ERROR ERROR_SAVING]", handle(create(m), intent(m, "SAVE", "FILENAME", "taken.json")));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
        }
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        File fifo = new File(app.getFilesDir(), "slow.json");
        // Index 0 signals that the feed request has arrived and index 1 releases the reply. The
        // array lets the test replace both for each manager while the handler reads the current
        // ones.
        final CountDownLatch[] latches = new CountDownLatch[2];
        try (LocalServer server = new LocalServer().asProxy()) {
            server.server.createContext("/podcast/feed.xml", exchange -> {
                latches[0].countDown();
                try {
                    latches[1].await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                reply(exchange, FEED);
            });
            for (M m : MANAGERS) {
                // LOAD: the worker is held reading a named pipe until the test writes to it.
                assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
                ServiceController<? extends IntentService> service = create(m);
                m.setCurrent.accept(null);
                // Started without finish(), so the worker keeps running while the test goes on.
                service.withIntent(intent(m, "LOAD", "FILENAME", "slow.json")).startCommand(0, ++startId);
                // Once this returns, the worker has opened the pipe and is blocked in the load, so
                // the checks below see the manager mid-load.
                try (OutputStream pipe = openWhenRead(fifo)) {
                    assertEquals(PlaylistStatus.LOADING, m.status.apply(app));
                    assertTrue(m.loading.test(app));
                    assertFalse(m.saving.test(app));
                    // The cancel arrives while the worker is blocked. The data is then written,
                    // and closing the pipe at the end of the try ends the worker's read.
                    service.withIntent(intent(m, "CANCEL")).startCommand(0, ++startId);
                    pipe.write(playlistJson().getBytes(StandardCharsets.UTF_8));
                }
                assertEquals(m.cls + " load", "[ERROR CANCELLED_LOADING]", finish(service));
                assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
                // Although complete playlist data was delivered, the cancelled load installs
                // nothing.
                assertEquals(null, m.current.get());
                assertTrue(fifo.delete());

                // EXPAND: the feed answers only after the cancel.
                latches[0] = new CountDownLatch(1);
                latches[1] = new CountDownLatch(1);
                service = create(m);
                m.setCurrent.accept(skeleton());
                service.withIntent(expand(m, "list.json", true)).startCommand(0, ++startId);
                // Waits up to 10 seconds for the worker's feed request, so the expand is known to
                // be in progress.
                assertTrue(latches[0].await(10, TimeUnit.SECONDS));
                assertEquals(PlaylistStatus.EXPANDING, m.status.apply(app));
                // During an expand, the loading, saving and expanding checks all report true at
                // once.
                assertTrue(m.loading.test(app) && m.saving.test(app) && m.expanding.test(app));
                service.withIntent(intent(m, "CANCEL")).startCommand(0, ++startId);
                // The feed is answered only after the cancel, so the worker finishes its read
                // already cancelled.
                latches[1].countDown();
                assertEquals(m.cls + " expand", "[ERROR CANCELLED_EXPANDING]", finish(service));
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
                assertFalse(m.loading.test(app));
                // Although SAVE_AFTER_EXPANDING was true, the cancelled expand leaves no saved
                // file.
                assertFalse(new File(app.getFilesDir(), "list.json").exists());
            }
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (M m : MANAGERS) {
            for (String b : BROADCASTS) {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        // The default category is added to the filter alongside every manager's broadcast actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, an action ending in "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "STALE" is recorded as "PLAYLIST_NOT_LOADED STALE".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private ServiceController<? extends IntentService> create(M m) {
        // Each call builds and creates a new service instance; intents reach it only through
        // startCommand.
        return Robolectric.buildService(m.cls).create();
    }

    /** Starts the intent and waits until the worker has handled it; returns the broadcasts. */
    private String handle(ServiceController<? extends IntentService> service, Intent intent) throws Exception {
        service.withIntent(intent).startCommand(0, ++startId);
        return finish(service);
    }

    private String finish(ServiceController<? extends IntentService> service) throws Exception {
        // Without idling first, the worker's broadcasts would not yet be in received.
        idle(service);
        String result = received.toString();
        received.clear();
        return result;
    }

    /** Waits until the service's worker has handled what it was given, then runs the main looper. */
    static void idle(ServiceController<? extends android.app.Service> service) throws Exception {
        // Reads IntentService's private field that holds the looper its worker runs on.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // Idling the worker looper runs the queued intents before this returns.
        shadowOf((Looper) looper.get(service.get())).idle();
        // LocalBroadcastManager delivers on the main looper, so the receiver only records the
        // broadcasts once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent intent(M m, String action, Object... extras) {
        Intent intent = new Intent(m.prefix() + "action." + action, null, RuntimeEnvironment.getApplication(), m.cls);
        // Extras come as alternating name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String) {
                intent.putExtra(X + extras[i], (String) value);
            } else if (value instanceof Long) {
                intent.putExtra(X + extras[i], (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(X + extras[i], (Integer) value);
            } else {
                // Any value that is not a String, Long or Integer is cast to Boolean, so other
                // types throw ClassCastException.
                intent.putExtra(X + extras[i], (Boolean) value);
            }
        }
        return intent;
    }

    static Intent expand(M m, String filename, boolean save) {
        // Every manager expands from the Audio414496 arrays, which is why the expected entries and
        // id are the same for all four.
        return intent(m, "EXPAND", "FILES_RES_ID", R.array.Audio414496_track_files, "TITLES_RES_ID", R.array.Audio414496_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio414496_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio414496_track_types,
                "FILENAME", filename, "SAVE_AFTER_EXPANDING", save);
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    static Playlist skeleton() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // This path becomes the playlist id checked after expanding.
        builder.path = "Audio414496/playlist_test";
        return builder.build();
    }

    private Playlist resourcePlaylist() {
        // Built from the Audio414464 arrays; these are the two thunder entries the load test
        // expects.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio414464_track_files,
                R.array.Audio414464_track_titles, R.array.Audio414464_track_descriptions, R.array.Audio414464_track_types);
        builder.path = "Audio414464/playlist_test";
        return builder.build();
    }

    private String playlistJson() throws Exception {
        File file = new File(app.getFilesDir(), "source.json");
        // Saving through the loader yields a file in the same format the managers read, which the
        // cancel test then pushes down the pipe.
        new Playlist.PlaylistLoader(resourcePlaylist()).save(app, file.getName());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String items(Playlist p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            // Each entry is formatted as "uri type title", such as "thunder_1.wav ASSET Distant
            // Thunder".
            out.add(p.getItem(i).uri + " " + p.getItem(i).type + " " + p.getItem(i).title);
        }
        return out.toString();
    }

    static void restamp(String name, long timestamp) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The age check reads this stored timestamp field, so rewriting it makes a file stale or
        // from the future without touching the file's date.
        write(name, json.put("timestamp", timestamp).toString());
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opening a pipe for writing returns once the reader (the worker) has opened it. */
    private static OutputStream openWhenRead(File fifo) throws Exception {
        // Opening a pipe for writing blocks until a reader opens it. Doing it on a daemon thread
        // lets the test give up after 10 seconds without a stuck thread keeping the JVM alive.
        FutureTask<OutputStream> open = new FutureTask<>(() -> new FileOutputStream(fifo));
        Thread thread = new Thread(open);
        thread.setDaemon(true);
        thread.start();
        return open.get(10, TimeUnit.SECONDS);
    }

    static void reply(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
        // The exact length is sent up front, so the body must be written in full.
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
