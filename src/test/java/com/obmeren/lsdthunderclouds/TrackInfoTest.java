/*
 * Drives the "Track info" context menu on each screen under Robolectric and checks the text of the
 * dialog that ends the fetch. setUp sends every AsyncTask to a paused executor and starts a local
 * server that answers the feed and the /7.html stats page, counting each stats request. Tests open
 * the progress dialog with showProgress, let queued work run with runBackground, and flatten the
 * final dialog into one string with info. The server reads statsPage when each request arrives, so
 * a test can change the reply between fetches. Two tests call ShoutcastInfo.parse and
 * ShoutcastInfoTask directly to pin parse results and error codes.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Context menu "Track info" (group 6) on the four screens: progress dialog, then the info dialog
 * filled from the file's tags or the stream's /7.html page. The AsyncTasks queue on a paused
 * executor, so each test decides when the fetch runs. The screens' managed dialogs run on
 * Activity's own code (see ManagedDialogs, set for all tests in robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** screen, its asset row's title, the asset file, what the info dialog shows for it. */
    static final Object[][] ASSET_ROWS = {
            {Audio414464.class, "Distant Thunder", "thunder_1.wav", "Distant Thunder | A low rumble far away"},
            {Audio414477.class, "Light Rain", "rain_1.wav", "Tag Title | Tag Artist | Tag Album | 1999 | Rain on the roof"},
            {Audio414484.class, "Wind", "wind_1.wav", "Wind | A gust before the storm"},
            {Audio414496.class, "Night Storm", "storm_1.wav", "Tag Title | Tag Artist | Tag Album | 1999 | Thunder in the night"},
    };
    /**
     * One feed item whose enclosure url is tagged in urlTrackShowsItsTagsThroughMetadataFetchTask,
     * so 496's "Episode One" row is a url row and its description "First storm" ends the expected
     * string.
     */
    static final String FEED = "<rss><channel><item><title>Episode One</title><description>First storm</description>"
            + "<enclosure url=\"http://example.com/podcast/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    /**
     * Seven comma-separated fields, parsed as current 5, status 1, peak 10, max 100, unique 4,
     * bitrate 128, then everything after the sixth comma as the song, so "Thunder, Lightning"
     * keeps its own comma.
     */
    static final String STATS = "<html><body>5,1,10,100,4,128,Thunder, Lightning</body></html>";

    final AppHost host = new AppHost();
    /**
     * Queued tasks run only when runAll is called, which lets each test check the state before and
     * after a fetch.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * Lets tests prove that a fetch did or did not reach the stats page, not just what it showed.
     */
    final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    volatile String statsPage = STATS;
    LocalServer server;

    @Before
    public void setUp() throws IOException {
        // Must happen before any launch so that tasks started by a screen land on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The shipped feed (496) and stream (484) hosts are answered by the local server.
        server = new LocalServer().serve("/podcast/feed.xml", "application/rss+xml", FEED).asProxy();
        // Serves whatever statsPage holds at the moment of the request, so each fetch sees the
        // latest reply.
        server.server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statsRequests.incrementAndGet();
                byte[] body = statsPage.getBytes(StandardCharsets.UTF_8);
                // The length comes from the UTF-8 byte count, which is what the response body
                // actually carries.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
        background.shutdown();
    }

    @Test
    public void assetTrackShowsTitleDescriptionAndTheTagsTheScreenShows() throws IOException {
        // Every screen's source gets the same tags, but only 477 and 496 expect them in the
        // dialog; 464 and 484 show title and description alone.
        for (Object[] row : ASSET_ROWS) {
            Class<? extends Activity> screen = ((Class<?>) row[0]).asSubclass(Activity.class);
            // The asset path is the screen's simple name and the file, for example
            // "Audio414477/rain_1.wav".
            tag(host.assetSource(screen.getSimpleName() + "/" + row[2]));
            Activity activity = host.launch(screen, null).get();
            assertEquals(screen.getSimpleName(), row[3], info(fetchInfo(activity, (String) row[1])));
        }
    }

    @Test
    public void urlTrackShowsItsTagsThroughMetadataFetchTask() {
        // 477 ships a url row; 496 gets its url rows from the podcast feed. 464 and 484 have none.
        tag(DataSource.toDataSource("http://example.com/audio/thunderstorm.mp3", new HashMap<String, String>()));
        tag(DataSource.toDataSource("http://example.com/podcast/ep1.mp3", new HashMap<String, String>()));
        assertEquals("Tag Title | Tag Artist | Tag Album | 1999 | A full storm, downloaded once and kept",
                info(fetchInfo(host.launch(Audio414477.class, null).get(), "Thunderstorm")));
        assertEquals("Tag Title | Tag Artist | Tag Album | 1999 | First storm",
                info(fetchInfo(host.launch(Audio414496.class, null).get(), "Episode One")));
    }

    @Test
    public void liveStreamShowsStatsAndCurrentSong() {
        Activity activity = host.launch(Audio414484.class, null).get();
        // Status 1 gives "Stream is online" and the song follows the title after two line breaks,
        // which info turns into "//".
        assertEquals("Storm Radio//Thunder, Lightning | Stream is online/Listeners: 5 (4 unique)/Peak listeners: 10"
                        + "/Max listeners: 100/Bitrate: 128 kbps | Live weather sounds",
                info(fetchInfo(activity, "Storm Radio")));
        // Closes the info dialog so that the next fetch's dialogs become the latest ones.
        ShadowDialog.getLatestDialog().cancel();
        // Status 0, zero listeners and an empty song after the sixth comma: the dialog shows
        // "offline" and the title without a song.
        statsPage = "<html><body>0,0,10,100,0,0,</body></html>";
        assertEquals("Storm Radio | Stream is offline/Listeners: 0 (0 unique)/Peak listeners: 10"
                        + "/Max listeners: 100/Bitrate: 0 kbps | Live weather sounds",
                info(fetchInfo(activity, "Storm Radio")));
        // Two fetches made two requests, so the first result was not reused.
        assertEquals(2, statsRequests.get());
    }

    @Test
    public void replyThatIsNoStatsPageShowsWhatTheScreenShowsAndIsRemembered() throws Exception {
        // A reply with no stats line in its body.
        statsPage = "<html><head><title>SHOUTcast Administrator</title></head></html>";
        // 484 keeps the default onError: the item without stream data.
        Audio414484 radio = host.launch(Audio414484.class, null).get();
        assertEquals("Storm Radio | Live weather sounds", info(fetchInfo(radio, "Storm Radio")));
        // 477 (its first row made a live stream here) toasts and remembers the stream ...
        Audio414477 downloads = host.launch(Audio414477.class, null).get();
        // The first row is turned into a stream in place, before its track info is fetched.
        AudioItem stream = AppHost.playlist(downloads).getItem(0);
        stream.uri = "http://example.org:8000/stream";
        stream.type = AudioItem.Type.STREAM;
        showProgress(downloads, stream.title);
        runBackground();
        // The failed fetch toasts, and the stream's uri is kept in lastBadHtml.
        assertEquals(downloads.getString(R.string.no_cached_track_information), ShadowToast.getTextOfLatestToast());
        assertEquals(stream.uri, downloads.lastBadHtml);
        // ... and shows the item without asking again.
        assertEquals("Light Rain | Rain on the roof", info(fetchInfo(downloads, "Light Rain")));
        // One request from 484 and one from the first 477 fetch: the repeat fetch for the same uri
        // made none.
        assertEquals(2, statsRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        for (Object[] row : ASSET_ROWS) {
            Class<? extends Activity> screen = ((Class<?>) row[0]).asSubclass(Activity.class);
            Activity activity = host.launch(screen, null).get();
            // The fetch is cancelled while it is still queued, before the background ever runs.
            Dialog progress = showProgress(activity, (String) row[1]);
            progress.cancel();
            runBackground();
            assertFalse(screen.getSimpleName(), progress.isShowing());
            // The progress dialog stays the latest dialog, so no info dialog opened after the
            // cancel.
            assertEquals(screen.getSimpleName(), progress, ShadowDialog.getLatestDialog());
        }
        Activity activity = host.launch(Audio414484.class, null).get();
        showProgress(activity, "Storm Radio").cancel();
        runBackground();
        // No request reached the stats page at all.
        assertEquals(0, statsRequests.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void infoDialogSurvivesRotationWithItsFields() throws IOException {
        for (Object[] row : ASSET_ROWS) {
            Class<? extends Activity> screen = ((Class<?>) row[0]).asSubclass(Activity.class);
            tag(host.assetSource(screen.getSimpleName() + "/" + row[2]));
            ActivityController<? extends Activity> controller = host.launch(screen, null);
            Dialog before = fetchInfo(controller.get(), (String) row[1]);
            // Destroys and rebuilds the activity; the info dialog must come back as a new instance
            // that shows the same fields.
            controller.recreate();
            host.settle();
            Dialog after = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), after != before && after.isShowing());
            assertEquals(screen.getSimpleName(), row[3], info(after));
        }
        // Rotated while an asset is read on 496, whose playlist comes back from its manager later.
        ActivityController<Audio414496> podcast = host.launch(Audio414496.class, null);
        // The fetch is still queued when the activity is recreated, and running it afterwards must
        // still open the info dialog.
        showProgress(podcast.get(), "Night Storm");
        podcast.recreate();
        host.settle();
        runBackground();
        assertEquals("Night Storm | Thunder in the night", info(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void statsLineParse() {
        ShoutcastInfo info = ShoutcastInfo.parse(STATS);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Thunder, Lightning", info.getSongTitle());
        // Null for only six fields, for a field that is not a number, and for a line with no html
        // body around it.
        assertNull(ShoutcastInfo.parse("<html><body>5,1,10,100,4,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>5,1,ten,100,4,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("5,1,10,100,4,128,Song"));
    }

    @Test
    public void shoutcastInfoTaskErrorCodes() throws IOException {
        // A one-element array lets the anonymous listener store its result where the test can read
        // it.
        final String[] result = new String[1];
        PlaylistCallbacks.LoadListener listener = new PlaylistCallbacks.LoadListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                result[0] = "info";
            }

            @Override
            public void onError(String error, int code) {
                result[0] = code + " " + error;
            }
        };
        try (LocalServer local = new LocalServer()) {
            String stream = local.url("/stream");
            // For a 404 the listener gets the HTTP code and the status line as the error.
            local.serve("/7.html", 404, "text/html", new byte[0]);
            new ShoutcastInfoTask(listener).execute(stream);
            runBackground();
            assertEquals("404 HTTP/1.1 404 Not Found", result[0]);
            // The context is removed first because HttpServer refuses a second context on the same
            // path.
            local.server.removeContext("/7.html");
            // This plain non-html reply ends in code -1, with the stream url as the error.
            local.serve("/7.html", "text/html", "ICY 200 OK");
            new ShoutcastInfoTask(listener).execute(stream);
            runBackground();
            assertEquals("-1 " + stream, result[0]);
            local.server.removeContext("/7.html");
            // An html body with only four fields ends in code -3, with the stream url as the
            // error.
            local.serve("/7.html", "text/html", "<html><body>not,a,stats,line</body></html>");
            new ShoutcastInfoTask(listener).execute(stream);
            runBackground();
            assertEquals("-3 " + stream, result[0]);
        }
    }

    // --- helpers -------------------------------------------------------------------------------

    private static void tag(DataSource source) {
        // These four tags are what the 477 and 496 dialogs show: "Tag Title | Tag Artist | Tag
        // Album | 1999".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static AudioListAdapter adapter(Activity activity) {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Returns the first adapter index whose title matches; if none does, it fails with a dump of
     * the screen.
     */
    private static int row(Activity activity, String title) {
        AudioListAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).title.equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title + " in " + AppHost.describe(activity));
    }

    /** Picks "Track info" in the row's context menu: the progress dialog shows at once. */
    private Dialog showProgress(Activity activity, String title) {
        // The menu item's id is the row index, and group 6 selects "Track info";
        // onContextItemSelected must return true, meaning it handled the item.
        RoboMenuItem item = new RoboMenuItem(row(activity, title));
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Flushes main-thread work so the fetch is queued on the paused executor before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }

    /** Track info from the row's context menu, fetched to the end: the info dialog. */
    private Dialog fetchInfo(Activity activity, String title) {
        Dialog progress = showProgress(activity, title);
        runBackground();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requires a new dialog that is showing, with the progress dialog closed.
        assertTrue(dialog != progress && dialog.isShowing() && !progress.isShowing());
        return dialog;
    }

    private void runBackground() {
        // The first idle lets pending main-thread posts start their tasks; the last delivers
        // results the finished tasks posted back.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and each shown field, " | " between them, line breaks as "/". */
    private static String info(Dialog dialog) {
        // Starts from the title and appends only the visible fields in a fixed order, for example
        // "Storm Radio | Live weather sounds".
        StringBuilder out = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = (TextView) dialog.findViewById(id);
            if (field.getVisibility() == View.VISIBLE) {
                out.append(" | ").append(field.getText());
            }
        }
        // Line breaks become "/", so multi-line fields compare as one line.
        return out.toString().replace(System.getProperty("line.separator"), "/");
    }
}
