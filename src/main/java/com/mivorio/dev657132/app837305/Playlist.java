package com.mivorio.dev657132.app837305;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks with a current track, a play order for shuffling and a repeat mode. A
 * PlaylistExpander builds it from the screen's resource arrays; a PlaylistLoader saves it to and
 * loads it from a JSON file.
 */
public class Playlist {

    /**
     * OFF stops advance() and previous() at the ends of the play order. ALL_TRACKS wraps around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * The only value; it is saved and loaded by name.
     */
    public enum PlaylistSourceType { AUTOMATIC }

    /**
     * The track type (in a screen's _track_types array) of a remote M3U playlist, whose entries
     * become the tracks when the playlist is expanded. The other types are AudioItem.Stream names.
     */
    static final String TYPE_M3U = "m3u";

    /** The playlist's key (the expander's key): a playlist keeps it through loads and expansions. */
    public String id;
    /** The class name of the screen that owns the playlist. */
    public String ownerClassName;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String link;
    /** The asset folder of the asset tracks' uris (null: the uri is the asset path). */
    public String folder;
    public String packageName;
    public boolean autoPlay;
    public boolean continuousPlay;
    public PlaylistSourceType sourceType;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed in is kept. order is sized from it at construction, so the two must keep the
     * same size.
     */
    private final List<AudioItem> items;
    /** The item indexes in shuffled order, followed while shuffleMode is SHUFFLE. */
    private int[] order;
    /**
     * Valid values are -1 or an index of items.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity, so SHUFFLE before any shuffle() plays in list order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when the arrays hold a track whose type is expanded by the playlist manager. */
    public static boolean isExpandableFromResources(Context context, int typesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(typesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        // Only the type array decides. Counting stops at the shorter array.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_M3U.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares the player's playlist with its own. Playlists share no state
     * outside themselves, so there is nothing to bring in step.
     */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Gives null for any index out of range, -1 included.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of this very item (not of another item with the same uri), or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item
            // without a uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whichever instance or version of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist in the same play order. */
    public boolean isSameAs(Playlist other) {
        // Only id and order are compared, not the items or the current track.
        return isSamePlaylist(other) && Arrays.equals(order, other.order);
    }

    /** The same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Draws a new play order; the current track stays current. */
    public void shuffle() {
        // Only order changes, so currentIndex still names the same item.
        final List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < order.length; i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A track that ends is repeated with ONE_TRACK; past
     * the last track the order starts over with ALL_TRACKS. Returns false (and keeps the current
     * track) when there is no next track.
     */
    public boolean advance(AdvanceMode mode) {
        // With ONE_TRACK an ended track stays current, while a MANUAL advance still moves on. This
        // returns false when no track is current.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // With no current track, position() is -1, so this starts at the first track in play
        // order.
        int position = position() + 1;
        if (position >= items.size()) {
            // The isEmpty check keeps position 0 from being used on an empty list. With 3 items,
            // position 2 + 1 = 3 wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous track in play order, before the first one only with ALL_TRACKS. */
    public boolean previous() {
        // With no current track this is -2, which wraps to the last track with ALL_TRACKS and
        // otherwise returns false.
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            // With 3 items, position -1 wraps to 2.
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** The current track's place in play order (-1 with no current track). */
    private int position() {
        // A linear scan for currentIndex. It is -1 when the index is not in order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == currentIndex) {
                    return p;
                }
            }
            return -1;
        }
        // In SEQUENTIAL mode the play position is the item index.
        return currentIndex;
    }

    private int itemAt(int position) {
        // Maps a play position back to an item index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, or loads one with the file's time.
     * A cancel (state CANCELLED, set from another thread) is kept to the end of the work.
     */
    public static class PlaylistLoader {
        /** States of a loader's or an expander's work. */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set from another thread is seen by the loading thread.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; an unreadable JSON makes hasFailed(). */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            // openFileInput reads from the files folder, the same folder getFilesDir() names
            // below.
            final InputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Read after the contents. lastModified() gives 0 when the file cannot be found.
            timestamp = new File(context.getFilesDir(), filename).lastModified();
            try {
                // Decoded as UTF-8, the encoding save() writes.
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // A JSON error reaches the caller as an IOException, the only checked type save()
                // declares.
                throw new IOException(e);
            } finally {
                out.close();
            }
            finish(State.DONE);
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            // This is the playlist given to the constructor or the last one loaded, and null
            // before either.
            return playlist;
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

        private void finish(State end) {
            // CANCELLED is final: a load or save that finishes later does not overwrite a cancel.
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONArray tracks = new JSONArray();
            final JSONArray order = new JSONArray();
            for (int i = 0; i < p.items.size(); i++) {
                final AudioItem item = p.items.get(i);
                // JSONObject.put with a null value leaves the key out, and fromJson's
                // optString(..., null) reads a missing key back as null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("stream", item.stream.name()));
                // order is saved position by position, with as many entries as tracks.
                order.put(p.order[i]);
            }
            return new JSONObject().put("id", p.id).put("ownerClassName", p.ownerClassName)
                    .put("title", p.title).put("description", p.description).put("author", p.author)
                    .put("artwork", p.artwork).put("link", p.link).put("folder", p.folder)
                    .put("packageName", p.packageName).put("autoPlay", p.autoPlay)
                    .put("continuousPlay", p.continuousPlay)
                    .put("sourceType", p.sourceType == null ? null : p.sourceType.name())
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex)
                    .put("tracks", tracks).put("order", order);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            final JSONArray tracks = o.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject t = tracks.getJSONObject(i);
                // uri and stream are required; a missing one throws JSONException, and load() ends
                // FAILED.
                final AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), AudioItem.Stream.valueOf(t.getString("stream")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            // The constructor sets the identity order, which is overwritten below. The saved order
            // needs at least one entry per track.
            final Playlist p = new Playlist(items);
            final JSONArray order = o.getJSONArray("order");
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
            p.id = o.optString("id", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.artwork = o.optString("artwork", null);
            p.link = o.optString("link", null);
            p.folder = o.optString("folder", null);
            p.packageName = o.optString("packageName", null);
            // Required keys: a file without them fails to load.
            p.autoPlay = o.getBoolean("autoPlay");
            p.continuousPlay = o.getBoolean("continuousPlay");
            p.sourceType = o.has("sourceType") ? PlaylistSourceType.valueOf(o.getString("sourceType")) : null;
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
            // Restored as saved, -1 included.
            p.currentIndex = o.getInt("currentIndex");
            return p;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays (track file, title, description, type).
     * build() takes the tracks as they are; expand() also replaces each M3U track by the entries
     * of the remote playlist it names.
     */
    public static class PlaylistExpander {
        /** Becomes the playlist's id. */
        public String key;
        /** Becomes the playlist's ownerClassName. */
        public String owner;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String link;
        public String packageName;
        public boolean autoPlay;
        public boolean continuousPlay;
        public PlaylistSourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that cancel() from another thread stops expand() between tracks.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * Empty until addTracks, so build() and expand() give an empty playlist.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        public PlaylistExpander(Context context) {
            // Only this constructor sets packageName; the other leaves it null.
            packageName = context.getPackageName();
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * The arrays are indexed by the file's position, so titles, descriptions and types must
         * each be at least as long as files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist of the tracks as they are (M3U tracks left out). */
        public Playlist build() {
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                // M3U tracks are dropped, since reading them takes the network.
                if (!TYPE_M3U.equals(types[i])) {
                    addTrack(items, i);
                }
            }
            return playlist(items);
        }

        /**
         * The playlist with each M3U track replaced by its entries (remote files, titled by their
         * #EXTINF lines). Null when a remote playlist cannot be read or the expander is cancelled.
         */
        public Playlist expand() {
            state = PlaylistLoader.State.RUNNING;
            final List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // A cancel is seen between tracks; a remote playlist already being read is read to
                // its end.
                for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                    if (!TYPE_M3U.equals(types[i])) {
                        addTrack(items, i);
                        continue;
                    }
                    final BufferedReader m3u = new BufferedReader(
                            new InputStreamReader(new URL(files[i]).openStream(), "UTF-8"));
                    try {
                        String entryTitle = null;
                        for (String line; (line = m3u.readLine()) != null; ) {
                            line = line.trim();
                            if (line.startsWith("#EXTINF:")) {
                                // The title is the text after the first comma: "#EXTINF:123,Artist
                                // - Song" gives "Artist - Song". With no comma, indexOf is -1 and
                                // the whole line is kept.
                                entryTitle = line.substring(line.indexOf(',') + 1);
                            } else if (line.length() > 0 && !line.startsWith("#")) {
                                // An entry without #EXTINF is titled by its own uri. Every entry
                                // takes the M3U track's description.
                                items.add(new AudioItem(line, entryTitle != null ? entryTitle : line,
                                        descriptions[i], AudioItem.Stream.FILE));
                                // A title applies only to the entry that follows it.
                                entryTitle = null;
                            }
                        }
                    } finally {
                        m3u.close();
                    }
                }
            } catch (IOException e) {
                // One unreadable remote playlist fails the whole expansion, and the tracks
                // gathered so far are dropped.
                state = PlaylistLoader.State.FAILED;
                return null;
            }
            // A cancel discards the tracks gathered so far.
            if (state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.State.DONE;
            return playlist(items);
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        private void addTrack(List<AudioItem> items, int i) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.Stream.valueOf(types[i].toUpperCase(Locale.US))));
        }

        private Playlist playlist(List<AudioItem> items) {
            final Playlist p = new Playlist(items);
            p.id = key;
            p.ownerClassName = owner;
            p.title = title;
            p.description = description;
            p.author = author;
            p.artwork = artwork;
            p.link = link;
            p.packageName = packageName;
            p.autoPlay = autoPlay;
            p.continuousPlay = continuousPlay;
            p.sourceType = sourceType;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Only SHUFFLE draws an order. No track is current yet in either mode.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }
}
