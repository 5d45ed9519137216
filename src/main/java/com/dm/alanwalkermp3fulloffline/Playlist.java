package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The tracks of one playlist with its play order, modes and current track. A playlist is built
 * from the track resource arrays (Builder, PlaylistExpander) or read back from the JSON file that
 * PlaylistLoader writes.
 */
public class Playlist {
    public enum Type { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: MANUAL for the user's next button, TRACK_ENDED when AudioService
     * finishes a track.
     */
    public enum Trigger { MANUAL, TRACK_ENDED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public Type type = Type.AUTOMATIC;
    /**
     * The id is the last path segment of the folder, so a playlist rebuilt later keeps its id.
     */
    public String id = "", title = "", folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int startIndex = 0;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean autoAdvance = true;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes, used while shuffleMode is SHUFFLE. Null until shuffle().
     */
    public ArrayList<Integer> shuffleOrder = null;
    /**
     * Not saved: a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String sourceName, sourceId;
    public int sourceFlags;

    private int currentIndex = -1;

    private Playlist() {}

    /**
     * Makes the playlist that {@code loader} read from its file. Everything comes from the file,
     * so {@code context} is not needed.
     *
     * @throws IllegalStateException when the loader holds no loaded playlist
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        if (loaded == null) {
            throw new IllegalStateException("The loader holds no playlist");
        }
        type = loaded.type;
        id = loaded.id;
        title = loaded.title;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        startIndex = loaded.startIndex;
        repeatMode = loaded.repeatMode;
        autoAdvance = loaded.autoAdvance;
        items = new ArrayList<>(loaded.items);
        shuffleOrder = loaded.shuffleOrder != null ? new ArrayList<>(loaded.shuffleOrder) : null;
        sourceName = loaded.sourceName;
        sourceId = loaded.sourceId;
        sourceFlags = loaded.sourceFlags;
        currentIndex = loaded.currentIndex;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * @return the item at {@code index}, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the current track's index, or -1 when there is none
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return the uri of the item at {@code index}, or null for an invalid index
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in the play order. A track that ended under ONE_TRACK repeat stays
     * current. At the end of the order a MANUAL trigger or ALL_TRACKS repeat wraps to the start,
     * while an ended track under any other repeat mode stops there. Without a current track the
     * first in the order becomes current.
     *
     * @return false when there is nothing to move to, and playback should stop
     */
    public boolean next(Trigger trigger) {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.TRACK_ENDED
                && isValidIndex(currentIndex)) {
            return true;
        }
        boolean shuffled = usesShuffleOrder();
        int position = positionOf(currentIndex, shuffled);
        if (position < 0) {
            currentIndex = indexAt(0, shuffled);
        } else if (position + 1 < size) {
            currentIndex = indexAt(position + 1, shuffled);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || trigger != Trigger.TRACK_ENDED) {
            currentIndex = indexAt(0, shuffled);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in the play order, wrapping from the first to the last. Without
     * a current track the first in the order becomes current.
     *
     * @return false only for an empty playlist
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        boolean shuffled = usesShuffleOrder();
        int position = positionOf(currentIndex, shuffled);
        if (position < 0) {
            currentIndex = indexAt(0, shuffled);
        } else if (position == 0) {
            currentIndex = indexAt(size - 1, shuffled);
        } else {
            currentIndex = indexAt(position - 1, shuffled);
        }
        return true;
    }

    /**
     * Makes a new random shuffleOrder over all items.
     */
    public void shuffle() {
        int size = size();
        ArrayList<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * True when {@code other} is the same playlist (same id and folder), also when one of them was
     * rebuilt or loaded again.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(folder, other.folder);
    }

