/*
 * Robolectric tests of when the Audio414496 screen loads its saved playlist file and when it
 * expands the podcast feed again: on opening, on refresh, and across stop and restart. Each test
 * runs inside a LocalServer from feedServer, whose feed handler counts requests in hits and
 * answers with whatever feed[0] holds at that moment. Tests switch feed[0] from FEED to FEED2
 * between steps, so the rows the screen then shows tell which source it used: ROWS2 has a leading
 * "Episode 3" row that only FEED2 carries. Once the last test fills gate, the handler also holds
 * its reply until the test lets it go.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The expandable screen Audio414496: its podcast entry (http://example.com/podcast/feed.xml) is
 * answered by a LocalServer standing in as proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    static final String FILE = "Audio414496_playlist.json";
    /**
     * Inserts an item with a title and an enclosure but no description ahead of Episode 1, which
     * is why its row in ROWS2 reads "Episode 3 | " with nothing after the bar.
     */
    static final String FEED2 = PlaylistManagerTest.FEED.replace("<item><title>Episode 1",
            "<item><title>Episode 3</title><enclosure url=\"http://example.com/ep3.mp3\"/></item><item><title>Episode 1");
    /**
     * Rows in the form both rows() helpers produce: "title | description", joined by
     * List.toString.
     */
    static final String ROWS = "[Episode 1 | First, Episode 2 | Second, Night Storm | Thunder in the night]";
    static final String ROWS2 = "[Episode 3 | , Episode 1 | First, Episode 2 | Second, Night Storm | Thunder in the night]";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler reads feed[0] on every request, so assigning it changes what the next expansion
     * receives without restarting the server.
     */
    final String[] feed = {PlaylistManagerTest.FEED};
    /**
     * Counts feed requests; an unchanged count after an open shows that the saved file was loaded
     * and the feed was not read.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * gate[0] tells the test that a feed request has arrived, and gate[1] holds that reply until
     * the test counts it down. Both stay null until the last test sets them, so earlier requests
     * are answered at once.
     */
    final CountDownLatch[] gate = new CountDownLatch[2];
    final AppHost host = new AppHost();

    @Test
    public void openingExpandsOrLoadsTheSavedList() throws Exception {
        // The server is closed when the block ends, even if an assertion fails.
        try (LocalServer server = feedServer()) {
            // No saved list: NOT_FOUND, so the screen expands the feed and saves the result.
            ActivityController<Audio414496> screen = host.launch(Audio414496.class, null);
            assertEquals(ROWS, rows(screen));
            assertEquals(1, hits.get());
            assertEquals(PlaylistStatus.SAVED, Audio414496_PlaylistManager.readStatus(app));
            close(screen);

            // A list saved within 24 hours is loaded; the feed is not read.
            feed[0] = FEED2;
            screen = host.launch(Audio414496.class, null);
            assertEquals(ROWS, rows(screen));
            assertEquals(1, hits.get());
            close(screen);

            // An older one is STALE: the screen expands again.
            PlaylistManagerTest.restamp(FILE, System.currentTimeMillis() - 25 * 3600 * 1000L);
            screen = host.launch(Audio414496.class, null);
            assertEquals(ROWS2, rows(screen));
            assertEquals(2, hits.get());
        }
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsAgain() throws Exception {
        try (LocalServer server = feedServer()) {
            ActivityController<Audio414496> screen = host.launch(Audio414496.class, null);
            feed[0] = FEED2;
            MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // Before the refresh there is no action view, which means no spinner is showing.
            assertNull(MenuItemCompat.getActionView(refresh));
            assertTrue(screen.get().onOptionsItemSelected(refresh));
            assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            // Runs the queued expansion; once it finishes, the spinner is removed again.
            host.settle();
            assertEquals(ROWS2, rows(screen));
            assertNull(MenuItemCompat.getActionView(refresh));
        }
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpands() throws Exception {
        try (LocalServer server = feedServer()) {
            ActivityController<Audio414496> screen = host.launch(Audio414496.class, null);
            File saved = new File(app.getFilesDir(), FILE);
            // Deleting the file first means that a file present after the stop can only have been
            // written by onStop.
            assertTrue(saved.delete());
            screen.pause().stop();
            host.settle();
            assertEquals(ROWS, rows(load()));

            // SAVED: onRestart loads the file (here replaced while the screen was away).
            Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio414464_track_files,
                    R.array.Audio414464_track_titles, R.array.Audio414464_track_descriptions, R.array.Audio414464_track_types);
            other.path = "Audio414496/playlist_849961_686881_414496";
            new Playlist.PlaylistLoader(other.build()).save(app, FILE);
            screen.restart().resume();
            host.settle();
            assertEquals("[Distant Thunder | A low rumble far away, Rolling Thunder | A storm passing overhead]", rows(screen));

            // EXPANDED (an expand that was not saved): onRestart expands again.
            screen.pause().stop();
            host.settle();
            // The manager gets a skeleton playlist and an expand that does not save, leaving the
            // status EXPANDED instead of SAVED.
            PlaylistManagerTest.M manager = PlaylistManagerTest.MANAGERS[3];
            manager.setCurrent.accept(PlaylistManagerTest.skeleton());
            app.startService(PlaylistManagerTest.expand(manager, "", false));
            host.settle();
            assertEquals(PlaylistStatus.EXPANDED, Audio414496_PlaylistManager.readStatus(app));
            feed[0] = FEED2;
            screen.restart().resume();
            host.settle();
            assertEquals(ROWS2, rows(screen));

            // While the manager expands (the feed answers late), onStop leaves the saving to it.
            MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            screen.get().onOptionsItemSelected(refresh);
            // The gates are created after the refresh is selected but before the service runs the
            // queued command, so only the manager's request blocks.
            gate[0] = new CountDownLatch(1);
            gate[1] = new CountDownLatch(1);
            ServiceController<? extends Service> managerService = host.services.get(Audio414496_PlaylistManager.class);
            // Hands the queued start intent to the manager service and runs its start command with
            // flags 0 and start id 100.
            managerService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 100);
            // Returns once the manager's request has reached the server and is waiting on gate[1].
            assertTrue(gate[0].await(10, TimeUnit.SECONDS));
            saved.delete();
            screen.pause().stop();
            // Drains the queue of started services; none of them may carry a PlaylistManager
            // action, so onStop has started no save of its own.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                assertTrue(i.toString(), i.getAction() == null || !i.getAction().contains("PlaylistManager"));
            }
            // Lets the held reply go; the manager then finishes its expand and saves, giving the
            // SAVED status and ROWS2 in the file.
            gate[1].countDown();
            PlaylistManagerTest.idle(managerService);
            assertEquals(PlaylistStatus.SAVED, Audio414496_PlaylistManager.readStatus(app));
            assertEquals(ROWS2, rows(load()));
        }
    }

    private LocalServer feedServer() throws Exception {
        LocalServer server = new LocalServer().asProxy();
        server.server.createContext("/podcast/feed.xml", exchange -> {
            hits.incrementAndGet();
            // Only the request made while the gates are set blocks; every other request is
            // answered straight away.
            if (gate[0] != null) {
                gate[0].countDown();
                try {
                    // The 10-second limit ends the wait even if the test never counts gate[1]
                    // down.
                    gate[1].await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared, then still
                    // sends the reply.
                    Thread.currentThread().interrupt();
                }
            }
            PlaylistManagerTest.reply(exchange, feed[0]);
        });
        return server;
    }

    /**
     * Runs the full lifecycle to destroy and settles the queued work, so the next launch starts
     * with nothing still pending.
     */
    private void close(ActivityController<Audio414496> screen) {
        screen.pause().stop().destroy();
        host.settle();
    }

    /**
     * Reads FILE straight from storage, independent of any screen, to show what was actually
     * saved.
     */
    private Playlist load() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return loader.createPlaylist(app);
    }

    private static String rows(ActivityController<Audio414496> screen) {
        List<String> rows = new ArrayList<>();
        for (String line : AppHost.describe(screen.get()).split("\n")) {
            // In the describe output, list rows are indented by two spaces or marked with "> " for
            // the current row; the title and player lines match neither prefix and are skipped.
            if (line.startsWith("  ") || line.startsWith("> ")) {
                rows.add(line.substring(2));
            }
        }
        return rows.toString();
    }

    private static String rows(Playlist p) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            rows.add(p.getItem(i).title + " | " + p.getItem(i).description);
        }
        return rows.toString();
    }
}
