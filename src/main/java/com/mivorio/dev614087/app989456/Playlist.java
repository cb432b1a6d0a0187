/*
 * Keeps a screen's tracks in two lists: items in insertion order, and order, a permutation of
 * their indexes used as the play order while shuffling. currentIndex is an item index or -1, never
 * an order position; next() and previous() turn it into a position, step, wrap under ALL_TRACKS
 * and turn it back. PlaylistExpander builds a playlist from parallel resource arrays, replacing
 * RSS feed entries by their items, and PlaylistLoader writes a playlist as JSON to a private file
 * and reads it back, modes and current track included. Both helpers keep a LoadState that a cancel
 * from another thread fixes for good.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, in resource order, with the current track, the shuffled play order and
 * the shuffle and repeat modes. Its id is the asset folder of the screen's tracks, so a playlist
 * expanded from a screen's resources is the same playlist as the one built from them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: build() replaces feed entries by the feed's items. NONE: they stay entries. */
    public enum ExpandMode { AUTOMATIC, NONE }

    /**
     * Static and created lazily by initialize(), so all playlists draw their shuffles from one
     * generator.
     */
    private static Random random;

    public String id;
    public String name;
    /** The asset folder of the asset tracks. */
    public String folder;
    /** The screen the playlist belongs to. */
    public String ownerClassName;
    /** The feed's channel data. */
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this playlist, as the screen last saw it. */
    public volatile AudioService.State playerState = AudioService.State.Stopped;
    /**
     * items and order grow together in add(), so order holds each index from 0 to size-1 exactly
     * once; shuffle() only permutes it, and fromJson restores it as saved.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order when shuffled: item indexes. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex accepts any value, and the getters treat an
     * invalid one as none.
     */
    private volatile int currentIndex = -1;

    /** Readies the random source of shuffle(). */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when an entry of the screen's resource arrays is a feed, to be expanded. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Pairs are read up to the shorter array; a type name that is not a TrackType constant
        // makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Only a valid index matches, so -1 against a current -1 gives false.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same id: the same screen's playlist, before or after expanding. Null is no playlist. */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists with null ids are never the same, not even as each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same play order. */
    public boolean isIdentical(Object other) {
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other));
    }

    public boolean hasSameOrder(Playlist other) {
        // The walk goes through order whatever the shuffle mode, so two playlists match only when
        // their order lists pick the same items at every position.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).isSameItem(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        initialize();
        // Example: order [0,1,2,3] with current 2 shuffles to [3,2,0,1]; 2 is removed by value
        // through Integer.valueOf, not the remove-at-index overload, and put first, giving
        // [2,3,0,1]. With no current track the shuffled order stays as it fell.
        Collections.shuffle(order, random);
        if (currentIndex >= 0 && order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    private int position() {
        // In shuffle mode the position is where the current item sits in order, e.g. current 2 in
        // [2,3,0,1] is position 0; otherwise the item index is the position.
        return currentIndex < 0 ? -1 : shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private boolean moveTo(int position) {
        // Stepping past either end fails and leaves the current track unchanged unless all tracks
        // repeat; then -1 wraps to the last position and size to the first, e.g. next from
        // position 2 of 3 goes to 0.
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = position < 0 ? items.size() - 1 : 0;
        }
        // When shuffling, the position is turned back into an item index through order.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
        return true;
    }

    /**
     * Moves to the next track in play order; false at the end unless all tracks repeat. An ended
     * track that repeats on its own stays current.
     */
    public boolean next(AdvanceMode mode) {
        // Only an automatic advance honours ONE_TRACK; a manual next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track position() is -1, so next() starts at the first position in play
        // order.
        return moveTo(position() + 1);
    }

    /** Moves to the previous track in play order; false at the start unless all tracks repeat. */
    public boolean previous() {
        // With no current track this asks for position -2, which fails unless all tracks repeat,
        // when it wraps to the last position.
        return moveTo(position() - 1);
    }

    private void add(AudioItem item) {
        // The index is appended before the item so it equals the old size, keeping order a
        // permutation; a new item goes last in play order even after a shuffle.
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a playlist from a screen's resource arrays (Context constructor) or, in a playlist
     * manager, from the arrays for the playlist with the given id, fetching each feed entry's items.
     */
    public static class PlaylistExpander {
        /**
         * Becomes both the id and the folder of the built playlist; the Context constructor leaves
         * it null for the caller to set.
         */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        /**
         * Starts as the app label or the given name; a feed's channel title replaces it during
         * build().
         */
        private String name;
        /**
         * Each entry holds file, title, description and type, in that order.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile so that cancel() from another thread is seen by build() and readFeed() on the
         * worker.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
            this.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander addResources(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArr), res.getStringArray(titlesArr), res.getStringArray(descriptionsArr), res.getStringArray(typesArr));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel, and each of the others must be at least as long as
            // files.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The playlist, or null when cancelled or when a feed cannot be fetched or read. */
        public Playlist build() {
            setState(PlaylistLoader.LoadState.RUNNING);
            Playlist playlist = new Playlist();
            for (String[] entry : entries) {
                // The type is parsed before the cancel check, so an unknown type name throws even
                // in a cancelled build.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(entry[3]);
                // Cancel is checked once per entry; a feed being read also stops at its own check
                // in readFeed().
                if (isCancelled()) {
                    return null;
                }
                // Non-feed entries, and feeds when expanding is off, become one item each; a feed
                // entry adds its items in its place, so resource order is kept.
                if (type != AudioItem.TrackType.FEED || expandMode != ExpandMode.AUTOMATIC) {
                    playlist.add(new AudioItem(type, entry[0], entry[1], entry[2]));
                } else if (!readFeed(entry[0], playlist)) {
                    setState(PlaylistLoader.LoadState.FAILED);
                    return null;
                }
            }
            // The fields are copied after the loop because readFeed() may have changed the
            // expander's name, author, image, description and link.
            playlist.id = playlist.folder = path;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling after the items are in place gives a random order with no current track to
            // put first yet.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Ignored after a cancel, since setState() keeps CANCELLED.
            setState(PlaylistLoader.LoadState.DONE);
            return playlist;
        }

        /** Adds the items (enclosures) of an RSS feed; its channel data fills the playlist fields. */
        private boolean readFeed(String url, Playlist playlist) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName() keeps a tag's prefix, so names such as
                // itunes:image are matched as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(connection.getInputStream(), null);
                // text holds the latest text event since the last start tag, which clears it, so
                // at an end tag it carries the most recent text read inside that element.
                String text = null, title = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                // A cancel ends the loop early, and the method still returns true with the items
                // read so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.START_TAG) {
                        text = null;
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = itemDescription = enclosure = null;
                        } else if ("enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && !inItem) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event != XmlPullParser.END_TAG) {
                        // Events other than text, start and end tags, such as the document start,
                        // are skipped.
                        continue;
                    } else if (inItem) {
                        if ("title".equals(tag)) {
                            title = text;
                        } else if ("description".equals(tag)) {
                            itemDescription = text;
                        } else if ("item".equals(tag)) {
                            inItem = false;
                            // Items without an enclosure URL are dropped.
                            if (enclosure != null) {
                                playlist.add(new AudioItem(AudioItem.TrackType.REMOTE, enclosure, title, itemDescription));
                            }
                        }
                    } else if (parser.getDepth() == 3) {
                        if ("title".equals(tag)) {
                            name = text;
                        } else if ("description".equals(tag)) {
                            description = text;
                        } else if ("link".equals(tag)) {
                            link = text;
                        } else if ("itunes:author".equals(tag)) {
                            author = text;
                        }
                    } else if ("url".equals(tag)) {
                        imageUrl = text;
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void setState(PlaylistLoader.LoadState newState) {
            // CANCELLED is final: later state changes are dropped.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads a saved playlist back from a private file (open, then readPlaylist) or saves one to it
     * with the save time (the Playlist constructor, then save).
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** The save time of the file read or written, in ms since the epoch. */
        public long timestamp;
        /**
         * Null until open() succeeds, unless it was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; unreadable contents leave the loader failed. */
        public void open(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads to the end of the stream; the whole file is held in memory and decoded as
                // UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public Playlist readPlaylist(Context context) {
            // Null when open() failed, or never ran, on a loader built without a playlist.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            // The save time is taken before writing and stored in the file too, so timestamp
            // matches what open() reads back.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8"));
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // JSON errors are passed on as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description));
            }
            // order and currentIndex are saved as they are, so a shuffled playlist reopens with
            // the same play order and track; org.json drops a key whose value is null, which
            // optString(..., null) in fromJson reads back as null.
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName).put("author", p.author).put("imageUrl", p.imageUrl)
                    .put("description", p.description).put("link", p.link).put("items", items)
                    .put("order", new JSONArray(p.order)).put("currentIndex", p.currentIndex)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.description = json.optString("description", null);
            p.link = json.optString("link", null);
            // items, order, currentIndex and both mode names are required: a missing one throws
            // JSONException, and an unknown mode or type name throws IllegalArgumentException from
            // valueOf.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Items are added directly, not through add(), so the play order comes only from
                // the saved array.
                p.items.add(new AudioItem(AudioItem.TrackType.valueOf(item.getString("type")), item.optString("uri", null),
                        item.optString("title", null), item.optString("description", null)));
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            p.currentIndex = json.getInt("currentIndex");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return p;
        }
    }
}