    /**
     * True when the playlist is expanded from the resources by Audio615469_PlaylistManager and
     * kept in a file, rather than built directly.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static void ensureInitialized() {
        // Nothing to do: Playlist has no static state, everything is set up per instance.
    }

    /**
     * True when shuffleMode is SHUFFLE and shuffleOrder is a permutation of this playlist's
     * indexes; otherwise the play order is sequential.
     */
    private boolean usesShuffleOrder() {
        ArrayList<Integer> order = shuffleOrder;
        int size = size();
        if (shuffleMode != ShuffleMode.SHUFFLE || order == null || order.size() != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer index : order) {
            if (index == null || !isValidIndex(index) || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    private int indexAt(int position, boolean shuffled) {
        return shuffled ? shuffleOrder.get(position) : position;
    }

    /**
     * @return the position of {@code index} in the play order, or -1 for an invalid index
     */
    private int positionOf(int index, boolean shuffled) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffled ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Makes track {@code i} from the track resource arrays; a missing entry is "".
     */
    private static AudioItem makeItem(String[] names, String[] titles, String[] descriptions,
                                      String[] types, int i) {
        return new AudioItem(entry(names, i), entry(titles, i), entry(descriptions, i),
                AudioItem.Type.fromString(entry(types, i)));
    }

    private static String entry(String[] values, int i) {
        return (values != null && i < values.length && values[i] != null) ? values[i] : "";
    }

    /**
     * The last path segment of an asset folder, e.g. "playlist_1" for "Audio615469/playlist_1".
     */
    private static String lastSegment(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Builds a playlist directly from an asset folder and the track resource arrays.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        /**
         * The asset folder, e.g. "Audio615469/playlist_1059213_919833_615469".
         */
        public String assetPath;
        public Source source;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Kept in the playlist's sourceName.
         */
        public String activityClassName;

        private final Context context;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * The playlist's title is the context's title when it is an Activity.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Replaces the tracks with those of the four arrays, one item per file name.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++) {
                items.add(makeItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Makes the playlist. It starts with no current track, startIndex 0 and autoAdvance on.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            String path = assetPath != null ? assetPath : "";
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            playlist.folder = path;
            playlist.id = lastSegment(path);
            CharSequence activityTitle = null;
            if (context instanceof Activity) {
                activityTitle = ((Activity) context).getTitle();
            }
            playlist.title = activityTitle != null ? activityTitle.toString() : "";
            playlist.type = type != null ? type : Type.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.sourceName = activityClassName;
            playlist.sourceId = source != null ? source.name() : null;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Reads a playlist from an app-private file, or writes one as JSON.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * The loaded file's modification time, in milliseconds since the epoch.
         */
        public long lastModified;

        private Playlist playlist;

        /**
         * A loader for load().
         */
        public PlaylistLoader() {}

        /**
         * A loader for writing {@code playlist}.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the app-private file {@code fileName}. Afterwards the state is LOADED,
         * or CANCELLED when it was cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException when it can't be read or isn't a playlist; the state is FAILED
         */
        public void load(Context context, String fileName) throws IOException {
            if (isAborted()) {
                return;
            }
            state = LoaderState.LOADING;
            byte[] bytes;
            FileInputStream in = null;
            try {
                in = context.openFileInput(fileName);
                lastModified = context.getFileStreamPath(fileName).lastModified();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isAborted()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
                bytes = content.toByteArray();
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Everything needed was read.
                    }
                }
            }
            Playlist parsed;
            try {
                parsed = fromJson(new JSONObject(new String(bytes, UTF_8)));
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Damaged playlist file " + fileName, e);
            }
            if (isAborted()) {
                return;
            }
            playlist = parsed;
            state = LoaderState.LOADED;
        }

        /**
         * True when the load was cancelled.
         */
        public boolean isAborted() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Writes the playlist given to the constructor as JSON in UTF-8. The stream is left open.
         */
        public void write(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            try {
                out.write(toJson(playlist).toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist can't be written as JSON", e);
            }
        }

        /**
         * A cancelled load stays CANCELLED.
         */
        private void fail() {
            if (!isAborted()) {
                state = LoaderState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", (p.type != null ? p.type : Type.AUTOMATIC).name());
            json.put("id", text(p.id));
            json.put("title", text(p.title));
            json.put("folder", text(p.folder));
            json.put("shuffleMode", (p.shuffleMode != null ? p.shuffleMode : ShuffleMode.SEQUENTIAL).name());
            json.put("startIndex", p.startIndex);
            json.put("repeatMode", (p.repeatMode != null ? p.repeatMode : RepeatMode.OFF).name());
            json.put("autoAdvance", p.autoAdvance);
            json.put("currentIndex", p.getCurrentIndex());
            // put() leaves a key out for a null value; fromJson reads a missing key as null.
            json.put("sourceName", p.sourceName);
            json.put("sourceId", p.sourceId);
            json.put("sourceFlags", p.sourceFlags);
            JSONArray items = new JSONArray();
            if (p.items != null) {
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", text(item.uri));
                    o.put("title", text(item.title));
                    o.put("description", text(item.description));
                    AudioItem.Type itemType = item.type != null ? item.type : AudioItem.Type.ASSET;
                    o.put("type", itemType.name().toLowerCase(Locale.US));
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    items.put(o);
                }
            }
            json.put("items", items);
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : p.shuffleOrder) {
                    order.put(index != null ? index : -1);
                }
                json.put("shuffleOrder", order);
            }
            return json;
        }

        /**
         * @throws JSONException or IllegalArgumentException (an unknown mode) for a damaged file
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.type = Type.valueOf(json.getString("type"));
            p.id = json.getString("id");
            p.title = json.getString("title");
            p.folder = json.getString("folder");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.startIndex = json.getInt("startIndex");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.autoAdvance = json.getBoolean("autoAdvance");
            p.sourceName = optText(json, "sourceName");
            p.sourceId = optText(json, "sourceId");
            p.sourceFlags = json.getInt("sourceFlags");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                        o.getString("description"), AudioItem.Type.fromString(o.getString("type")));
                item.artist = optText(o, "artist");
                item.album = optText(o, "album");
                item.year = optText(o, "year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private static String text(String s) {
            return s != null ? s : "";
        }

        private static String optText(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds the items of an existing playlist from the track resource arrays on a worker thread.
     * cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTING;
        /**
         * Carried into the built playlist.
         */
        public String sourceName, folder, sourceId;
        public int sourceFlags;

        private final String id, title;
        private ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * {@code id} and {@code title} are those of the playlist being expanded.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes one item per name from the four arrays; a missing entry is "". Stops when
         * cancelled.
         */
        public PlaylistExpander expandTracks(String[] names, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(ExpanderState.RUNNING)) {
                return this;
            }
            ArrayList<AudioItem> expanded = new ArrayList<>();
            int count = names != null ? names.length : 0;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return this;
                }
                expanded.add(makeItem(names, titles, descriptions, types, i));
            }
            items = expanded;
            moveTo(ExpanderState.FINISHED);
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.sourceName = sourceName;
            playlist.sourceId = sourceId;
            playlist.sourceFlags = sourceFlags;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Sets {@code next} unless cancelled, so a cancel is never overwritten.
         */
        private synchronized boolean moveTo(ExpanderState next) {
            if (state == ExpanderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
