/*
 * Builds, expands, saves and restores playlists of audio tracks. Builder turns resource arrays
 * into a Playlist on the screen's side. PlaylistExpander does the same on a manager's thread,
 * replacing each feed entry with the items read from that feed. PlaylistLoader writes a Playlist
 * to a JSON file through toJson and reads it back through fromJson. Inside Playlist the items list
 * decides the track indexes; the public string arrays mirror it entry by entry, and a lazily built
 * index array gives the shuffled visiting order. Expanding a feed from assets needs the static
 * application context, which Builder and isExpandable store beforehand.
 */
package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes. Positions in the list
 * are the track indexes used everywhere; shuffling changes only the order in which next and
 * previous visit them.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * SEQUENTIAL visits tracks by index; SHUFFLE visits them through the order array built by
     * shuffle().
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track completes; a MANUAL next still moves on, and at the
     * list's ends ONE_TRACK wraps just as ALL_TRACKS does.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Creator { AUTOMATIC }

    /**
     * Why the current track changes: MANUAL for a user's next, COMPLETED when a track ends.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The application context, kept by Builder and isExpandable so that an expansion on a
     * manager's thread can read feeds shipped as assets.
     */
    private static Context appContext;

    public String id;
    public String name;
    public String audioFolder;
    public String sourceActivity;
    public Creator creator = Creator.AUTOMATIC;
    public String description;
    public String version;
    public String category;
    public String author;
    public String language;
    public String imageUrl;
    public String linkUrl;
    public long creationTime;
    /**
     * When the tracks were last expanded; saving keeps it, so a saved file ages from that time.
     */
    public long timestamp;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * These four arrays run parallel to items and are rebuilt by add, so entry i of each describes
     * the track at index i. Each add makes new arrays, so a reference taken earlier keeps its old
     * contents.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Guarded by the instance lock, as are currentIndex and order.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Stays -1 only while the list is empty; the first add sets it to 0.
     */
    private int currentIndex = -1;
    /**
     * Shuffled play order: order[k] is the track index visited k-th. It is null in sequential mode
     * or after add, and playOrder() rebuilds it whenever its length no longer matches items.
     */
    private int[] order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Stores the application context rather than the one passed in, so a static field does not
     * hold on to a screen; a null context leaves any earlier value in place.
     */
    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Makes missing entries harmless: a null array, an index past its end or a null entry all give
     * "", so title or type arrays shorter than the file array never throw.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    /**
     * True if any entry of the arrays is a feed to expand. Reads only the resources.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Stored here as well, so an expander started after this check can still open asset feeds.
        keepContext(context);
        try {
            final String[] types = context.getResources().getStringArray(typesArrayRes);
            final String[] files = context.getResources().getStringArray(filesArrayRes);
            // Types are read through at(), so a file with no matching type entry is parsed with ""
            // and judged from its file string.
            for (int i = 0; i < files.length; i++) {
                if (AudioItem.Type.parse(at(types, i), files[i]).isExpandable()) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource array is logged and counts as nothing to expand.
            Log.w(TAG, e);
        }
        return false;
    }

    public static void logState() {
        Log.d(TAG, "merging playlists");
    }

    synchronized void add(AudioItem item) {
        items.add(item);
        files = append(files, item.uri);
        titles = append(titles, item.title);
        descriptions = append(descriptions, item.description);
        // The lowercased enum name, e.g. ASSET is stored as "asset".
        trackTypes = append(trackTypes, item.type.name().toLowerCase());
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        // Dropping the order means the next shuffled move builds a fresh order that includes the
        // new track.
        order = null;
    }

    private static String[] append(String[] values, String value) {
        final String[] result = Arrays.copyOf(values, values.length + 1);
        result[values.length] = value;
        return result;
    }

    /**
     * A copy taken under this playlist's lock, so matches and hasSameOrder compare stable lists
     * without touching items directly.
     */
    private synchronized List<String> uris() {
        final List<String> uris = new ArrayList<>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    /**
     * Same playlist by id; false for null.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Exactly this playlist: the same id, tracks and current track.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist that = (Playlist) other;
        // Only uris and their order count here, not titles or descriptions.
        return isSame(that) && uris().equals(that.uris()) && getCurrentIndex() == that.getCurrentIndex();
    }

    /**
     * The same tracks visited in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        // Arrays.equals treats two null orders as equal, so two sequential lists with the same
        // uris match, while a sequential and a shuffled one never do. Calling playOrder() on a
        // shuffled list with a stale order makes a new random order as a side effect.
        return other != null && uris().equals(other.uris()) && Arrays.equals(playOrder(), other.playOrder());
    }

    public synchronized int indexOf(AudioItem item) {
        // A null item makes the loop end at once, giving -1; tracks are compared with sameContent,
        // not identity.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i).sameContent(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // An index matches only when it is also valid, so -1 on an empty list is never current.
        return index == currentIndex && isValidIndex(index);
    }

    private synchronized int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Example: three tracks with order [2,0,1]; after a fourth add, order is null or length 3,
        // so a new four-entry order is made.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns it. At the end of the list it wraps when
     * a repeat mode is on; otherwise it stays and returns null. A completed track with ONE_TRACK
     * repeat stays current.
     */
    public synchronized AudioItem next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        // With ONE_TRACK, a track that ended is played again; a user's MANUAL next falls through
        // and moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        final int[] playOrder = playOrder();
        // The current index is first turned into its position in play order. Example: order
        // [2,0,1] and currentIndex 0 give position 1, plus one is 2, so currentIndex becomes
        // order[2] = 1. If the index is not in the order, positionOf gives -1 and the move goes to
        // position 0.
        int position = positionOf(playOrder, currentIndex) + 1;
        // Example: currentIndex 1 in the order above sits at position 2, so position 3 reaches the
        // size 3; with OFF, null is returned and currentIndex is unchanged, otherwise play
        // restarts at position 0.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return null;
            }
            position = 0;
        }
        currentIndex = playOrder != null ? playOrder[position] : position;
        return getCurrentItem();
    }

    /**
     * Moves to the previous track in play order and returns it. At the start it wraps when a
     * repeat mode is on and otherwise stays on the first track.
     */
    public synchronized AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        final int[] playOrder = playOrder();
        // Example: sequential list with currentIndex 0 gives -1; with OFF it stays at 0 and
        // returns the first track again, with a repeat mode it goes to the last index.
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = playOrder != null ? playOrder[position] : position;
        return getCurrentItem();
    }

    /**
     * With no play order the index is its own position; otherwise a linear search, and -1 when the
     * index is absent.
     */
    private static int positionOf(int[] playOrder, int index) {
        if (playOrder == null) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public synchronized void shuffle() {
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is kept out of the random part and put in front afterwards.
            // Example: four tracks with current 2 leave [0,1,3], shuffled e.g. to [3,0,1], then
            // [2,3,0,1].
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        // On an empty list or with an invalid current index, every index is shuffled and none is
        // placed first.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("format", 1);
        // A playlist never expanded (timestamp 0) is stamped with the time of saving, so fromJson
        // always finds a timestamp.
        json.put("timestamp", timestamp != 0 ? timestamp : System.currentTimeMillis());
        json.put("id", id);
        json.put("name", name);
        json.put("audioFolder", audioFolder);
        json.put("creator", creator.name());
        json.put("sourceActivity", sourceActivity);
        json.put("description", description);
        json.put("version", version);
        json.put("category", category);
        json.put("creationTime", creationTime);
        json.put("author", author);
        json.put("language", language);
        json.put("imageUrl", imageUrl);
        json.put("linkUrl", linkUrl);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // Only the current index and the modes are written; a shuffled order is not saved and is
        // made afresh after loading.
        json.put("currentIndex", currentIndex);
        json.put("playbackState", playbackState.name());
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // Fields that are null are not stored by JSONObject.put, which is why fromJson reads
            // optional fields with a null fallback.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
        // getLong makes the timestamp required: a file without it throws JSONException.
        playlist.timestamp = json.getLong("timestamp");
        playlist.audioFolder = json.optString("audioFolder", null);
        // valueOf throws IllegalArgumentException for an unknown name; PlaylistLoader.load reports
        // it as a file that is not a playlist.
        playlist.creator = Creator.valueOf(json.optString("creator", Creator.AUTOMATIC.name()));
        playlist.sourceActivity = json.optString("sourceActivity", null);
        playlist.description = json.optString("description", null);
        playlist.version = json.optString("version", null);
        playlist.category = json.optString("category", null);
        playlist.creationTime = json.optLong("creationTime");
        playlist.author = json.optString("author", null);
        playlist.language = json.optString("language", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.linkUrl = json.optString("linkUrl", null);
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.playbackState = AudioService.PlaybackState.valueOf(
                json.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            // uri and type are required and throw when missing; the other track fields default to
            // "" through optString.
            final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            // Going through add rebuilds the parallel arrays and sets the current index to 0 after
            // the first track.
            playlist.add(item);
        }
        // A stored index outside the loaded tracks is ignored, leaving 0, or -1 when there are no
        // tracks.
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        return playlist;
    }

    /**
     * Builds a playlist on the screen's side: a skeleton without tracks, or the tracks of the
     * resource arrays.
     */
    public static class Builder {
        public String id;
        public String sourceActivity;
        public Creator creator = Creator.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /**
         * Storing the context here lets a later PlaylistExpander open asset feeds.
         */
        public Builder(Context context) {
            keepContext(context);
        }

        /**
         * Replaces any arrays set before; the four arrays are matched by position, and only files
         * decides how many tracks are built.
         */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            return this;
        }

        /**
         * The name is left null. Feed entries are added as single items here, not expanded;
         * expansion is PlaylistExpander's job.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist(id, null);
            playlist.sourceActivity = sourceActivity;
            playlist.creator = creator;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                playlist.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.parse(at(types, i), files[i])));
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's internal storage, on a manager's thread.
     */
    public static class PlaylistLoader {
        public enum PlaylistStoreState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Written from the main thread to cancel a load.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * When the loaded playlist's tracks were expanded.
         */
        public volatile long timestamp;
        /**
         * Set by the constructor for saving or by a finished load; save needs it to be set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it
         * cannot be read as a playlist. A cancelled load returns with nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts does not touch the file and leaves state
            // CANCELLED.
            if (state == PlaylistStoreState.CANCELLED) {
                return;
            }
            state = PlaylistStoreState.LOADING;
            final File file = new File(context.getFilesDir(), filename);
            try {
                final byte[] data;
                try (FileInputStream in = new FileInputStream(file)) {
                    data = readAll(in);
                }
                // Cancellation is checked after each slow step, reading and parsing, so a load
                // cancelled mid-way returns without replacing playlist or timestamp.
                if (state == PlaylistStoreState.CANCELLED) {
                    return;
                }
                final Playlist loaded = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                if (state == PlaylistStoreState.CANCELLED) {
                    return;
                }
                playlist = loaded;
                timestamp = loaded.timestamp;
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                failed();
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                failed();
                throw e;
            }
        }

        /**
         * Never overwrites CANCELLED, so a cancel that races with a failure still reads as
         * cancelled.
         */
        private void failed() {
            if (state != PlaylistStoreState.CANCELLED) {
                state = PlaylistStoreState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the whole file or leaves the old one in place.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, saving ignores an earlier cancel and always runs.
            state = PlaylistStoreState.SAVING;
            final AtomicFile file = new AtomicFile(new File(context.getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                // The JSON is made before startWrite, so an encoding error leaves the file
                // untouched and out stays null.
                final byte[] data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                out = file.startWrite();
                out.write(data);
                // AtomicFile writes to a new file and replaces the old one only in finishWrite;
                // failWrite below discards the partial write so the old contents remain.
                file.finishWrite(out);
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException | IOException e) {
                if (out != null) {
                    file.failWrite(out);
                }
                state = PlaylistStoreState.FAILED;
                // A JSONException is wrapped so callers deal with one exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            // PENDING, FINISHED, FAILED and CANCELLED all count as not running.
            return state == PlaylistStoreState.LOADING || state == PlaylistStoreState.SAVING;
        }
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and returns all of it as one array; the stream
     * is not closed here.
     */
    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Builds the final playlist on a manager's thread from the resource tracks, replacing each
     * podcast entry by the items of its RSS feed (an http(s) address or an asset).
     */
    public static class PlaylistExpander {
        public String description;
        public String version;
        public String category;
        public String author;
        public String language;
        public String imageUrl;
        public String linkUrl;
        public long creationTime;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * id and name are fixed at construction; the metadata fields are public and may be set
         * before build.
         */
        private final String id;
        private final String name;
        /**
         * started and running are written by the building thread and cancelled by any thread, so
         * they are volatile to make each change seen by the others.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends the given tracks after those already set, in new arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Example: two tracks set and three added give arrays of five, the old entries at 0
            // and 1 and the new at 2 to 4. Missing or short input arrays are padded with ""
            // through at(), so the four columns always have equal length.
            final int count = this.files != null ? this.files.length : 0;
            final int added = files != null ? files.length : 0;
            final String[][] current = {this.files, this.titles, this.descriptions, this.trackTypes};
            final String[][] adding = {files, titles, descriptions, types};
            final String[][] result = new String[4][count + added];
            for (int column = 0; column < 4; column++) {
                for (int i = 0; i < count; i++) {
                    result[column][i] = at(current[column], i);
                }
                for (int i = 0; i < added; i++) {
                    result[column][count + i] = at(adding[column], i);
                }
            }
            this.files = result[0];
            this.titles = result[1];
            this.descriptions = result[2];
            this.trackTypes = result[3];
            return this;
        }

        /**
         * Returns the expanded playlist, or null when a feed cannot be read or the expansion was
         * cancelled.
         */
        public Playlist build() {
            // Both are set before any work, so isPending turns false even if the build fails at
            // once.
            started = true;
            running = true;
            try {
                final Playlist playlist = new Playlist(id, name);
                playlist.description = description;
                playlist.version = version;
                playlist.category = category;
                playlist.author = author;
                playlist.language = language;
                playlist.imageUrl = imageUrl;
                playlist.linkUrl = linkUrl;
                playlist.creationTime = creationTime;
                // Cancellation is checked before each entry; a cancel during a feed is also seen
                // inside readFeed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = AudioItem.Type.parse(at(trackTypes, i), files[i]);
                    // Expandable entries are replaced by the feed's items in feed order; other
                    // entries become one item each, so track indexes follow the feed contents, not
                    // the resource positions.
                    if (type.isExpandable()) {
                        readFeed(files[i], playlist);
                    } else {
                        playlist.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                playlist.timestamp = System.currentTimeMillis();
                // The timestamp is set even when cancelled, but a cancelled build returns null and
                // the playlist is dropped.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                Log.w(TAG, "Unable to expand " + id, e);
                return null;
            } finally {
                // Cleared in every outcome, so isRunning turns false after success, failure or
                // cancel.
                running = false;
            }
        }

        private void readFeed(String file, Playlist playlist) throws IOException, XmlPullParserException {
            InputStream in;
            HttpURLConnection connection = null;
            // Network uris are fetched over HTTP; anything else is opened as an asset, which needs
            // appContext to be set by Builder or isExpandable first.
            if (AudioItem.isNetworkUri(file)) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any answer other than 200 ends the whole expansion through build's catch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(file);
            }
            try {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the feed's XML
                // declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    final String tag = parser.getName();
                    // A closing item adds the item only if an enclosure gave it a uri; an item
                    // with no enclosure keeps "" and is skipped.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.uri.length() > 0) {
                            playlist.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Placeholder type until an enclosure's url is parsed for the real one.
                        item = new AudioItem("", "", "", AudioItem.Type.ASSET);
                    } else if (item != null && "enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                        // The type comes from the url alone, since feed items carry no type name.
                        item.type = AudioItem.Type.parse(null, item.uri);
                    } else if (item != null && "title".equals(tag)) {
                        // nextText reads the element's text and moves the parser to its end tag.
                        item.title = parser.nextText().trim();
                    } else if (item != null && "description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if (item == null && "description".equals(tag) && playlist.description == null) {
                        playlist.description = parser.nextText().trim();
                    } else if (item == null && "language".equals(tag) && playlist.language == null) {
                        playlist.language = parser.nextText().trim();
                    } else if (item == null && "category".equals(tag) && playlist.category == null) {
                        playlist.category = parser.nextText().trim();
                    }
                }
            } finally {
                // Runs on success, failure and cancel, releasing the stream and, for network
                // feeds, the connection.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Takes effect at the next entry or the next part of a feed.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending only before build starts and while not cancelled.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
