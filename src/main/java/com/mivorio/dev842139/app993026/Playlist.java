package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list of tracks with a current track and the repeat and shuffle modes that decide where next()
 * and previous() go. One instance is shared by a screen and AudioService while the screen's list
 * plays, so the current index and player state seen by both are the same.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC lists are rebuilt from their sources on their own (when the saved file is stale),
     * MANUAL ones only when asked to.
     */
    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL is the user asking for the next track; AUTOMATIC is the player moving on at the end of
     * a track, which is where repeat-one and the end of a list without repeat apply.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Every playlist still referenced, for logPlaylists(); weak so that logging keeps none alive.
     */
    private static final Set<Playlist> livePlaylists =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>()));
    private static final Random random = new Random();

    /**
     * Identifies the list across rebuilds: a list built from a saved file or by expanding keeps
     * the id of the one it replaces, so isSamePlaylist() tells the service's copy from another
     * screen's list.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String artwork;
    public String copyright;
    public String category;
    /**
     * Asset folder that asset track uris are relative to; null or empty for the assets root.
     */
    public String folder;
    /**
     * The screen that shows this list, which the player's notification reopens.
     */
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The player's state (an AudioService.State) while the service holds this list, Stopped
     * before. It belongs to the running player, so the playlist file does not keep it.
     */
    public Enum<?> playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * Play order under SHUFFLE: order[position] is an index into items. SEQUENTIAL ignores it, so
     * switching shuffle off and on again comes back to the same order.
     */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        livePlaylists.add(this);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item, or null for an index outside the list
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current track's index, or -1 before any track was chosen
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of the first item that matches the given one, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with this uri, or -1
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one in play order (the first one when none is
     * current). The user's next always moves on, wrapping from the last track to the first. The
     * player's automatic advance stays on the track under repeat-one, and at the end of the list
     * wraps under repeat-all but stops under repeat off.
     *
     * @return false if there is nothing to play next: an empty list, or an automatic advance past
     *         the last track with repeat off (the current index then stays on the last track)
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, wrapping from the first track (or
     * from none) to the last. Only the user goes back, so repeat modes do not apply.
     *
     * @return false for an empty list
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track, so shuffling while a
     * track plays goes on through every other track once before the order ends.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices, random);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Same playlist means the same list identity (id), though tracks, order or current index may
     * differ, e.g. the service's copy and the one just loaded from the file.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Equal means the same playlist with the same tracks and the same current track, so nothing
     * has to be carried over from one to the other.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.currentIndex != currentIndex || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A list is expandable when one of its entries is a feed, which has to be fetched to know its
     * tracks; such lists are built by the playlist manager and kept in a file.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < trackTypes.length; i++) {
            if (AudioItem.TrackType.fromName(trackTypes[i]) == AudioItem.TrackType.FEED && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs every playlist still in memory, to trace which copies the screens and the service
     * hold.
     */
    static void logPlaylists() {
        synchronized (livePlaylists) {
            for (Playlist playlist : livePlaylists) {
                Log.d(TAG, playlist.id + ": " + playlist.size() + " tracks, current " + playlist.currentIndex
                        + ", " + playlist.playerState);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     * Screens build lists without feeds on the main thread; the playlist managers build lists
     * with feeds on their worker thread, where cancel() may stop a build from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String artwork;
        public String copyright;
        public String category;
        public String folder;
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> entries = new ArrayList<>();
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        /**
         * The feed being read, so that cancel() can close it and end a blocked read.
         */
        private volatile HttpURLConnection connection;

        /**
         * For a screen building its own list; the screen owns the list unless told otherwise.
         */
        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /**
         * For a playlist manager rebuilding a list it holds, under the same id.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one entry per file; the type strings are those of AudioItem.TrackType. Feeds are
         * only fetched by build().
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(trackTypes[i])));
            }
            return this;
        }

        /**
         * Makes the playlist. Each feed entry is fetched over HTTP on the calling thread and
         * becomes one track per feed item with an enclosure; every other entry is one track. The
         * id defaults to the name, so a list a screen rebuilds keeps its identity.
         *
         * @return the playlist, or null if cancelled or if a feed could not be read, so a manager
         *         reports the expansion as cancelled or failed and the list it has stays
         */
        public Playlist build() {
            if (!setState(PlaylistFile.State.PENDING, PlaylistFile.State.RUNNING)) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (entry.trackType == AudioItem.TrackType.FEED) {
                        readFeed(entry.uri, tracks);
                    } else {
                        tracks.add(entry);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (setState(PlaylistFile.State.RUNNING, PlaylistFile.State.FAILED)) {
                    Log.w(TAG, "Could not expand a feed", e);
                }
                return null;
            }
            if (!setState(PlaylistFile.State.RUNNING, PlaylistFile.State.FINISHED)) {
                return null;
            }

            Playlist playlist = new Playlist(tracks);
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.updateMode = updateMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Reads an RSS feed, adding a track for each item that has an enclosure.
         */
        private void readFeed(String url, List<AudioItem> tracks) throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
            connection = feedConnection;
            try {
                // cancel() may have come before the connection was visible to it
                if (isCancelled()) {
                    return;
                }
                InputStream in = feedConnection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem track = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        if ("item".equals(tag)) {
                            track = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                        } else if (track != null && "enclosure".equals(tag)) {
                            track.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && track != null) {
                        if ("title".equals(tag)) {
                            track.title = text;
                        } else if ("description".equals(tag)) {
                            track.description = text;
                        } else if ("item".equals(tag)) {
                            if (track.uri != null) {
                                tracks.add(track);
                            }
                            track = null;
                        }
                    }
                }
            } finally {
                connection = null;
                feedConnection.disconnect();
            }
        }

        /**
         * Stops a build that is pending or running; a running feed read is closed at once.
         */
        public void cancel() {
            synchronized (this) {
                state = PlaylistFile.State.CANCELLED;
            }
            HttpURLConnection feedConnection = connection;
            if (feedConnection != null) {
                feedConnection.disconnect();
            }
        }

        /**
         * Moves from one state to the next unless cancel() came in between.
         */
        private synchronized boolean setState(PlaylistFile.State from, PlaylistFile.State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }
    }

    /**
     * A playlist kept as JSON in app-private storage, with the time it was written. load() reads
     * the file and its timestamp, so a manager can judge the age before read() builds the list;
     * save() writes the playlist given to the constructor. Another thread stops a load by setting
     * state to CANCELLED.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * When the file was written, in System.currentTimeMillis() time.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A cancelled load returns without a result and leaves the state
         * CANCELLED.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            if (!setState(State.PENDING, State.RUNNING)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                setState(State.RUNNING, State.FINISHED);
            } catch (JSONException e) {
                setState(State.RUNNING, State.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                setState(State.RUNNING, State.FAILED);
                throw e;
            }
        }

        /**
         * Builds the playlist that load() read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(jsonItem, "uri"), optString(jsonItem, "title"),
                            optString(jsonItem, "description"), AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
                    item.artist = optString(jsonItem, "artist");
                    item.album = optString(jsonItem, "album");
                    item.year = optString(jsonItem, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = optString(json, "id");
                loaded.name = optString(json, "name");
                loaded.title = optString(json, "title");
                loaded.description = optString(json, "description");
                loaded.imageUrl = optString(json, "imageUrl");
                loaded.author = optString(json, "author");
                loaded.artwork = optString(json, "artwork");
                loaded.copyright = optString(json, "copyright");
                loaded.category = optString(json, "category");
                loaded.folder = optString(json, "folder");
                loaded.ownerClassName = optString(json, "ownerClassName");
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray jsonOrder = json.getJSONArray("order");
                for (int i = 0; i < loaded.order.length; i++) {
                    loaded.order[i] = jsonOrder.getInt(i);
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("trackType", item.trackType.name());
                    jsonItems.put(jsonItem);
                }
                JSONArray jsonOrder = new JSONArray();
                for (int index : playlist.order) {
                    jsonOrder.put(index);
                }
                timestamp = System.currentTimeMillis();
                json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("copyright", playlist.copyright);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("updateMode", playlist.updateMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("order", jsonOrder);
                json.put("items", jsonItems);

                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                setState(State.RUNNING, State.FINISHED);
            } catch (JSONException e) {
                setState(State.RUNNING, State.FAILED);
                throw new IOException("Could not write " + filename, e);
            } catch (IOException e) {
                setState(State.RUNNING, State.FAILED);
                throw e;
            }
        }

        /**
         * A null string is left out of the file (JSONObject.put drops it) and comes back as null.
         */
        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        /**
         * Moves from one state to the next unless another thread set the state to CANCELLED.
         */
        private boolean setState(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
