package com.dm.alanwalkermp3fulloffline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per track uri. Safe to use from several threads; item fields are
 * changed under this object's lock and readers get copies. State changes are reported to
 * statusListener, files deleted while merging to deleteListener (both outside the lock).
 */
public class AudioCacheMap {
    /**
     * Placeholder for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the result of deleting a cached file: the uri it belonged to, its path and whether it
     * is gone.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    private static final String CACHE_FOLDER = "/Android/data/com.dm.alanwalkermp3fulloffline/audio_cache";
    /**
     * File format: MAGIC, VERSION, item count, then per item uri, state name, downloaded flag,
     * local file name and progress.
     */
    private static final int MAGIC = 0x41434d50;
    private static final int VERSION = 1;
    private static final int MAX_BASE_NAME = 48;

    public volatile IAudioCache.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private static boolean isKey(String uri) {
        return uri != null && uri.length() > 0;
    }

    /**
     * The item of uri, created when missing. Call with the lock held.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.State state) {
        IAudioCache.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    /**
     * True when uri has an item.
     */
    public boolean contains(String uri) {
        return isKey(uri) && items.containsKey(uri);
    }

    /**
     * True when uri has an item whose download is QUEUED or DOWNLOADING.
     */
    public boolean isTracked(String uri) {
        CacheItem.State state = getStatus(uri);
        return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
    }

    /**
     * A copy of uri's item, CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The state of uri's item, NONE when there is none.
     */
    public synchronized CacheItem.State getStatus(String uri) {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        return item != null && item.status != null ? item.status : CacheItem.State.NONE;
    }

    /**
     * Full path of uri's local file, "" when it has none.
     */
    public String getPath(String uri) {
        String name;
        synchronized (this) {
            CacheItem item = isKey(uri) ? items.get(uri) : null;
            name = item != null ? item.localFilename : null;
        }
        if (name == null || name.length() == 0) return "";
        return new File(dirFile(), name).getPath();
    }

    /**
     * Keeps the file name of path (a file in dirFile()) as uri's local file; creates the item.
     */
    public void setPath(String uri, String path) {
        if (!isKey(uri)) return;
        String name = path == null || path.length() == 0 ? "" : new File(path).getName();
        synchronized (this) {
            itemFor(uri).localFilename = name;
        }
    }

    /**
     * Creates the item; tells statusListener when the state changes.
     */
    public void setState(String uri, CacheItem.State state) {
        if (!isKey(uri) || state == null) return;
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            changed = item.status != state;
            item.status = state;
        }
        if (changed) notifyStatus(uri, state);
    }

    /**
     * Sets the downloaded flag, creating the item. A changed flag is reported to statusListener
     * with the item's state, so the change counts as unsaved.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        if (!isKey(uri)) return;
        boolean changed;
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
            state = item.status;
        }
        if (changed) notifyStatus(uri, state);
    }

    /**
     * Sets the progress (0-100) of an existing item; a uri without an item is left alone.
     */
    public synchronized void setProgress(String uri, int percent) {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        if (item != null) item.progress = Math.max(0, Math.min(100, percent));
    }

    /**
     * The cache folder on external storage.
     */
    public String dirFile() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + CACHE_FOLDER;
    }

    /**
     * A new path in dirFile() for uri: its last path segment (lower case, plain characters) with
     * the uri's extension, numbered when that name is taken by a file or another item.
     */
    public String newPath(String uri) {
        String dir = dirFile();
        String segment = uri == null ? "" : uri;
        int cut = segment.indexOf('#');
        if (cut >= 0) segment = segment.substring(0, cut);
        cut = segment.indexOf('?');
        if (cut >= 0) segment = segment.substring(0, cut);
        while (segment.endsWith("/")) segment = segment.substring(0, segment.length() - 1);
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        try {
            segment = URLDecoder.decode(segment, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // kept undecoded
        }
        segment = segment.toLowerCase(Locale.US);
        String ext = "";
        int dot = segment.lastIndexOf('.');
        if (dot > 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[a-z0-9]+")) {
            ext = segment.substring(dot);
            segment = segment.substring(0, dot);
        }
        String base = segment.replaceAll("[^a-z0-9._-]+", "_").replaceAll("^[._]+", "");
        if (base.length() > MAX_BASE_NAME) base = base.substring(0, MAX_BASE_NAME);
        if (base.length() == 0) base = "audio";
        Set<String> used = new HashSet<>();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                if (item.localFilename != null) used.add(item.localFilename.toLowerCase(Locale.US));
            }
        }
        String name = base + ext;
        for (int n = 1; used.contains(name) || new File(dir, name).exists(); n++) {
            name = base + "_" + n + ext;
        }
        return new File(dir, name).getPath();
    }

    /**
     * Copies of all items, taken under the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Orders items for merging: downloaded with its file there, downloaded, in use, unused.
     */
    private int rank(CacheItem item) {
        if (item.downloaded) {
            boolean exists = item.localFilename != null && item.localFilename.length() > 0
                    && new File(dirFile(), item.localFilename).exists();
            return exists ? 3 : 2;
        }
        boolean used = (item.status != null && item.status != CacheItem.State.NONE)
                || (item.localFilename != null && item.localFilename.length() > 0);
        return used ? 1 : 0;
    }

    /**
     * Merges other's items into this map. Items only in other are copied. Where both have a uri
     * the downloaded item wins (other's on a tie, since the caller passes the map in use); when
     * the two have different local files, the loser's file is deleted and reported to
     * deleteListener.
     */
    public void transferFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> theirs = other.snapshot();
        List<String[]> losers = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String uri = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(uri);
                if (mine == null) {
                    items.put(uri, their);
                    continue;
                }
                CacheItem winner = rank(mine) > rank(their) ? mine : their;
                CacheItem loser = winner == mine ? their : mine;
                if (winner == their) items.put(uri, their);
                String lost = loser.localFilename;
                if (lost != null && lost.length() > 0 && !lost.equals(winner.localFilename)
                        && winner.localFilename != null && winner.localFilename.length() > 0) {
                    losers.add(new String[]{uri, new File(dirFile(), lost).getPath()});
                }
            }
        }
        for (String[] loser : losers) {
            File f = new File(loser[1]);
            if (!f.exists()) continue;
            boolean deleted = f.delete() || !f.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleteResult(loser[0], loser[1], deleted);
        }
    }

    /**
     * Writes all items; read() reads them back.
     */
    public void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF((item.status != null ? item.status : CacheItem.State.NONE).name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.localFilename != null ? item.localFilename : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the items written by write(); an unknown state name reads as NONE. Throws IOException
     * for anything that is not such a file.
     */
    public void read(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("Not an audio cache file");
        int version = in.readInt();
        if (version < 1 || version > VERSION) throw new IOException("Unknown audio cache version " + version);
        int count = in.readInt();
        if (count < 0) throw new IOException("Bad audio cache item count " + count);
        Map<String, CacheItem> read = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            String state = in.readUTF();
            try {
                item.status = CacheItem.State.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.State.NONE;
            }
            item.downloaded = in.readBoolean();
            item.localFilename = in.readUTF();
            item.progress = in.readInt();
            if (isKey(uri)) read.put(uri, item);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }
}
