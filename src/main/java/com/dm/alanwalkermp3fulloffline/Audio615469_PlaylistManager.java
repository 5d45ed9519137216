/*
 * Runs playlist loading, expanding and saving as queued background jobs, records each step's
 * status in shared preferences, and reports outcomes as local broadcasts. Callers start the
 * service with an action intent. onStartCommand handles cancel requests at once on the calling
 * thread, while load, expand and save intents run one at a time in onHandleIntent. A static
 * currentPlaylist carries the result of a load or expand into later expand and save jobs and to
 * other classes, and the volatile loader and expander fields let the cancel path reach whichever
 * job is running.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for loading, expanding and saving the stored playlist on a
 * single worker thread. Additional start commands encode "pending" actions, to ensure
 * they are handled sequentially as soon as previous events have completed.
 * Also provides functionality to stop the "current" playlist job by calling startService()
 * with a cancel request.
 */
public class Audio615469_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expand, and setCurrentPlaylist can also replace it directly.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a cancel request and never cleared in this class, so once set it makes later
     * expand jobs in the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Volatile because the cancel path on the main thread reads these while the worker thread
     * replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader  loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio615469_PlaylistManager() {super("Audio615469_PlaylistManager");}

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every broadcast goes through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
                        (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) ||
                 (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTING))){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the calling thread before the intent is queued, so a cancel reaches a
        // running job instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued; onHandleIntent ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs the various kinds of background tasks given by {@code intent}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day (1000 * 60 * 60 * 24 = 86,400,000
                // ms); a value of zero or less turns the age check off.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if ((fileName != null) && ! "".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisec);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // discards its result even if a playlist was built.
                if (cancelled || (loader != null && loader.isAborted()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist becomes current only on success; on failure the previous
                    // one is kept.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver tells stale, missing and failed files apart by this status
                    // name, since loadPlaylist returns null for all of them.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever was last loaded or expanded; with nothing current it
                // ends as ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                Playlist expandedPlaylist = null;
                // The four ids must name string array resources; each defaults to 0 when its extra
                // is missing.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this check, but savePlaylist then rejects it and ends
                // with ERROR_SAVING.
                final boolean saveToFile = ! "".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the original's id, title and source fields, so the
                        // expanded playlist keeps the identity of the one it replaces.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        String [] names = resources.getStringArray(filesId);
                        String [] titles = resources.getStringArray(titlesId);
                        String [] descriptions = resources.getStringArray(descriptionsId);
                        String [] typeStrings = resources.getStringArray(typesId);
                        expander.sourceName = originalPlaylist.sourceName;
                        expander.folder = originalPlaylist.folder;
                        expander.sourceId = originalPlaylist.sourceId;
                        expander.sourceFlags = originalPlaylist.sourceFlags;
                        expandedPlaylist = expander.expandTracks(names, titles, descriptions, typeStrings).build();
                    }
                }
                // Set by a cancel request that arrived while expandTracks was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told of the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // Saving comes after the expanded broadcast, so listeners learn of the new
                    // playlist even if the write then fails.
                    if (saveToFile) {
                         savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, and savePlaylist reports that as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)){
                // cancel action is handled by terminating the service in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel request can mark this loader as
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading so that the file's age is measured from when the
            // request began.
            long timeBeforeLoaded = System.currentTimeMillis();
            loader.load(this, fileName);
            // When aborted, no status is set here; the caller's cancel check then sets
            // CANCELLED_LOADING.
            if (! (loader.isAborted())) {
                if (! (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    // Example: a file last modified 2 hours ago with the one-day default gives
                    // 7,200,000 ms, below 86,400,000, so it is fresh; a negative value means a
                    // modification time later than the start and also counts as stale.
                    final long elapsedMillisec = timeBeforeLoaded - loader.lastModified;
                    if ((maxAgeMillisec > 0) && (elapsedMillisec < 0 || elapsedMillisec > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast goes out from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field points onDestroy and cancel at this save rather than at any
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
            DataOutputStream out = null;
            try {
                // The file is written to app-private storage, and MODE_PRIVATE overwrites any
                // existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                loader.write(out);
                loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
            }
            catch (IOException e) {
                // The state is marked before rethrowing so that the loader shows FAILED while the
                // outer catch reports the error.
                loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                throw e;
            }
            finally {
                // Flushing before closing pushes buffered bytes to the file. The stream is closed
                // even when the flush fails; a failure here is rethrown to the outer catch, so it
                // also ends in ERROR_SAVING.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
            // The early return keeps a successful save from falling through to the error report
            // below.
            return;
        }
        catch (IOException e) {
            // Only IOException is caught; any other exception escapes to onHandleIntent without
            // setting a status.
            e.printStackTrace();
        }
        // Reached only after an IOException while opening, writing, flushing or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each change is stored as well as held in the field, so other components can read it through
     * getStatus without binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference file name must match the one in getStatus, or the stored status can't be
        // read back.
        SharedPreferences prefs = getSharedPreferences(
                "com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    /**
     * Gets the last status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must match a PlaylistStatus constant, because Enum.valueOf
                // throws IllegalArgumentException for any other name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading too, so callers treat an expand in progress as a playlist
        // not yet ready.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Common string prefixes

    private static final String ACTION_PREFIX = "com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.";
    /**
     * Extras use a separate prefix from actions and broadcasts, so receivers must read extras with
     * these keys rather than build them from getActionPrefix().
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Intent action strings

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() {return ACTION_PREFIX;}

    // Intent extra/result value strings

    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast action strings

    private static final String  BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String  BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String  BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String  BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String  BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes sure the intent reaches this service no matter how the
        // action string is matched.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio615469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero age turns off the staleness check, so a playlist built this way always loads
        // regardless of the file's age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read as it stands, so callers must call setStatus before
        // broadcastError for the right status to be sent.
        intent.putExtra(EXTRA_STATUS, status.name());
        // File name and playlist id are added only when known, so receivers must allow for either
        // one to be missing.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
