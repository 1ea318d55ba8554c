/*
 * Robolectric checks of behaviour the four screens in SCREENS share when they start. Each test
 * passes a Check to forEachScreen, which launches every screen in turn with its modes cleared and
 * the feed FEED served, and prefixes any assertion failure with the screen's class name. Helpers
 * act as a user would: click a view or pick a toolbar menu item, then idle the main looper so that
 * posted work runs. The checks then read back the stored modes from the MODES preferences, the
 * latest toast, the share Intent that was started, or the text from AppHost.describe.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs the four screens share at start: track list, modes, share, go-to and prev/next. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The order counts: the expected arrays are indexed in this order, and afterOther launches the
     * next screen in this list, wrapping round at the end.
     */
    static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
            Audio414464.class, Audio414477.class, Audio414484.class, Audio414496.class);
    /**
     * Name of the SharedPreferences file that holds the PLAYLIST_MODE and REPEAT_MODE values read
     * by stored().
     */
    static final String MODES = "com.obmeren.lsdthunderclouds.AudioActivity";
    static final String EPISODE = "http://example.com/podcast/episode1.mp3";
    /**
     * One item with an enclosure, which gives the podcast screen its "Episode One | The first
     * storm" row.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Storm Podcast</title>"
            + "<item><title>Episode One</title><description>The first storm</description>"
            + "<enclosure url=\"" + EPISODE + "\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";

    /**
     * Tests pass anonymous classes, so a Check can keep a counter field across calls and match
     * each screen to its entry in an expected array.
     */
    interface Check {
        void on(Activity screen) throws Exception;
    }

    private static void forEachScreen(Check check) throws Exception {
        forEachScreen(false, check);
    }

    /**
     * Starts each screen in turn from its launcher, with no stored modes and the podcast feed served
     * locally; afterOther: another screen was opened first and gave the audio service its playlist.
     */
    private static void forEachScreen(boolean afterOther, Check check) throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            // Clearing the stored modes makes each screen start from the default modes, so the
            // first shuffle click turns shuffle on and the first repeat click gives ONE_TRACK.
            RuntimeEnvironment.getApplication().getSharedPreferences(MODES, 0).edit().clear().commit();
            ShadowToast.reset();
            // Each screen gets a new server, which is closed when its turn ends.
            try (LocalServer server = new LocalServer().serve("/podcast/feed.xml", "application/rss+xml", FEED).asProxy()) {
                AppHost host = new AppHost();
                if (afterOther) {
                    // Launches the next screen in the cycle first; for Audio414496 at index 3, (3
                    // + 1) % 4 = 0 launches Audio414464.
                    host.launch(SCREENS.get((SCREENS.indexOf(cls) + 1) % SCREENS.size()), null);
                }
                ActivityController<? extends Activity> controller = host.launch(cls, null);
                try {
                    check.on(controller.get());
                } catch (AssertionError e) {
                    throw new AssertionError(cls.getSimpleName() + ": " + e.getMessage(), e);
                }
                controller.pause().stop().destroy();
            }
        }
    }

    private static String stored(String key) {
        // Returns null when the key has never been written.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MODES, 0).getString(key, null);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs what the click handler posted before any assertion reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the screen's own options menu (the toolbar's), submenu items included. */
    private static void menu(Activity screen, int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The message names the item's resource entry, so a screen without the item fails with a
        // readable reason.
        assertNotNull("menu item " + screen.getResources().getResourceEntryName(id), menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sharedText(Activity screen) {
        // Takes the started activity off the queue, so each call sees the next Intent that was
        // sent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The row showing the now-playing marker (the list's current index), -1 if none. */
    private static int markedRow(Activity screen) {
        String[] lines = AppHost.describe(screen).split("\n");
        for (int i = 1; i < lines.length - 1; i++) {
            if (lines[i].startsWith("> ")) {
                return i - 1;
            }
        }
        return -1;
    }

    @Test
    public void opensFromLauncherAndListsShippedTracks() throws Exception {
        final String[] expected = {
                "title: Thunderclouds\n  Distant Thunder | A low rumble far away\n  Rolling Thunder | A storm passing overhead\n",
                "title: Thunderclouds Downloads\n  Light Rain | Rain on the roof\n  Thunderstorm | A full storm, downloaded once and kept\n",
                "title: Thunderclouds Radio\n  Wind | A gust before the storm\n  Storm Radio | Live weather sounds\n",
                "title: Thunderclouds Podcast\n  Episode One | The first storm\n  Night Storm | Thunder in the night\n"};
        forEachScreen(new Check() {
            // Counts calls so each screen is compared with its own entry; the screens run in the
            // order of SCREENS.
            int i;

            public void on(Activity screen) {
                // The player line is the same on every screen because no track has been played
                // yet.
                assertEquals(expected[i++] + "player: No track 0:00 / 0:00", AppHost.describe(screen));
            }
        });
    }

    @Test
    public void shuffleButtonAndMenuSwitchAndStoreTheMode() throws Exception {
        forEachScreen(new Check() {
            public void on(Activity screen) {
                click(screen, R.id.indicator_shuffle);
                assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
                assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
                click(screen, R.id.indicator_shuffle);
                assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
                assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
                menu(screen, R.id.shuffle_mode_on);
                assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
                menu(screen, R.id.shuffle_mode_off);
                assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
            }
        });
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsEachMode() throws Exception {
        forEachScreen(new Check() {
            public void on(Activity screen) {
                // Starting from OFF, each click moves to the next entry, ending back at OFF; the
                // menu items below are listed in the same order as these modes.
                String[][] cycle = {{"ONE_TRACK", "Repeating the current song"},
                        {"ALL_TRACKS", "Repeating all songs"}, {"OFF", "Repeat is off"}};
                for (String[] step : cycle) {
                    click(screen, R.id.indicator_repeat);
                    assertEquals(step[0], stored("REPEAT_MODE"));
                    assertEquals(step[1], ShadowToast.getTextOfLatestToast());
                }
                int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
                for (int i = 0; i < items.length; i++) {
                    menu(screen, items[i]);
                    assertEquals(cycle[i][0], stored("REPEAT_MODE"));
                }
                // The button goes on from the mode the menu set.
                menu(screen, R.id.repeat_mode_all);
                click(screen, R.id.indicator_repeat);
                assertEquals("OFF", stored("REPEAT_MODE"));
            }
        });
    }

    @Test
    public void toolbarShareNamesTheAppAndGoToCurrentTrackToasts() throws Exception {
        forEachScreen(new Check() {
            public void on(Activity screen) {
                menu(screen, R.id.share);
                assertEquals("Listening to LSD Thunderclouds", sharedText(screen));
                menu(screen, R.id.goto_current_track);
                // Nothing has played, so going to the current track shows this toast instead of
                // moving the list.
                assertEquals("No current track", ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void rowContextMenuShareSendsThatRow() throws Exception {
        // Each entry is the text shared for the second row of the matching screen; only the
        // Downloads and Radio rows add the track's address after the title.
        final String[] expected = {"Listening to Rolling Thunder",
                "Listening to Thunderstorm http://example.com/audio/thunderstorm.mp3",
                "Listening to Storm Radio http://example.org:8000/stream", "Listening to Night Storm"};
        forEachScreen(new Check() {
            int i;

            public void on(Activity screen) {
                // Called for its side effect of laying out the rows, so getChildAt(1) exists.
                AppHost.describe(screen);
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                list.getChildAt(1).performLongClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The long press shows the context menu as an AlertDialog list.
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ShadowAlertDialog menu = shadowOf(dialog);
                List<String> titles = new ArrayList<>();
                for (int k = 0; k < dialog.getListView().getCount(); k++) {
                    titles.add(dialog.getListView().getItemAtPosition(k).toString());
                }
                // The Share item is found by its title, not by a fixed position in the list.
                menu.clickOnItem(titles.indexOf("Share"));
                assertEquals(expected[i++], sharedText(screen));
            }
        });
    }

    @Test
    public void prevAndNextWithTheServiceOnAnotherPlaylistMoveTheListsCurrentRow() throws Exception {
        // Another screen has already given the service its playlist, so these clicks only move
        // this screen's own marker: from none (-1) to row 0, then row 1, then back to row 0.
        forEachScreen(true, new Check() {
            public void on(Activity screen) {
                assertEquals(-1, markedRow(screen));
                click(screen, R.id.next);
                assertEquals(0, markedRow(screen));
                click(screen, R.id.next);
                assertEquals(1, markedRow(screen));
                click(screen, R.id.prev);
                assertEquals(0, markedRow(screen));
                // peek leaves the queue as it is and must find no started service Intent at all.
                assertNull("nothing sent to the service", shadowOf(screen.getApplication()).peekNextStartedService());
            }
        });
    }
}
