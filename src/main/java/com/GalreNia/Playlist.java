/*
 * Models a playlist as a list of AudioItems plus a current index, where -1 means no current track.
 * It moves that index for next, previous and shuffle according to the repeat mode.
 * PlaylistExpander fills a new Playlist from parallel string arrays, downloading and parsing an
 * RSS feed for each podcast entry, and can be cancelled from another thread. PlaylistLoader writes
 * a Playlist's fields and tracks to a private JSON file and reads them back. It tracks its
 * progress in a state field that other threads can watch or set to CANCELLED. Both helpers reach
 * the private items list directly.
 */
package com.GalreNia;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, the shuffle and repeat modes it is played
 * with, and the feed fields an expansion fills in. A playlist is built by a PlaylistExpander and
 * stored as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a next request from the user; TRACK_ENDED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum LoadMode { AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder of the bundled tracks. */
    public String folder = "audio";
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Stays either -1 or a valid index: setCurrentIndex, advance, previous and shuffle all keep it
     * in range.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * True when one of the entries is a podcast feed, which only an expansion can turn into
     * tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter array, and an entry with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers run this before comparing two playlists. A playlist holds no state shared between
     * instances, so there is nothing to settle first.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the current track: with three tracks, setCurrentIndex(5)
        // leaves -1.
        currentIndex = (isValidIndex(index) ? index : -1);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Uses the items' equals, so the first equal item wins.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins for duplicate URIs; items without a URI are skipped, and a null
            // argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track. After the last one a manual move and ALL_TRACKS start over, while
     * the end of the last track with repeat OFF leaves no current track. ONE_TRACK keeps the
     * track when it ends.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) return;
        // Only the end of a track with a current track keeps the index; with no current track,
        // ONE_TRACK still moves to the first track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // With three tracks at index 2, next is 3: a manual move or ALL_TRACKS wraps to 0, and
            // TRACK_ENDED with OFF gives -1. From -1 the next index is 0, so the first track
            // follows "no current track".
            next = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1);
        }
        currentIndex = next;
    }

    /**
     * Moves to the previous track, from the first one to the last.
     */
    public void previous() {
        if (items.isEmpty()) return;
        // Index 0 and -1 both wrap to the last track: with three tracks, 0 becomes 2.
        currentIndex = (currentIndex <= 0 ? items.size() - 1 : currentIndex - 1);
    }

    /**
     * Puts the tracks in a random order. The current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The current item is found again by equals after the reorder; with no current track the
        // index stays -1.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /**
     * Two playlists match when they have the same id, whatever their order or instance.
     */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even the same instance.
        return (other != null && id != null && id.equals(other.id));
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            // Compared pairwise with AudioItem.areSame, so two playlists with the same tracks in
            // another order differ.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /*******************************************************
     * Building
     */

    /**
     * Builds a playlist from the four parallel arrays of a playlist resource: file, title,
     * description and track type. A podcast entry is fetched and replaced by one track for each
     * feed item that has an audio enclosure, and the feed fills the playlist's description,
     * category, author and artwork. build() returns null when a feed cannot be read or the
     * expansion is cancelled.
     */
    public static class PlaylistExpander {
        /**
         * Copied onto the new playlist at the start of build, so later changes do not reach that
         * playlist; loadMode is not copied.
         */
        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The four arrays are parallel and indexed by entry; files sets the entry count, and the
         * others may be shorter.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Written by cancel on any thread and read by the building thread between entries and feed
         * events, hence volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        /**
         * The feed being read, kept so cancel can disconnect it; it still refers to the last feed
         * after that read ends.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps the given arrays themselves, not copies, and returns this for chaining before
         * build.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            return expand(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        public Playlist build() {
            // Marks the run as started whatever happens next, so isPending turns false for good.
            started = true;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.ownerClassName = ownerClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Each entry adds either one track or, for a podcast, all tracks of its feed, so
                // the playlist order follows the entry order. A missing title or description
                // becomes an empty string, and a missing type is looked up as null.
                for (int i = 0; i < files.length; i++) {
                    // Checked before each entry; an entry already being fetched notices the cancel
                    // inside readFeed.
                    if (cancelled) return null;
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // One unreadable feed discards the whole playlist, not just that entry.
                        if (!readFeed(files[i], playlist)) return null;
                    } else {
                        playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
                // A cancel that arrived during the last entry still yields null.
                return (cancelled ? null : playlist);
            } finally {
                // Set on every exit, including cancellation and exceptions, so isRunning turns
                // false.
                finished = true;
            }
        }

        private boolean readFeed(String uri, Playlist playlist) {
            HttpURLConnection feed = null;
            try {
                feed = (HttpURLConnection) new URL(uri).openConnection();
                // Published before connecting so cancel can disconnect this very request.
                connection = feed;
                feed.setConnectTimeout(10000);
                feed.setReadTimeout(10000);
                // Any final status other than 200 counts as an unreadable feed.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                InputStream in = feed.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser work out the encoding from the document.
                    parser.setInput(in, null);
                    AudioItem item = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // Checked on every parser event, so a cancel ends even a long feed early.
                        if (cancelled) return false;
                        // Handled before the START_TAG filter below, which would otherwise skip
                        // end tags. An item is kept only if an audio enclosure gave it a URI.
                        if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            if (item != null && item.uri != null) playlist.items.add(item);
                            item = null;
                        }
                        if (event != XmlPullParser.START_TAG) continue;
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Starts a track with no URI; the tags that follow, up to its end tag,
                            // fill in its fields.
                            item = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                        } else if (item != null) {
                            if ("title".equals(tag)) item.title = parser.nextText().trim();
                            else if ("description".equals(tag)) item.description = parser.nextText().trim();
                            else if ("enclosure".equals(tag) && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("audio/")) {
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if ("description".equals(tag)) {
                            playlist.description = parser.nextText().trim();
                        } else if ("category".equals(tag)) {
                            playlist.category = parser.nextText().trim();
                        } else if ("author".equals(tag) || "managingEditor".equals(tag)) {
                            playlist.author = parser.nextText().trim();
                        } else if ("image".equals(tag) && parser.getAttributeValue(null, "href") != null) {
                            playlist.artwork = parser.getAttributeValue(null, "href");
                        } else if ("url".equals(tag)) {
                            playlist.artwork = parser.nextText().trim();
                        }
                    }
                    // A feed with no audio items still succeeds and adds nothing.
                    return true;
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException ex) {
                return false;
            } finally {
                if (feed != null) feed.disconnect();
            }
        }

        /**
         * May be called from another thread; a feed being read is disconnected at once.
         */
        public void cancel() {
            cancelled = true;
            // Read once into a local so the null test and the disconnect see the same connection.
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            // Running covers the time from the start of build until it returns or throws.
            return started && !finished;
        }
    }

    /*******************************************************
     * Storing
     */

    /**
     * Reads and writes a playlist as JSON in the app's private files, stamped with the time it
     * was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; load checks for it while
         * reading and again before returning.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Time of the last save in milliseconds since the epoch; load also reads it back.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A cancelled load returns null.
         */
        public Playlist load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // Opening a missing file throws here, before anything is read.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each chunk is read; a cancel stops reading and returns null.
                    if (state == LoaderState.CANCELLED) return null;
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Absent text fields become null; folder keeps its default when absent.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.folder = json.optString("folder", loaded.folder);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // items, each item's uri and timestamp are required: a missing one throws
                // JSONException, which marks the load FAILED and comes out as an IOException.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // An absent title or description becomes an empty string rather than null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.TrackType.fromName(o.optString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // A cancel during parsing discards the result and leaves the playlist held before
                // in place.
                if (state == LoaderState.CANCELLED) return null;
                // Stored so getPlaylist and a later save use the loaded playlist.
                playlist = loaded;
                state = LoaderState.DONE;
                return loaded;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            } finally {
                in.close();
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray items = new JSONArray();
                // Needs a playlist from the constructor or an earlier successful load, and each
                // item's type must be non-null for name().
                for (AudioItem item : playlist.items) {
                    // org.json leaves out keys whose value is null, so a null album, artist or
                    // year is simply absent, and load reads it back as null.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("ownerClassName", playlist.ownerClassName).put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // Running means a load or save is in progress; DONE, FAILED and CANCELLED all count as
            // not running.
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}
