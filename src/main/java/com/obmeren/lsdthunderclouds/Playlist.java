package com.obmeren.lsdthunderclouds;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index. The list order is the display order; the play
 * order is the list order, or a shuffled order of the same items while the shuffle mode is
 * SHUFFLE. The id is the key the screens, the playlist managers and AudioService agree on.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * AUTOMATIC adds the items in the order of the resource arrays.
     */
    public enum AddMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; COMPLETION is the end of the current track.
     */
    public enum AdvanceTrigger {
        MANUAL, COMPLETION
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    /**
     * The id up to its last '/', or "" without one. ASSET items are files under assets/folder/.
     */
    public String folder;
    public String ownerClassName = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String created = "";
    public String modified = "";
    public String version = "";
    public String artwork = "";
    public String homepage = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /**
     * List indices in play order while shuffled; null until the first shuffle.
     */
    private int[] shuffleOrder;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.folder = slash >= 0 ? id.substring(0, slash) : "";
    }

    /**
     * A playlist is expandable when one of its track types is "podcast": its items then come from
     * the feed, fetched by the playlist manager.
     */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        String[] types = c.getResources().getStringArray(typesRes);
        String[] files = c.getResources().getStringArray(filesRes);
        int count = Math.min(types.length, files.length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs preparing before playlists are compared.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * @return the item at list position i, or null if i is not a valid index
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * @return the uri of the item at list position i, or null if i is not a valid index
     */
    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    /**
     * @return the current list position, -1 if none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current position (-1).
     */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return currentIndex != -1 && currentIndex == i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the first list position holding the same track (same uri), -1 if absent
     */
    public int indexOf(AudioItem item) {
        return item != null ? indexOfUri(item.uri) : -1;
    }

    /**
     * @return the first list position with this uri, -1 if absent
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous item in play order; from the first it wraps to the last. Without a
     * current item the first item in play order becomes current.
     */
    public void previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            currentIndex = -1;
            return;
        }
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            currentIndex = order[0];
        } else {
            currentIndex = order[(position + order.length - 1) % order.length];
        }
    }

    /**
     * Moves to the next item in play order. MANUAL wraps from the last item to the first. On
     * COMPLETION the repeat mode decides: ONE_TRACK stays on the same item, ALL_TRACKS wraps, OFF
     * leaves no current item (-1) after the last. Without a current item the first item in play
     * order becomes current.
     */
    public void advance(AdvanceTrigger t) {
        int[] order = playOrder();
        if (order.length == 0) {
            currentIndex = -1;
            return;
        }
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            currentIndex = order[0];
            return;
        }
        if (t == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        position++;
        if (position >= order.length) {
            if (t == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    /**
     * Makes a new random play order that starts with the current item. The list order does not
     * change.
     */
    public void shuffle() {
        int count = items.size();
        int[] order = new int[count];
        int next = 0;
        if (isValidIndex(currentIndex)) {
            order[next++] = currentIndex;
        }
        int first = next;
        for (int i = 0; i < count; i++) {
            if (i != currentIndex) {
                order[next++] = i;
            }
        }
        for (int i = count - 1; i > first; i--) {
            int j = first + random.nextInt(i - first + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffleOrder = order;
    }

    /**
     * @return true if o has the same id; false for null
     */
    public boolean isSamePlaylist(Playlist o) {
        return o != null && TextUtils.equals(id, o.id);
    }

    /**
     * @return true if o has the same id and the same item uris in list order
     */
    public boolean contentEquals(Playlist o) {
        if (!isSamePlaylist(o) || o.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(o.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if o is this playlist, or plays the same uris in the same order
     */
    public boolean hasSameOrder(Playlist o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.items.size() != items.size()) {
            return false;
        }
        int[] order = playOrder();
        int[] otherOrder = o.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).uri.equals(o.items.get(otherOrder[i]).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * List indices in play order. A shuffled playlist without a valid order gets one here.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds playlists. The screens use it as a builder (path, modes, withResources, build); the
     * playlist managers use it to expand a playlist on their worker thread, reading podcast feeds.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the id of the playlist; its folder is the path up to the last '/'.
         */
        public String path;
        public AddMode addMode = AddMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        public String title = "";
        public String description = "";
        public String author = "";
        public String created = "";
        public String modified = "";
        public String version = "";
        public String artwork = "";
        public String homepage = "";

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The feed connection being read, so cancel() can close it. Guarded by this.
         */
        private HttpURLConnection connection;
        private Playlist result;

        /**
         * A builder for the screens.
         */
        public PlaylistExpander(Context context) {
            this.name = "";
        }

        /**
         * An expander whose result gets this id and name.
         */
        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four parallel string-arrays.
         *
         * @return this expander
         */
        public PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = c.getResources().getStringArray(filesRes);
            String[] titles = c.getResources().getStringArray(titlesRes);
            String[] descriptions = c.getResources().getStringArray(descriptionsRes);
            String[] types = c.getResources().getStringArray(typesRes);
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            for (int i = 0; i < count; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            }
            return this;
        }

        /**
         * @return a new playlist with the items added so far (none: an empty skeleton)
         */
        public Playlist build() {
            Playlist playlist = new Playlist(path, name);
            playlist.ownerClassName = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.created = created;
            playlist.modified = modified;
            playlist.version = version;
            playlist.artwork = artwork;
            playlist.homepage = homepage;
            playlist.items.addAll(items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Runs synchronously on the caller's (worker) thread. A "podcast" entry is replaced by
         * one URL item per feed item that has an enclosure; a feed that cannot be read or parsed
         * adds nothing. Other entries are added as withResources adds them. Cancellation is
         * checked between entries and feed items.
         *
         * @return this expander; getPlaylist() has the result
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == PlaylistLoader.LoadState.CANCELLED) {
                    return this;
                }
                state = PlaylistLoader.LoadState.RUNNING;
            }
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    items.addAll(readFeed(files[i]));
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            synchronized (this) {
                if (state != PlaylistLoader.LoadState.CANCELLED) {
                    result = build();
                    state = PlaylistLoader.LoadState.DONE;
                }
            }
            return this;
        }

        /**
         * @return the expanded playlist, null if not expanded or cancelled
         */
        public Playlist getPlaylist() {
            return isCancelled() ? null : result;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * May be called from any thread, and returns at once. The feed being read is
         * disconnected, so expand() stops and adds nothing from it. The disconnect runs on its
         * own thread: some HttpURLConnection implementations make it wait for a read in progress.
         */
        public void cancel() {
            final HttpURLConnection open;
            synchronized (this) {
                state = PlaylistLoader.LoadState.CANCELLED;
                open = connection;
                connection = null;
            }
            if (open != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open.disconnect();
                    }
                }).start();
            }
        }

        /**
         * @return the feed's items, none if the feed fails or the expander is cancelled
         */
        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(feedUrl).openConnection();
                synchronized (this) {
                    if (state == PlaylistLoader.LoadState.CANCELLED) {
                        return feedItems;
                    }
                    connection = c;
                }
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = c.getInputStream();
                    try {
                        parseFeed(in, feedItems);
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                feedItems.clear();
            } catch (XmlPullParserException e) {
                feedItems.clear();
            } catch (RuntimeException e) {
                // The JVM's HttpURLConnection throws NullPointerException from a read that
                // cancel() disconnects; only then is it a cancelled feed.
                if (!isCancelled()) {
                    throw e;
                }
                feedItems.clear();
            } finally {
                boolean owned;
                synchronized (this) {
                    owned = connection == c;
                    connection = null;
                }
                // A connection taken by cancel() is disconnected there.
                if (owned && c != null) {
                    c.disconnect();
                }
            }
            return feedItems;
        }

        /**
         * Reads an RSS document: each &lt;item&gt; with an &lt;enclosure url=...&gt; becomes a URL
         * item titled by its &lt;title&gt; and described by its &lt;description&gt;. Prefixed
         * elements (itunes:title ...) are skipped.
         */
        private void parseFeed(InputStream in, List<AudioItem> feedItems) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean inItem = false;
            String itemTitle = "";
            String itemDescription = "";
            String enclosureUrl = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getPrefix() == null) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemTitle = "";
                        itemDescription = "";
                        enclosureUrl = null;
                    } else if (inItem && "title".equals(tag)) {
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        enclosureUrl = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getPrefix() == null && "item".equals(parser.getName())) {
                    if (enclosureUrl != null && enclosureUrl.length() > 0) {
                        feedItems.add(new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.Type.URL));
                    }
                    inItem = false;
                    if (isCancelled()) {
                        feedItems.clear();
                        return;
                    }
                }
                event = parser.next();
            }
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files directory. Managers run it on
     * their worker thread and may set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time (ms) the file was saved.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A loader for load().
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves p.
         */
        public PlaylistLoader(Playlist p) {
            this.playlist = p;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the state FAILED; a cancelled load stops without a result.
         */
        public void load(Context c, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            String text = readText(c.openFileInput(filename));
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                if (state == LoadState.CANCELLED) {
                    return;
                }
                timestamp = savedAt;
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * @return the loaded playlist, null unless the load is DONE
         */
        public Playlist createPlaylist(Context c) {
            return state == LoadState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist, stamped with the current time, replacing the file.
         */
        public void save(Context c, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the whole stream as UTF-8 text and closes it.
         */
        static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("ownerClassName", p.ownerClassName);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("created", p.created);
            json.put("modified", p.modified);
            json.put("version", p.version);
            json.put("artwork", p.artwork);
            json.put("homepage", p.homepage);
            json.put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name().toLowerCase(Locale.US));
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(json.getString("id"), json.optString("name"));
            p.ownerClassName = json.optString("ownerClassName");
            p.title = json.optString("title");
            p.description = json.optString("description");
            p.author = json.optString("author");
            p.created = json.optString("created");
            p.modified = json.optString("modified");
            p.version = json.optString("version");
            p.artwork = json.optString("artwork");
            p.homepage = json.optString("homepage");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Type.fromString(entry.optString("type")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                p.items.add(item);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
