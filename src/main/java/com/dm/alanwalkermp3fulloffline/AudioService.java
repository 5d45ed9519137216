package com.dm.alanwalkermp3fulloffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer: assets from the playlist's asset folder, URL and
 * live stream items from their uri. It is driven by start intents (the actions below) and by the
 * bound activity, and reports its state through local broadcasts with CATEGORY_DEFAULT. Positions
 * and durations are in seconds, -1 when unknown.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";
    private static final String PACKAGE_NAME = "com.dm.alanwalkermp3fulloffline";
    public static final String ACTION_START = PACKAGE_NAME + ".audio.action.START";
    public static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    public static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    public static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /**
     * The only player type there is; sent with every state change, as the activity sends it.
     */
    private static final int PLAYER_TYPE = 0;

    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The running service, for the playlist manager's static callbacks on its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in seconds. Used once, then reset to 0.
     */
    public int startPosition;

    private volatile Playlist playlist;
    /**
     * True when the playlist manager loaded or expanded a newer version of the playlist since the
     * activity last handed it over.
     */
    private volatile boolean playlistModified;

    private MediaPlayer mediaPlayer;
    /**
     * True once mediaPlayer has called onPrepared; its position and duration can be read then.
     */
    private boolean prepared;
    private State state = State.Stopped;
    /**
     * The item being played or prepared; null while stopped.
     */
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;
    private final PlayerListener playerListener = new PlayerListener();

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        currentItem = null;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist p = playlist;
            if (p != null) {
                moveTo(p.next(Playlist.Trigger.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist p = playlist;
            if (p != null) {
                moveTo(p.previous());
            }
        }
        // ACTION_START (or no intent) only starts the service.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play from. The playlist's playerState follows the
     * service's state from now on.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    public void setPlaylistModified(boolean modified) {
        playlistModified = modified;
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it has just loaded from
     * its file: if the service plays that playlist, its copy is no longer the stored one.
     */
    public static void onPlaylistLoaded(Playlist p) {
        markModifiedIfPlaying(p);
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it has just expanded
     * from the resources: if the service plays that playlist, its copy is out of date.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        markModifiedIfPlaying(expanded);
    }

    private static void markModifiedIfPlaying(Playlist p) {
        AudioService service = instance;
        if (service != null && p != null && p.matches(service.playlist)) {
            service.playlistModified = true;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a URL or live stream item is being played.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl() && state != State.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the item being played, "" when there is none
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    /**
     * @return the track's length in seconds, -1 when unknown (not prepared yet, or a live stream)
     */
    public int getDuration() {
        AudioItem item = currentItem;
        if (mediaPlayer == null || !prepared || item == null || (item.type != null && item.type.isLiveStream())) {
            return -1;
        }
        int ms = mediaPlayer.getDuration();
        return ms < 0 ? -1 : ms / 1000;
    }

    /**
     * @return the playback position in seconds, -1 when unknown
     */
    public int getCurrentPosition() {
        if (mediaPlayer == null || !prepared) {
            return -1;
        }
        int ms = mediaPlayer.getCurrentPosition();
        return ms < 0 ? -1 : ms / 1000;
    }

    /**
     * Moves playback to the given second. A track still preparing starts there instead.
     */
    public void seekTo(int seconds) {
        if (mediaPlayer == null || seconds < 0) {
            return;
        }
        if (prepared) {
            mediaPlayer.seekTo(seconds * 1000);
        } else {
            startPosition = seconds;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, seconds);
        broadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null && p.repeatMode != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null && p.shuffleMode != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the playlist's current track (else the first) for an invalid
     * index. The paused current track resumes; the one already playing or preparing goes on.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        if (!p.isValidIndex(index)) {
            index = p.getCurrentIndex() != -1 ? p.getCurrentIndex() : 0;
            if (!p.isValidIndex(index)) {
                return;
            }
        }
        if (state != State.Stopped && p.isCurrentIndex(index) && AudioItem.sameItem(p.getItem(index), currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        p.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * After next or previous: a stopped service only moves the current track (and redraws the
     * list through a state broadcast); otherwise the new current track plays.
     */
    private void moveTo(boolean moved) {
        if (!moved) {
            return;
        }
        if (state == State.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(State.Stopped);
        } else {
            playCurrent();
        }
    }

    /**
     * Starts preparing the playlist's current item in a new MediaPlayer; onPrepared starts it.
     */
    private void playCurrent() {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getCurrentItem() : null;
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        boolean trackChanged = !AudioItem.sameItem(item, currentItem);
        currentItem = item;
        if (trackChanged) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, p.getCurrentIndex());
            broadcast(intent);
        }
        setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isUrl()) {
                player.setDataSource(item.uri);
            } else {
                String path = p.folder == null || p.folder.length() == 0 ? item.uri : p.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException: MediaPlayer's IllegalArgumentException, IllegalStateException or
            // SecurityException for a source it can't take.
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail(item);
        }
    }

    private void resume() {
        if (mediaPlayer == null) {
            playCurrent();
        } else if (prepared) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(State.Preparing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared leaves a paused track unstarted.
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * Ends playback of an item that can't be played: Stopped first, then the ERROR broadcast, so
     * its message is what the screen shows last.
     */
    private void fail(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
        broadcast(intent);
    }

    private void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        if (player != null) {
            player.release();
        }
    }

    /**
     * Sets the state, keeps the playlist's playerState in step and broadcasts STATE_CHANGED.
     */
    private void setState(State newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * MediaPlayer callbacks; those of a player already released are ignored.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            int seconds = startPosition;
            startPosition = 0;
            if (seconds > 0) {
                mp.seekTo(seconds * 1000);
            }
            // A track paused while preparing stays paused until PLAY resumes it.
            if (state == State.Preparing) {
                mp.start();
                setState(State.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            // next(TRACK_ENDED) keeps the track under ONE_TRACK repeat and returns false after
            // the last track when repeat is off.
            Playlist p = playlist;
            if (p != null && (p.autoAdvance || p.repeatMode == Playlist.RepeatMode.ONE_TRACK)
                    && p.next(Playlist.Trigger.TRACK_ENDED)) {
                playCurrent();
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == mediaPlayer) {
                Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
                fail(currentItem);
            }
            // Handled, so onCompletion isn't called as well.
            return true;
        }
    }
}
