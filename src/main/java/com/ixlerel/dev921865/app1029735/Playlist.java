/*
 * Holds a screen's tracks and the current one, and moves through them in play order. That order is
 * the item order, or a shuffled list of item indices while shuffleMode is SHUFFLE, and next and
 * previous wrap around at the ends. PlaylistBuilder creates a playlist from resource arrays and
 * fetches podcast feeds over the network. PlaylistLoader saves a playlist to a private JSON file
 * and restores it. The index and order methods are synchronized on the playlist, but the public
 * mode and state fields are not guarded by that lock.
 */
package com.ixlerel.dev921865.app1029735;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen and the one being played. A screen's tracks come from four parallel string
 * arrays (files, titles, descriptions, track types). A track type is "asset", "remote" or
 * "live_stream" (an AudioItem.Source), or "podcast": a feed URL that expands into its episodes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the player moves on. */
    public enum AdvanceReason { MANUAL }

    static final String TYPE_PODCAST = "podcast";

    public String id;
    public String name;
    /** The asset folder that asset tracks are in. */
    public String folder;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The play order while shuffled: the items' indices, from the track that was current when shuffled. */
    private List<Integer> shuffledOrder;

    Playlist(List<AudioItem> items) {
        // The given list is held as it is; build() and load each pass in a fresh list.
        this.items = items;
        // Starts at the first track, or at -1 for an empty list, where getCurrentItem then returns
        // null.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Whether the screen's tracks hold a podcast feed, which must be fetched to list its episodes. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Stops at the shorter array, so a type without a matching file is ignored; a podcast
        // entry with an empty file string does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; a playlist needs no setting up. */
    public static void ensureInitialized() {
    }

    public synchronized int size() {
        return items.size();
    }

    /** Null for an index that holds no item. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // No range check is made; an index outside the items makes getCurrentItem return null, and
        // the next step starts from an end of the play order.
        currentIndex = index;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of that very item. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares identity, so an equal item from another copy of the playlist is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match; items with a null uri are skipped, and a null argument
            // never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, though perhaps another copy of it. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id is never the same as any playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Object other) {
        return this == other;
    }

    /** Whether both play the same tracks in the same play order. */
    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // A size mismatch fails at once; two empty playlists pass this check and compare equal.
        if (other == null || other.size() != items.size()) {
            return false;
        }
        // In SHUFFLE mode without a fitting shuffled order, this call shuffles, and that applies
        // to the other playlist too.
        List<Integer> order = playOrder();
        List<Integer> otherOrder = other.playOrder();
        for (int i = 0; i < items.size(); i++) {
            // Items are matched position by position in play order with AudioItem.isSameAs, so the
            // same tracks shuffled differently do not match.
            if (!items.get(order.get(i)).isSameAs(other.getItem(otherOrder.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a random play order; the items keep their places and the current track stays current. */
    public synchronized void shuffle() {
        // Starts from a fresh list of 0 to size-1, so any earlier shuffled order is discarded.
        shuffledOrder = itemOrder();
        Collections.shuffle(shuffledOrder);
        if (isValidIndex(currentIndex)) {
            // Moves the current index to the front: with items 0 to 3, current 2 and a shuffle of
            // [3,2,0,1], the swap gives [2,3,0,1], so the current track begins the shuffled run.
            Collections.swap(shuffledOrder, 0, shuffledOrder.indexOf(currentIndex));
        }
    }

    /** The items' indices in the order they play: shuffled while the mode is SHUFFLE, else their own. */
    private synchronized List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose length no longer matches the items, is rebuilt by
            // shuffling; otherwise the same shuffled order is kept across calls.
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // Outside SHUFFLE, a new list is built on each call, and the stored shuffled order is kept
        // for when SHUFFLE is set again.
        return itemOrder();
    }

    /** The items' own indices, first to last. */
    private List<Integer> itemOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Whether the current track is the last in play order. */
    public synchronized boolean isLastInOrder() {
        List<Integer> order = playOrder();
        // order.get gives an Integer and currentIndex is an int, so == unboxes and compares
        // values; an empty playlist is never at its last track.
        return !order.isEmpty() && order.get(order.size() - 1) == currentIndex;
    }

    /** Moves to the next track in play order, from the last to the first. */
    public synchronized boolean next(AdvanceReason reason) {
        // Returns false only for an empty playlist.
        return step(1);
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public synchronized boolean previous() {
        return step(-1);
    }

    private boolean step(int by) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // This is the current track's position in play order, which differs from its item index
        // while shuffled.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // When the current index is not in the order, for example -1, next lands on the first
            // track in play order and previous on the last.
            position = by > 0 ? -1 : 0;
        }
        // Adding order.size() keeps the sum non-negative before the modulo: with 4 tracks,
        // previous from position 0 gives (0-1+4)%4 = 3, and next from position 3 gives (3+1+4)%4 =
        // 0.
        currentIndex = order.get((position + by + order.size()) % order.size());
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays. A podcast entry is fetched here, so a builder
     * given one must run off the main thread; cancel() stops it between tracks.
     */
    public static class PlaylistBuilder {

        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String folder;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so other threads can poll isPending, isRunning and isCancelled
         * while addTracks runs on a worker.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Leaves id, name and folder null until the public fields are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // The loop runs over files.length, so titles and track types need at least as many
                // entries, and descriptions too wherever a track is not a podcast; otherwise an
                // ArrayIndexOutOfBoundsException escapes. A cancel takes effect before the next
                // track.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PODCAST.equals(trackTypes[i])) {
                        addEpisodes(files[i], titles[i]);
                    } else {
                        // The type is upper-cased to match AudioItem.Source names, so
                        // "live_stream" maps to LIVE_STREAM; Locale.US keeps the result
                        // independent of the device language, and an unknown type throws
                        // IllegalArgumentException out of addTracks.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.valueOf(trackTypes[i].toUpperCase(Locale.US))));
                    }
                }
            } finally {
                // Set back to false even when a track throws.
                running = false;
            }
            return this;
        }

        /** Adds the audio episodes of an RSS feed, in the feed's order; the show's title is their album. */
        private void addEpisodes(String feedUrl, String showTitle) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work it out from the document itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // getName is null for text events, and the tag comparisons treat that as no
                    // match.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each episode starts with no URI, an empty title and description, and the
                        // show title as its album, and its child tags fill it in.
                        episode = new AudioItem(null, "", "", AudioItem.Source.REMOTE);
                        episode.album = showTitle;
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next call continues after the element.
                        episode.title = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                        String type = parser.getAttributeValue(null, "type");
                        // An enclosure with no type is taken, while one with a type must be audio;
                        // a later matching enclosure in the same item replaces the earlier URL.
                        if (type == null || type.startsWith("audio/")) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Only items that got an audio URL are kept, in the order the feed lists
                        // them.
                        if (episode != null && episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Episodes added before the failure stay, and later tracks are still added, but
                // build() returns null once this flag is set.
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The playlist, empty when no tracks were added, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The items are copied, so later addTracks calls leave an already built playlist
            // unchanged.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Stays false once addTracks has started, and is true until then even if cancel() was
            // called.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as a private JSON file, stamped with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum FileState { NONE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED value written from another thread is seen by load's read
         * loop between buffers.
         */
        public volatile FileState state = FileState.NONE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops as soon as state turns CANCELLED; the partial text is then dropped
                // by the early return below.
                for (int n; (n = in.read(buffer)) > 0 && state != FileState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = FileState.FAILED;
                // Marked FAILED before rethrowing, so hasFailed() is also true when the call
                // throws.
                throw e;
            }
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file lacking timestamp, items, origin or the mode names leaves the loader
                // FAILED instead of throwing; timestamp may already hold the new value at that
                // point.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                // playlist is replaced only after every track has parsed, so after a failed load
                // read() still returns the earlier playlist. The restored playlist starts at its
                // first track, because the current index and the shuffled order are not written by
                // save.
                playlist = new Playlist(items);
                playlist.id = string(json, "id");
                playlist.name = string(json, "name");
                playlist.folder = string(json, "folder");
                playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            }
        }

        /** The playlist that load read. */
        public Playlist read(Context context) {
            // Null until a load succeeds, unless the loader was built with a playlist; the context
            // is not read.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // Putting a null value into a JSONObject drops the key, and string() reads a
                    // missing key back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                // The stamp is taken just before writing and kept in timestamp, so the loader
                // reports the time of this save.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("origin", playlist.origin.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks);
                // Written as UTF-8 to match the decoding in load.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // Wrapped so that callers of save only handle IOException, with the loader already
                // marked FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // A missing key and an explicit JSON null both give null, so saved null fields come
            // back as null instead of a text form of null.
            return json.isNull(key) ? null : json.getString(key);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }
    }
}
