/*
 * setUp serves a two-episode feed through the proxy, builds one AppHost and registers a 65-second
 * MediaInfo for every row's source, assets through host.assetSource and http rows by URI. Helpers
 * open a screen, find its rows in the RecyclerView, read the player line from AppHost.describe and
 * fire clicks, menu items and context items, each followed by host.settle so the service's updates
 * reach the screen. play advances the main looper's clock, which moves the playback position and
 * ends tracks, while waitFor polls in real time for downloads on the app's own threads. The last
 * test chains three screens to follow how a download's PLAY finds, loads or misses its playlist.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playback through AudioService as a user drives the four screens: rows, player buttons, menu and
 * context items, the seek bar, the AutoPlayTrack extra and the download's PLAY intent. MediaPlayer
 * is Robolectric's shadow; every track is registered as 65 s long, and time passes on the main
 * looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Reached through the proxy, so these example.com addresses are answered by the local server.
     */
    static final String STORM = "http://example.com/audio/thunderstorm.mp3";
    static final String EP1 = "http://example.com/ep1.mp3";
    static final String FEED = "<rss><channel>"
            + "<item><title>Episode 1</title><enclosure url=\"" + EP1 + "\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://example.com/ep2.mp3\"/></item></channel></rss>";
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[] {
            Audio414464.class, Audio414477.class, Audio414484.class, Audio414496.class};
    /** Each screen's rows (496: the feed's two episodes, then its asset). */
    static final String[][] URIS = {{"thunder_1.wav", "thunder_2.wav"}, {"rain_1.wav", STORM},
            {"wind_1.wav", "http://example.org:8000/stream"}, {EP1, "http://example.com/ep2.mp3", "storm_1.wav"}};

    LocalServer server;
    AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/podcast/feed.xml", "application/rss+xml", FEED).asProxy();
        host = new AppHost();
        for (int s = 0; s < SCREENS.length; s++) {
            for (int i = 0; i < URIS[s].length; i++) {
                // 65000 ms shows as 1:05 in the player line; preparation is immediate.
                ShadowMediaPlayer.addMediaInfo(source(s, i), new MediaInfo(65000, 0));
            }
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    DataSource source(int s, int row) throws IOException {
        String uri = URIS[s][row];
        // http rows are registered by their URI, the rest as assets in a folder named after the
        // screen.
        if (uri.startsWith("http")) {
            return DataSource.toDataSource(uri);
        }
        return host.assetSource(SCREENS[s].getSimpleName() + "/" + uri);
    }

    Activity open(int s, Intent extras) {
        return host.launch(SCREENS[s], extras).get();
    }

    View row(Activity a, int i) {
        // Without this layout pass the RecyclerView has no children and getChildAt returns null.
        AppHost.describe(a); // lays the rows out
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i);
    }

    String title(Activity a, int i) {
        return AppHost.text(row(a, i), R.id.row_title);
    }

    /** The row marked as current, -1 none. */
    int marked(Activity a) {
        int found = -1;
        // Stops at the first missing row; if several rows were marked, the last one would be
        // returned.
        for (int i = 0; row(a, i) != null; i++) {
            if (row(a, i).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE) {
                found = i;
            }
        }
        return found;
    }

    /** The player line: "title current / total". */
    String line(Activity a) {
        String d = AppHost.describe(a);
        // "player: " is 8 characters, so e.g. "... player: Rain 0:02 / 1:05" yields "Rain 0:02 /
        // 1:05"; lastIndexOf skips any earlier occurrence.
        return d.substring(d.lastIndexOf("player: ") + 8);
    }

    boolean showsPause(Activity a) {
        // Both conditions must hold: pause shown and play hidden.
        return a.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.play).getVisibility() != View.VISIBLE;
    }

    void tap(Activity a, int i) {
        row(a, i).performClick();
        host.settle();
    }

    void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    void context(Activity a, int group, int i) {
        RoboMenuItem item = new RoboMenuItem(i);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.settle();
    }

    void play(long ms) {
        // idleFor advances the looper clock by ms and runs every task that becomes due, which is
        // how playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    /** Drags the seek bar's thumb from near the start to fraction of its width. */
    void drag(Activity a, float fraction) {
        View decor = a.getWindow().getDecorView();
        // A fixed 1080 x 1920 layout gives the seek bar a real width; with width 0 every touch x
        // would be 0.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // DOWN lands at 10% of the width, MOVE and UP at fraction; for 0.5 on a 65000 ms track
            // that gives progress 32500.
            float x = bar.getWidth() * (action == MotionEvent.ACTION_DOWN ? 0.1f : fraction);
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        host.settle();
    }

    @Test
    public void tappedRowPlaysWithTitleTimesPauseButtonAndMark() {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(s, null);
            int last = URIS[s].length - 1;
            tap(a, last);
            play(2500);
            // 484's last row is a live stream with no duration, so its total reads 0:00.
            String total = s == 2 ? "0:00" : "1:05"; // 484's last row is a live stream
            assertEquals(SCREENS[s].getSimpleName(), title(a, last) + " 0:02 / " + total, line(a));
            assertTrue(showsPause(a));
            assertEquals(last, marked(a));
        }
    }

    @Test
    public void playResumesAtCurrentRowPauseBlinksStopMenuResets() {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(s, null);
            int last = URIS[s].length - 1;
            tap(a, last);
            play(2500);
            click(a, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
            assertTrue(!showsPause(a));
            View time = a.findViewById(R.id.time_current);
            List<Integer> seen = new ArrayList<>();
            // Four samples 500 ms apart while paused must show the current time both visible and
            // hidden.
            for (int k = 0; k < 4; k++) {
                play(500);
                seen.add(time.getVisibility());
            }
            assertTrue("blinks: " + seen, seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
            // 2.5 s of play before pausing, so the line still reads 0:02 after two more seconds of
            // paused time.
            assertTrue(line(a), line(a).startsWith(title(a, last) + " 0:02 /"));
            click(a, R.id.play);
            play(1000);
            // One more second of play after resuming moves 2.5 s to 3.5 s, which shows as 0:03.
            assertTrue("resumed: " + line(a), line(a).startsWith(title(a, last) + " 0:03 /"));
            assertEquals(View.VISIBLE, time.getVisibility());
            menu(a, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
            assertTrue(line(a), line(a).startsWith("No track 0:00 /"));
            assertTrue(!showsPause(a));
            // Play after stop starts the last row played again rather than the first.
            click(a, R.id.play);
            assertTrue(showsPause(a));
            assertTrue(line(a), line(a).startsWith(title(a, last) + " "));
            menu(a, R.id.stop);
        }
    }

    @Test
    public void prevNextMoveTheServiceInPlayOrder() {
        Activity a = null;
        for (int s = 0; s < SCREENS.length; s++) {
            a = open(s, null);
            int last = URIS[s].length - 1;
            tap(a, 0);
            click(a, R.id.next);
            assertEquals(1, marked(a));
            assertEquals(URIS[s][1], host.audioService.getCurrentItem().uri);
            assertTrue(line(a), line(a).startsWith(title(a, 1) + " "));
            // From row 1, two prevs pass row 0 and wrap round to the last row.
            click(a, R.id.prev);
            click(a, R.id.prev);
            assertEquals(last, marked(a));
            assertEquals(URIS[s][last], host.audioService.getCurrentItem().uri);
            assertTrue(showsPause(a));
        }
        // SHUFFLE on 496 (three rows): a round of next visits each row once, in a new order each
        // time shuffle is chosen; one of those orders is not the list order.
        boolean shuffled = false;
        // Up to 40 rounds; the test fails only if every round plays the rows in list order.
        for (int round = 0; round < 40 && !shuffled; round++) {
            menu(a, R.id.shuffle_mode_on);
            int start = marked(a);
            String order = "";
            for (int k = 0; k < 3; k++) {
                click(a, R.id.next);
                order += marked(a);
                assertEquals(URIS[3][marked(a)], host.audioService.getCurrentItem().uri);
            }
            // Three nexts must visit three distinct rows and end back on the start row.
            assertTrue(order, order.endsWith("" + start) && order.chars().distinct().count() == 3);
            // The list order from start, e.g. start 1 gives "201"; any other order counts as
            // shuffled.
            shuffled = !order.equals("" + (start + 1) % 3 + (start + 2) % 3 + start);
        }
        assertTrue(shuffled);
    }

    @Test
    public void endedTrackFollowsRepeatMode() {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(s, null);
            int last = URIS[s].length - 1;
            menu(a, R.id.repeat_mode_single);
            tap(a, 0);
            // 66000 ms is past the 65000 ms length, so the track ends during this step.
            play(66000);
            assertEquals("ONE_TRACK repeats", 0, marked(a));
            // ONE_TRACK starts the same row again, so the position is back under five seconds.
            assertTrue(host.audioService.isPlaying() && host.audioService.getPosition() < 5000);
            menu(a, R.id.repeat_mode_all);
            tap(a, last);
            play(66000);
            assertEquals("ALL_TRACKS wraps", 0, marked(a));
            assertTrue(line(a), host.audioService.isPlaying() && line(a).startsWith(title(a, 0) + " "));
            menu(a, R.id.repeat_mode_off);
            // Starting at the second-to-last row: its end moves on to the last row, and the last
            // row's end stops playback.
            tap(a, last - 1);
            play(66000);
            assertEquals("OFF goes on", last, marked(a));
            assertTrue(host.audioService.isPlaying());
            play(66000);
            assertEquals("OFF stops after the last", AudioService.PlaybackState.Stopped, host.audioService.getState());
            assertTrue(line(a), line(a).startsWith("No track 0:00"));
            assertTrue(!showsPause(a));
        }
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(s, null);
            tap(a, 0);
            play(1000);
            drag(a, 0.5f);
            // Half of 65000 ms is 32500, on both the bar and the service.
            assertEquals(32500, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
            assertEquals(32500, host.audioService.getPosition());
            assertEquals(title(a, 0) + " 0:32 / 1:05", line(a));
            play(2000);
            // Two seconds of looper time later, 32.5 s has become 34.5 s, shown as 0:34.
            assertEquals(title(a, 0) + " 0:34 / 1:05", line(a));
        }
    }

    @Test
    public void unplayableTrackShowsTheErrorInThePlayerLine() throws IOException {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(s, null);
            int last = URIS[s].length - 1;
            // The source cannot be opened ...
            ShadowMediaPlayer.addException(source(s, last), new IOException("unreadable"));
            tap(a, last);
            // With nothing playing, both times read 0:00.
            assertEquals("Unable to play " + title(a, last) + " 0:00 / 0:00", line(a));
            assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
            assertTrue(!showsPause(a));
            // ... or the player fails while playing.
            MediaInfo failing = new MediaInfo(65000, 0);
            // The shadow player raises an error one second in; play(2000) passes that point.
            failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            ShadowMediaPlayer.addMediaInfo(source(s, 0), failing);
            tap(a, 0);
            play(2000);
            assertTrue(line(a), line(a).startsWith("Unable to play " + title(a, 0) + " "));
            assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        for (int s = 0; s < SCREENS.length; s++) {
            // AutoPlayTrack 1 starts row 1 as soon as the screen is bound to the service.
            ActivityController<? extends Activity> screen = host.launch(SCREENS[s], new Intent().putExtra("AutoPlayTrack", 1));
            Activity a = screen.get();
            assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
            assertEquals(URIS[s][1], host.audioService.getCurrentItem().uri);
            assertEquals(1, marked(a));
            assertTrue(line(a), line(a).startsWith(title(a, 1) + " "));
            // A rotation brings the same launch intent back: the paused track stays paused.
            click(a, R.id.pause);
            // recreate delivers the same launch intent again, and the paused track must not
            // restart.
            screen.recreate();
            host.settle();
            assertEquals(SCREENS[s].getSimpleName(), AudioService.PlaybackState.Paused, host.audioService.getState());
            menu(screen.get(), R.id.stop);
        }
    }

    @Test
    public void contextPlayPauseResumeRewindStop() {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity a = open(s, null);
            // Context groups here: 14 plays the row, 16 pauses, 15 resumes, 18 rewinds, 17 stops.
            context(a, 14, 1);
            assertEquals(URIS[s][1], host.audioService.getCurrentItem().uri);
            play(3000);
            context(a, 16, 1);
            assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
            context(a, 15, 1);
            assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
            assertTrue(host.audioService.getPosition() >= 3000);
            // A saved progress is set so the rewind below can be seen clearing it to 0.
            host.cacheService.setProgress(URIS[s][1], 3000);
            context(a, 18, 1);
            assertTrue(host.audioService.getPosition() < 1000);
            assertEquals(0, host.cacheService.getCacheItem(URIS[s][1]).progress);
            assertTrue(line(a), line(a).startsWith(title(a, 1) + " 0:00 /"));
            // Row 0 is not the current row, so pause and stop on it leave row 1 playing.
            context(a, 17, 0); // pause and stop act on the current row only
            context(a, 16, 0);
            assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
            context(a, 17, 1);
            assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
            assertTrue(line(a), line(a).startsWith("No track 0:00"));
        }
    }

    @Test
    public void urlItemStartsAtItsSavedPositionUntilRewound() {
        // Each pair is {screen index, row}.
        int[][] urlRows = {{1, 1}, {3, 0}}; // 477's Thunderstorm, 496's Episode 1
        for (int[] screenRow : urlRows) {
            Activity a = open(screenRow[0], null);
            int row = screenRow[1];
            tap(a, row);
            play(5000);
            click(a, R.id.pause);
            menu(a, R.id.stop);
            // The position at stop, about 5000 ms, is saved as the item's progress, within 100 ms.
            assertEquals(5000, host.cacheService.getCacheItem(URIS[screenRow[0]][row]).progress, 100);
            tap(a, row);
            assertEquals(5000, host.audioService.getPosition(), 100);
            assertTrue(line(a), line(a).startsWith(title(a, row) + " 0:05 /"));
            menu(a, R.id.stop);
            context(a, 18, row);
            assertEquals(0, host.cacheService.getCacheItem(URIS[screenRow[0]][row]).progress);
            tap(a, row);
            assertTrue(host.audioService.getPosition() < 1000);
            menu(a, R.id.stop);
        }
    }

    /** Lets the app's own worker threads (downloads, deletes) run until done holds. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 polls of 20 ms, about five seconds of real time, settling after each.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.settle();
        }
        // Fails if the condition never held; the extra settle delivers what followed the last
        // change.
        assertTrue(done.getAsBoolean());
        host.settle();
    }

    /** Downloads the row (context "download and play"); its PLAY runs once the file is there. */
    void downloadAndPlay(Activity a, int row, String uri) throws InterruptedException {
        context(a, 11, row);
        waitFor(() -> host.cacheService.isDownloaded(uri));
    }

    @Test
    public void downloadsPlayIntentFindsOrLoadsItsPlaylist() throws Exception {
        // 2048 zero bytes each, served through the proxy at the URIs' own paths.
        server.serve("/audio/thunderstorm.mp3", 200, "audio/mpeg", new byte[2048])
                .serve("/ep1.mp3", 200, "audio/mpeg", new byte[2048]);
        // The provider covers the cached files' sources, which are not registered in setUp.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 0)); // the cached files
        final List<String> loaded = new ArrayList<>();
        // Counts PLAYLIST_LOADED broadcasts, which show the manager read a saved playlist from
        // storage.
        IntentFilter filter = new IntentFilter(Audio414496_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getAction());
            }
        }, filter);

        // 477 hands its list to the idle service; then 464 plays: 477's list is in the registry.
        Activity a477 = open(1, null);
        Activity a464 = open(0, null);
        // 464 is playing when 477 downloads its row, so the PLAY must find 477's list and switch
        // to it.
        tap(a464, 0);
        downloadAndPlay(a477, 1, STORM);
        assertEquals(STORM, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying() && !host.audioService.isStreaming());
        assertTrue(line(a477), line(a477).startsWith("Thunderstorm "));
        assertEquals(1, marked(a477));

        // 496 opens while the service plays 464 and expands its list, which drops it from the
        // registry: the PLAY has the manager load the saved file.
        tap(a464, 0);
        Activity a496 = open(3, null);
        downloadAndPlay(a496, 0, EP1);
        // Exactly one load: 496's list had to be read back from its saved file.
        assertEquals(1, loaded.size());
        assertEquals(EP1, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
        assertTrue(line(a496), line(a496).startsWith("Episode 1 "));
        assertEquals(0, marked(a496));

        // Refresh drops the list again and its file is gone: the PLAY ends in the error, 464 plays on.
        tap(a464, 0);
        menu(a496, R.id.refresh);
        // The saved playlist and the cached episode are both removed, so the next PLAY finds no
        // list to load.
        host.app.deleteFile("Audio414496_playlist.json");
        host.cacheService.deleteCachedFile(EP1);
        waitFor(() -> !host.cacheService.isDownloaded(EP1));
        downloadAndPlay(a496, 0, EP1);
        // Still one load: no saved file was there to read, and 464's track keeps playing.
        assertEquals(1, loaded.size());
        assertEquals(URIS[0][0], host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
        assertTrue(line(a464), line(a464).startsWith("No playlist "));
    }
}
