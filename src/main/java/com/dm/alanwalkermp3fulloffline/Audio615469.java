/*
 * Shows one audio playlist with transport controls, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. onCreate either builds the
 * playlist at once from four parallel string-array resources or, when the playlist is expandable,
 * asks the playlist manager service to load or expand it; that service answers through local
 * broadcasts, and PlaylistManagerReceiver swaps in the new playlist and syncs it to the audio
 * service. onStart binds both services and registers the receivers, and onStop saves, cancels,
 * unbinds and unregisters them again. The fields playlist, audioService and audioCacheService are
 * shared by every path, and CacheSyncTask starts only once both a playlist and the cache service
 * are present. Track context-menu actions set ringtones through a chain of permission checks,
 * share tracks, queue downloads and fetch track metadata into managed dialogs.
 */
package com.dm.alanwalkermp3fulloffline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click, track-selection and track context-menu listener, so the adapter built in
 * refreshPlaylistView receives this activity three times.
 */
public class Audio615469 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    static private boolean featureEnabled = true;

    /**
     * Implementation for detecting whether a parent activity is reachable from the current UI task on this device.
     */
    static private AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
        // The "material" key selects which reachability rule the shared static helper applies.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is scanned in onCreate to find activityIndex, so both methods depend on
        // its entries being class names relative to the package.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615469_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Position of this class in R.array.activity_000_classes, or -1 while unknown or when no entry
     * matches; the share fallbacks use it to name the section through ActivitySections.
     */
    int activityIndex = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs when the cache service binds: it keeps the service, makes "audio_cache.dat" the current
     * cache file, merges this activity's own cache file into it when that file exists, and then
     * tries to start the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // From here on audioCacheService is non-null, which the download, delete and restart
            // menu actions test before calling the service directly rather than starting it with
            // an intent.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            if (!"audio_cache.dat".isEmpty()) {
                // A null cacheMap means no cache file is loaded, so the shared file is simply made
                // current. With a map loaded and a different file current, an empty name leads to
                // setCurrentFile with true, while any other name is first saved and unloaded so
                // its entries are written out before the switch.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.isEmpty()) {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.unloadCache(cacheService.currentFile);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // The merge runs only when the per-activity file is not reported missing and is not
            // already the current file; MERGE_AND_DELETE asks AudioCacheLoader to fold it into the
            // current file.
            if (!"Audio615469_cache.dat".isEmpty()
                    && !AudioCacheService.isNotFound(cacheService, "Audio615469_cache.dat")
                    && !"Audio615469_cache.dat".equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.FILENAME", "Audio615469_cache.dat");
                intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // startCacheSync is also called from refreshPlaylistView, so whichever of the playlist
            // and the cache service arrives last is the call that starts the task.
            startCacheSync();
        }

        // Clearing the flag lets the next onStart bind again; audioCacheService itself keeps its
        // last value.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            currentPlayer = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays non-null after the task finishes, which keeps startCacheSync from running a second
     * task; only onStop clears it, so the sync runs at most once per start.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean audioCacheBound;

    /**
     * Group id (RINGTONE, NOTIFICATION or ALARM) and track index of a sound request that is
     * waiting on a permission; -1 means none is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    private int toolbarColor;

    /**
     * Gate the context-menu entries and their handlers in onContextItemSelected, and the share
     * action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615469_activity_title);

        // The inflated controls take the id from their own layout, because NO_ID tells ViewStub
        // not to give the inflated root a new id; onToolbarSwatchReady later finds them by
        // R.id.music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, and updatePlayPauseButtons looks them
        // up again if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize only tells RecyclerView that item changes don't alter its own size, so
        // adapter updates skip a full relayout of the list view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Each array entry is a name relative to the package, so entry "Audio615469" matches this
        // class because the package name plus "." plus the entry equals getClass().getName().
        if (activityIndex == -1) {
            // Find this activity's position in the list of activity class names
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (className.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        // Becomes true when a track-info dialog was showing or a metadata fetch was pending before
        // the restart; it then decides the maximum playlist age passed to loadPlaylist below.
        boolean playlistLoaded = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog state written by onSaveInstanceState; the managed
            // dialogs themselves are shown again by the framework, and onPrepareDialog reads these
            // fields.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_ShowingTrackInfo);
            playlistLoaded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LastBad7Html);
            pendingTrack = savedInstanceState.getParcelable(KEY_GettingTrackInfo);
            if (pendingTrack != null) {
                playlistLoaded = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(KEY_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(KEY_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(KEY_TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(KEY_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(KEY_StatusText);
            // Restoring statusText through setTrackTitle puts the last shown title, such as an
            // error message, back on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_StartProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PlaylistIsExpandable);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A track index that the caller wants played, -1 when absent; it is consumed by
            // refreshPlaylistView or by onServiceConnected, whichever first finds both the
            // playlist and the service.
            autoPlayTrack = startIntent.getIntExtra(AutoPlayTrack, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;
        // When the manager is already loading, this activity waits for its broadcast instead of
        // asking again; otherwise an expandable playlist is requested asynchronously and a fixed
        // playlist is built right away from resources.
        if (!Audio615469_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start with nothing restored passes 86400000 ms (24 × 60 × 60 × 1000, one
                // day) as the maximum age of a saved playlist; a restart that restored a dialog or
                // pending fetch passes 0 instead.
                long maxPlaylistAge = (!showingTrackInfo && !playlistLoaded) ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAge);
            } else {
                // The four arrays are parallel: entry n of files, titles, descriptions and types
                // together describe track n, and the stored shuffle and repeat modes are applied
                // before the playlist is built.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.assetPath = "Audio615469/playlist_1059213_919833_615469";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                String[] filenames = res.getStringArray(R.array.Audio615469_track_files);
                String[] titles = res.getStringArray(R.array.Audio615469_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio615469_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio615469_track_types);
                playlistBuilder.setTracks(filenames, titles, descriptions, types);
                playlistBuilder.type = Playlist.Type.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();

                playlist = playlistBuilder.build();
                // Building synchronously means the list can be shown here, while the expandable
                // path shows it only when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                refreshPlaylistView();
            }
        } else {
            // A restored bundle already holds playlistExpandable and refreshNeeded, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is mid-expand, the refresh progress is shown, or deferred through
            // progressWhenReady when the menu doesn't exist yet.
            if (Audio615469_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // NO_COLOR means there is no toolbar swatch yet, so the colours come from the theme;
        // onToolbarSwatchReady applies them again later.
        applyColorScheme(NO_COLOR);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimary, int toolbarSecondary) {
        // As an ARGB int NO_COLOR (-1) is also opaque white (0xFFFFFFFF), so a white primary is
        // ignored too.
        if (toolbarPrimary != NO_COLOR) {
            // Only the controls background takes the primary colour; the secondary colour goes on
            // to applyColorScheme for the icons and text.
            toolbarColor = toolbarPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when the primary is NO_COLOR, so a secondary swatch colour is still applied.
        applyColorScheme(toolbarSecondary);
    }

    /**
     * Both colours are overwritten by applyColorScheme from onCreate before any icon is tinted,
     * and updateShuffleIcon and updateRepeatIcon read them later.
     */
    private int accentColor = -536870913, inactiveColor = -536870913;

    /**
     * With NO_COLOR the accent is a colour that contrasts with the theme's toolbar colour, and it
     * keeps its previous value if the attribute doesn't resolve. The inactive colour is a muted
     * mix of that toolbar colour and the accent, or the accent itself when the attribute doesn't
     * resolve.
     */
    private void applyColorScheme(int toolbarSecondary) {
        if (toolbarSecondary == NO_COLOR) {
            final int colorAccentResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorAccentResId != 0) {
                int colorAccent = ThemeUtils.getStyleColor(this, colorAccentResId);
                accentColor = ThemeUtils.contrastingColor(colorAccent);
            }
        } else {
            accentColor = toolbarSecondary;
        }

        inactiveColor = accentColor;
        final int inactiveColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorResId != 0) {
            int inactiveColor2 = ThemeUtils.getStyleColor(this, inactiveColorResId);
            inactiveColor = ThemeUtils.mutedColor(inactiveColor2, accentColor);
        }

        // Apply the accent colored selector to some of the main UI controls, instead of the ones that come with the theme.
        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    static private String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onServiceConnected and cleared in onStop after unbinding; together with
     * serviceBinding it keeps onStart from issuing a second bind.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read at each start so a change made elsewhere applies when the user returns.
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; player type 0 is the
            // same value the play and enqueue intents carry.
            Intent intent = new Intent("com.dm.alanwalkermp3fulloffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so each start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.dm.alanwalkermp3fulloffline.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dm.alanwalkermp3fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dm.alanwalkermp3fulloffline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dm.alanwalkermp3fulloffline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dm.alanwalkermp3fulloffline.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this app process, on the
            // main thread.
            localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dm.alanwalkermp3fulloffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dm.alanwalkermp3fulloffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Until onServiceConnected runs, audioService may be null, and this shows the stopped
        // state; onServiceConnected calls refreshPlayerState again once the service is there.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: status EXPANDED leads to a new
        // expand, and SAVED leads to a reload that accepts a saved copy up to one day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio615469_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and track index on every pause, so refreshPlaylistView can
        // scroll back to them later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, so the two requests
        // don't overlap.
        if (playlistExpandable && !Audio615469_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling before unbinding lets the task's loop, which checks isCancelled for each
        // track, stop before the services go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and refreshPlayerState look them up
        // again after the restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch so its callback doesn't post dialog work for a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true from a configuration change until the next onPause, which sets it false
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate.
     */
    final static private String KEY_ShowingTrackInfo = "ShowingTrackInfo";
    final static private String KEY_LastBad7Html = "LastBad7Html";
    final static private String KEY_GettingTrackInfo = "GettingTrackInfo";
    final static private String KEY_TrackInfoTitle = "TrackInfoTitle";
    final static private String KEY_TrackInfoAlbum = "TrackInfoAlbum";
    final static private String KEY_TrackInfoArtist = "TrackInfoArtist";
    final static private String KEY_TrackInfoYear = "TrackInfoYear";
    final static private String KEY_TrackInfoShoutcast = "TrackInfoShoutcast";
    final static private String KEY_TrackInfoDescription = "TrackInfoDescription";
    final static private String KEY_TrackInfoScrollY = "TrackInfoScrollY";
    final static private String KEY_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    final static private String KEY_NeedRefreshAction = "NeedRefreshAction";
    final static private String KEY_PlaylistIsExpandable = "PlaylistIsExpandable";
    final static private String KEY_StatusText = "StatusText";

    boolean showingTrackInfo;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending track is saved so that a progress dialog restored after rotation can start its
        // fetch again in onPrepareDialog.
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GettingTrackInfo, pendingTrack);
        }
        outState.putString(KEY_LastBad7Html, lastBadHtml);
        outState.putBoolean(KEY_ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate's getInt returns its default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TrackInfoTitle, trackInfoTitle);
        outState.putString(KEY_TrackInfoAlbum, trackInfoAlbum);
        outState.putString(KEY_TrackInfoArtist, trackInfoArtist);
        outState.putString(KEY_TrackInfoYear, trackInfoYear);
        outState.putString(KEY_TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(KEY_TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(KEY_StartProgressWhenActionReady, progressWhenReady);
        outState.putBoolean(KEY_NeedRefreshAction, refreshNeeded);
        outState.putBoolean(KEY_PlaylistIsExpandable, playlistExpandable);
        outState.putString(KEY_StatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager a skeleton playlist through its static setter, holding the asset path,
     * modes and activity class, because the intent carries only resource ids and the file name.
     * The result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent loaderIntent = new Intent("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio615469_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.assetPath = "Audio615469/playlist_1059213_919833_615469";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio615469_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615469_track_files);
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615469_track_titles);
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615469_track_descriptions);
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615469_track_types);
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.FILENAME", "Audio615469_playlist.json");
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loaderIntent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * row, runs any pending auto-play once the service is connected, and then tries to start the
     * cache sync.
     */
    private void refreshPlaylistView() {
        // Refresh RecyclerView
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState to the activity's own preferences file, a
            // different store from the one getPrefs returns.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so a track already running from this playlist is not interrupted. The
                // request is consumed either way: autoPlayTrack 3 with the service paused on this
                // playlist plays nothing and becomes -1.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                    playlistLoadPending = false;
                }
            }
            // Runs even when audioService is null; when playlist is null this point is never
            // reached.
            startCacheSync();
        }
    }

    /**
     * Starts CacheSyncTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as RecyclerView's NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, looks it up through the adapter's playlist and, only if the item
     * exists and the service is connected, hands the service this playlist and starts it on that
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackInfo = null;
        if (adapter != null && adapter.playlist != null) {
            trackInfo = adapter.playlist.getItem(index);
        }
        if (trackInfo != null) {
            if (audioService != null) {
                // The service restarts from position 0 with the modified flag cleared, so the list
                // is treated as unchanged by the user.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlaylistModified(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.TRACK_INDEX", index);
                startService(intent);
                // A null titleView lets the next refreshPlayerState rewrite the title from the
                // service.
                titleView = null;
                // When not bound the same play intent is used for binding, and onServiceConnected
                // refreshes the UI; when bound the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Holds the repeat and shuffle modes under KEY_REPEAT_MODE and KEY_PLAYLIST_MODE; because it
     * is a named file, every activity that opens the same name shares these modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it, and
     * shows the toast only when the text is non-empty.
     */
    @SuppressLint("CommitPrefEdits")
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new mode straight away.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both playlists and stores it. When shuffling, the service copies this
     * activity's shuffle order if the sizes agree or it has no items; otherwise it shuffles on its
     * own, so an order of 10 against 12 service items leads to servicePlaylist.shuffle().
     */
    @SuppressLint("CommitPrefEdits")
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // servicePlaylist can be the same object as playlist once onServiceConnected has adopted
        // the service's list. In that case the copy just keeps the order shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean restoredSequence = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // Reuse this activity's shuffle order when it fits the service's playlist.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            restoredSequence = true;
                            // A new list is made so that later changes to one order don't change
                            // the other.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        }
                    }
                }
                if (!restoredSequence) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored mode name and defaults to OFF. valueOf never returns null and throws on an
     * unknown name, so the fallbacks below run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences; a NO_POSITION result, such as when no row is fully visible, is stored as
     * row 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced onto the action bar with its icon, or removed entirely when
        // the share action is off.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for playlists that need it. If progress was requested
        // before the menu existed, progressWhenReady is set and the progress is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the matching radio entry from the stored modes each time the menu opens, so it
        // follows changes made through the on-screen buttons too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resID = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resID = R.id.repeat_mode_off;
                // Any mode that matches no case leaves repeat_mode_off checked.
                switch (mode) {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        resID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled fall through to the superclass in the return statement at the end.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the list can be restored to it
                // once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Playlist shuffle controls
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Playlist repeat controls
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // Get the current track title from the audio service
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrackInfo = audioService.getCurrentItem();
                    if (currentTrackInfo != null) {
                        if (currentTrackInfo.isUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentTrackInfo.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing, so describe the highlighted track.
                    AudioItem currentTrackInfo = playlist.getCurrentItem();
                    // Without playback the highlighted track is described, which covers the case
                    // where the service has no current track.
                    message = describeTrack(currentTrackInfo);
                }
                if (message.length() == 0) {
                    // If all else fails, just tell people what activity they're sharing
                    message = getString(R.string.listening_to, ActivitySections.getFriendlySectionName(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected and the playlist it holds matches this
        // activity's playlist; many controls use this to decide between driving the service and
        // changing only the local list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id, which is
     * how onContextItemSelected decodes them; an invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with telephony.
                if (ringtoneMenuEnabled && hasPhone()) {
                    menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids for the context menu. RINGTONE, NOTIFICATION and ALARM also serve as permission
     * request codes, which onRequestPermissionsResult maps back to sound types.
     */
    private static final int RINGTONE = 1;

    private static final int NOTIFICATION = 2;

    private static final int ALARM = 3;

    private static final int SHARE = 4;

    private static final int TRACK_INFO = 6;

    /**
     * onContextItemSelected handles these groups as well, although onCreateTrackContextMenu adds
     * only groups 1 to 4 and 6.
     */
    private static final int ENQUEUE = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_NOW = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESTART_ITEM = 18;
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * The item id is the track index and the group id the action. An id of -1, or an unknown
     * group, goes to the superclass; every handled group returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == RINGTONE) {
            if (ringtoneMenuEnabled) {
                // For sounds, system-settings write access is checked first, and
                // setSoundWithPermission then checks storage permission, so both must be granted
                // before the service is started.
                if (canWriteSettings()) {
                    setSoundWithPermission(groupId, index);
                } else {
                    requestSettingsPermission(groupId, index);
                }
            }
        } else if (groupId == NOTIFICATION) {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(groupId, index);
                } else {
                    requestSettingsPermission(groupId, index);
                }
            }
        } else if (groupId == ALARM) {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(groupId, index);
                } else {
                    requestSettingsPermission(groupId, index);
                }
            }
        } else if (groupId == SHARE) {
            if (shareMenuEnabled) {
                // The share message is built from describeTrack; if it is empty, the section name
                // from activityIndex is used instead.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String message = describeTrack(track);
                        if (message.length() == 0) {
                            // If all else fails, just tell people what activity they're sharing
                            message = getString(R.string.listening_to, ActivitySections.getFriendlySectionName(this, activityIndex));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
        } else if (groupId == ENQUEUE) {
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(index);
                // Only cacheable, non-live tracks can be queued for download and later auto-play.
                if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
                    // Every PendingIntent gets its own request code from RequestCodes.next(), so
                    // PendingIntents with equal intents for different tracks are not merged into
                    // one.
                    int enqueueIntentId = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackInfo.title;
                    // The play intent names the track index, the playlist id and the manager's
                    // action prefix, so AudioService can find the track once the download is done.
                    Intent enqueuedIntent = new Intent("com.dm.alanwalkermp3fulloffline.audio.action.PLAY", null, this, AudioService.class);
                    enqueuedIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.TRACK_INDEX", index);
                    enqueuedIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        enqueuedIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    enqueuedIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio615469_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        enqueuedIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.TITLE", title);
                    }
                    // Passes a load PendingIntent for the saved playlist file along with the play
                    // intent.
                    Intent loadIntent = Audio615469_PlaylistManager.createLoadIntent(this, "Audio615469_playlist.json");
                    enqueuedIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent enqueuedPI = PendingIntent.getService(this, enqueueIntentId, enqueuedIntent, 0);

                    if (enqueuedPI != null) {
                        // A bound cache service is called directly; otherwise the download request
                        // is sent as an intent with AUTOPLAY true and the play PendingIntent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackInfo.uri, false, true, enqueuedPI);
                        } else {
                            Intent queueIntent = new Intent("com.dm.alanwalkermp3fulloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.FROM_URI", trackInfo.uri);
                            queueIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.AUTOPLAY_INTENT", enqueuedPI);
                            startService(queueIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == DOWNLOAD) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                // Same check as the enqueue case, but the download starts without auto-play.
                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(track.uri);
                    } else {
                        Intent queueIntent = new Intent("com.dm.alanwalkermp3fulloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.FROM_URI", track.uri);
                        queueIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.AUTOPLAY", false);
                        startService(queueIntent);
                    }
                }
            }
        } else if (groupId == CANCEL_DOWNLOAD) {
            // Cancelling needs the bound cache service and its loaded map, and only a QUEUED or
            // DOWNLOADING entry is cancelled, by a CANCEL intent to FileDownloader.
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String uri = track.uri;
                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.State status = cacheService.cacheMap.getStatus(uri);
                        if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.dm.alanwalkermp3fulloffline.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.FROM_URI", uri);
                            // The request carries the current time and the cache file name along
                            // with the URI.
                            cancelIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
            }
        } else if (groupId == PLAY_ITEM || groupId == PLAY_NOW) {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (groupId == PAUSE_ITEM) {
            // Pause and stop act only when the service plays this playlist and the chosen index is
            // its current track.
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlaylistModified(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
        } else if (groupId == STOP_ITEM) {
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlaylistModified(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        } else if (groupId == RESTART_ITEM) {
            // For the current track the service seeks to 0 and the saved progress is reset; for
            // any other track only the stored progress is reset, which needs the cache service.
            // The list is redrawn when either happened.
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean recreated = false;
                if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlaylistModified(false);
                    audioService.seekTo(0);
                    recreated = true;
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                    }
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                    recreated = true;
                }
                if (recreated) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == DELETE_DOWNLOAD) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(track.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.dm.alanwalkermp3fulloffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dm.alanwalkermp3fulloffline.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
            }
        } else if (groupId == TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    // The result of isLiveStream is not used here; onPrepareDialog tests it again.
                    track.type.isLiveStream();
                    // The track is stored before showDialog because onPrepareDialog for the
                    // progress dialog starts the fetch from pendingTrack.
                    pendingTrack = track;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setSoundWithPermission(int permissionType, int index) {
        // pendingPermissionRequest holds the group (RINGTONE, NOTIFICATION or ALARM) and
        // pendingPermissionIndex holds the track index. Both stay set while a dialog or system
        // screen is open, and both return to -1 once the request is carried out or declined.
        pendingPermissionRequest = permissionType;
        pendingPermissionIndex = index;
        // Without storage permission, either a rationale dialog comes first, whose OK button
        // requests the permission with pendingPermissionRequest as the code, or the permission is
        // requested straight away with the group id as the code; both end in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request for permission
                                        ActivityCompat.requestPermissions(Audio615469.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }

            // Request for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // With storage permission granted, the group id is mapped to its RingtoneManager type; any
        // other group sets nothing but still clears the pending values.
        switch (permissionType) {
            case RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, neutralClickListener);
        builder.setNegativeButton(android.R.string.cancel, neutralClickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * The request code is the context-menu group id, so 1, 2 and 3 map to ringtone, notification
     * and alarm, and pendingPermissionIndex supplies the track. An empty grantResults, as from an
     * interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared for every request code, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Stores the pending request, then on OK opens the system screen where the user allows this
     * package to change system settings; onActivityResult then checks access again and retries.
     */
    private void requestSettingsPermission(int permissionType, int index) {
        pendingPermissionRequest = permissionType;
        pendingPermissionIndex = index;
        showAlertDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request for permission
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.dm.alanwalkermp3fulloffline"));
                                // Uses REQUEST_SETTINGS as the request code, which
                                // onActivityResult matches.
                                startActivityForResult(permissionIntent, REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23, and before that this method reports access
        // without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The track whose metadata is being fetched; it is kept in the bundle and set to null on
     * success, failure or cancel.
     */
    private AudioItem pendingTrack;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose metadata fetch failed. hasNewBadHtml returns false for it,
     * so asking again shows the empty result without a network request; other failure paths
     * overwrite it.
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state, then on the UI handler replaces the progress dialog with the info
     * dialog, filling the fields that onPrepareDialog turns into views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackInfo) {
        currentTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            final Audio615469 that = Audio615469.this;
            // uiHandler was created with the activity on the main thread, so the dialog work runs
            // there whatever thread calls this method.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    that.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // The empty sentinel is compared by reference, so it takes the path without
                    // stream data, as does a null result.
                    if (trackInfo != null && trackInfo != ShoutcastMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        String fullTitle = "";
                        String title = trackInfo.getStreamTitle();
                        if (title.length() > 0) {
                            // A stream title is added after a blank line: item title "Song" and
                            // stream title "X" give "Song", an empty line, then "X".
                            fullTitle = item.title + crlf + crlf +
                                    trackInfo.getStreamTitle();
                        } else {
                            fullTitle = item.title;
                        }
                        that.trackInfoTitle = fullTitle;
                        // Five lines: online or offline (any non-zero streamStatus counts as
                        // online), current and unique listeners, peak, maximum and bitrate.
                        that.trackInfoShoutcast = getString((trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        that.trackInfoTitle = item.title;
                        that.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    that.trackInfoArtist = "";
                    that.trackInfoAlbum = "";
                    that.trackInfoYear = "";
                    that.trackInfoDescription = item.description;
                    that.trackInfoScrollY = 0;
                    that.showingTrackInfo = true;
                    that.showDialog(DIALOG_ID_TRACK_INFO);
                    that.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one; a null URI gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Ids for the managed dialogs; they are a separate set from the context-menu group ids.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * The framework calls this once per id and reuses the dialog, so per-show content goes in
     * onPrepareDialog; removeDialog throws a dialog away so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is
                        // not saved and shown again after a restart.
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops it and removes the dialog, so the next
                // request builds a fresh dialog and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The text the info dialog shows; onSaveInstanceState saves it so the dialog can be rebuilt
     * after a restart without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * For the info dialog, each section (artist, album, year, stream, description) shows its
     * heading, divider and text only when its value is non-empty; otherwise all three are GONE.
     * For the progress dialog, it starts the metadata fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the "no title" text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && !trackInfoArtist.isEmpty()) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && !trackInfoAlbum.isEmpty()) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && !trackInfoYear.isEmpty()) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.description_heading);
                View lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the scroll view has no content height to scroll into.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                // A live stream is fetched with ShoutcastMetadataTask unless its URI is the last
                // one that failed; in that case the empty result is shown at once.
                if (track.type.isLiveStream()) {
                    if (hasNewBadHtml(track.uri)) {
                        final Audio615469 that = Audio615469.this;
                        pendingTrack = track;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onResult(TrackInfoTask.Result result, Object data, long tag) {
                                if (result == TrackInfoTask.Result.SUCCEEDED) {
                                    ShoutcastMetadata trackInfo = (ShoutcastMetadata) data;
                                    showTrackInfo(track, trackInfo);
                                } else {
                                    currentTask = null;
                                    pendingTrack = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                                String errorMessage = getString(R.string.error_getting_metadata);
                                                Toast.makeText(that, errorMessage, Toast.LENGTH_LONG).show();
                                                // Recording the failed stream makes the next request
                                                // for the same URI skip the network.
                                                lastBadHtml = track.uri;
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        currentTask = new ShoutcastMetadataTask(callback);
                        currentTask.execute(track.uri);
                    } else {
                        // Already got bad data from this stream before;
                        // no sense making another pointless server request.
                        showTrackInfo(track, ShoutcastMetadata.empty());
                    }
                } else {
                    // A non-live track is read from its asset file or from its URL; both callbacks
                    // treat the result as ShoutcastMetadata.
                    final Audio615469 that = Audio615469.this;
                    pendingTrack = track;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public final void onResult(TrackInfoTask.Result result, Object data, long tag) {
                            if (result == TrackInfoTask.Result.SUCCEEDED) {
                                ShoutcastMetadata trackInfo = (ShoutcastMetadata) data;
                                showTrackInfo(track, trackInfo);
                            } else {
                                currentTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            lastBadHtml = "";
                                            String errorMessage = getString(R.string.error_getting_metadata);
                                            Toast.makeText(that, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (track.isAsset()) {
                        TrackInfoTask task = new AssetMetadataTask(callback);
                        currentTask = task;
                        try {
                            String urlOrPath = track.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Audio615469" and uri "a.mp3" open "Audio615469/a.mp3"; an empty
                            // folder leaves the uri unchanged. A dialog restored after a rotation
                            // comes before the playlist has loaded again: with no folder the asset
                            // isn't found, and the lookup ends in the error toast below.
                            String rootPath = playlist != null ? playlist.folder : null;
                            if (rootPath != null && !"".equals(rootPath)) {
                                urlOrPath = rootPath + "/" + urlOrPath;
                            }
                            // openFd throws IOException when the asset can't be opened, which
                            // leads to the error path below.
                            AssetFileDescriptor cacheFile = getAssets().openFd(urlOrPath);
                            task.execute(cacheFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        lastBadHtml = "";
                                        String errorMessage = getString(R.string.error_getting_metadata);
                                        Toast.makeText(that, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask task = new UrlMetadataTask(callback);
                        currentTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            String errorMessage = getString(R.string.error_getting_metadata);
                            Toast.makeText(Audio615469.this, errorMessage, Toast.LENGTH_LONG).show();
                            lastBadHtml = "";
                        }
                    });
                }
            }
        }

    }

    /**
     * The result code from the settings screen is ignored; access is checked again, and a waiting
     * sound request is retried through setSoundWithPermission, which then checks storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a PHONE_TYPE_NONE report counts as no phone; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Needs mounted external storage, a valid index and a non-live item, and a ringtone also needs
     * telephony; each failed check shows its own toast. The work is passed to SetRingtoneService,
     * whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        // Accepts only the "mounted" state, while CacheSyncTask also accepts read-only storage.
        boolean isExternalAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dm.alanwalkermp3fulloffline.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is passed along with the item.
                        intent.putExtra("com.dm.alanwalkermp3fulloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dm.alanwalkermp3fulloffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives and throws for any
     * other value.
     */
    private String getSoundTypeLabel(int type) {
        String s = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Adds whichever of artist, album and year exist in parentheses, appends the URI for URL
     * items, and wraps the result in the "listening to" text. Title "T" with artist "A" and album
     * "B" gives "T (A, B)"; with no title, only the URI is used; a null track still gives the
     * wrapped text.
     */
    private String describeTrack(AudioItem trackInfo) {
        String message = "";
        if (trackInfo != null) {
            String title = trackInfo.title;

            if (title != null && title.length() > 0) {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title = title + ")";
                }
                if (trackInfo.isUrl()) {
                    String description = trackInfo.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += description;
                }
                message = title;
            } else {
                String description = trackInfo.uri;
                if (description != null && description.length() > 0) {
                    message = trackInfo.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the play action for the local current index, or 0 without a playlist,
            // after giving the service this playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the highlighted local index moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles in the order OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
                // toast for each step.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Before the menu exists, it sets progressWhenReady, which onCreateOptionsMenu acts on and
     * onSaveInstanceState keeps.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the player's UI by retrieving the current position, duration and
     * artist/title from AudioService, if it is playing.
     */
    private void refreshPlayerState() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);
                    // The title is rewritten only when the title view was reset or the status is
                    // missing or "no track", so an error message shown by the receiver is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int progress = audioService.getCurrentPosition();
                    // Both getters report -1 when no value is known, which is shown as "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalSeconds = audioService.getDuration();
                    if (totalSeconds != -1) {
                        setTotalTimeText(TimeFormat.formatTime(totalSeconds));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress polling only while the service is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Any other case, including another playlist playing, resets the controls to the
                // stopped look and redraws the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The maximum age lets the manager accept a saved copy of that age or younger; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loaderIntent = new Intent("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.action.LOAD", null,
                this, Audio615469_PlaylistManager.class);
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.FILENAME", "Audio615469_playlist.json");
        loaderIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    private void savePlaylist() {
        Intent saverIntent = new Intent("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.action.SAVE", null,
                this, Audio615469_PlaylistManager.class);
        saverIntent.putExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.FILENAME", "Audio615469_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static setter first.
        Audio615469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    /**
     * The pause button shows only while the service plays this playlist; exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseControl = false;
        if (isPlaying && isPlayingPlaylist()) {
            showPauseControl = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseControl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseControl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; any other mode resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both with the accent;
     * OFF and unknown modes are inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The accent filter set on the next line replaces this one, so the accent tint
                    // is what shows.
                    repeatIndicator.setColorFilter(colorAccent);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The last text passed to setTrackTitle, kept in the bundle and compared with the "no track"
     * text to decide whether a new title may replace it.
     */
    private String statusText;

    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so a quick run of mode toggles replaces its text instead
            // of queueing several toasts.
            if (toast == null) {
                // First time, create the object
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * The time and title views are looked up lazily and cached; onStop and playTrack clear the
     * title cache so it is looked up again.
     */
    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView titleView;

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private SeekBar seekBar;

    /**
     * Stops the blinking and leaves the current time visible; it does nothing until the time view
     * has been looked up, and it does not remove the one-second progress callbacks.
     */
    private void stopProgressUpdates() {
        if (progressBlinker != null && currentTimeView != null) {
            BlinkTimer blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.tickRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick after the blinker's interval unless the blinker is already running.
     */
    private void startProgressBlinking() {
        if (progressBlinker != null) {
            BlinkTimer blinker = progressBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tickRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Each tick shows or hides the current time in turn, which makes the paused position blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private boolean timeBlinkVisible = false;

    /**
     * Polls the service position once a second and reposts itself only while the service is still
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getCurrentPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormat.formatTime(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }
                    // Check if it's still playing, since there's a small window between callbacks
                    // where it could have stopped.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // A null current also counts as a difference.
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.autoAdvance, current.autoAdvance)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the playing item;
                    // otherwise the item is searched for by equality and then by case-insensitive
                    // URI. Items [a, b, c] with b playing and index -1 give index 1.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the playing item first by equality, then by its URI.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service has a playlist, its state is copied to the new one; the
                // playlist is then handed over with the start position reset to 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private ImageButton playButton, pauseButton;
    private AudioCacheService audioCacheService;

    /**
     * The current playlist, with all the data needed to display it.
     */
    private Playlist playlist;

    private IAudioCache currentPlayer;

    private boolean retainingInstance;

    private boolean playlistExpandable, playlistLoadPending;

    /**
     * Ignores every broadcast unless the service plays this playlist, so playback of another list
     * doesn't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dm.alanwalkermp3fulloffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.STATE");
                intent.getIntExtra("com.dm.alanwalkermp3fulloffline.extra.PLAYER_TYPE", 0);
                // The state extra must hold an AudioService.State name, since valueOf throws for
                // any other value.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause control and resets the time, before
                        // the Playing state arrives.
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause blinks the frozen time; the Playing case stops the blinking
                        // again.
                        startProgressBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // On stop the title is cleared unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn for every state change, so each row's play-state display
                // stays current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dm.alanwalkermp3fulloffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dm.alanwalkermp3fulloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.dm.alanwalkermp3fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track"; a new title that arrives after a stop is
                // blanked, unless the status already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dm.alanwalkermp3fulloffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dm.alanwalkermp3fulloffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dm.alanwalkermp3fulloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dm.alanwalkermp3fulloffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the current one; a
     * failed load starts an expand; and only expand errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is re-pointed only when it exists and either has no playlist or
                // holds one matching the playlist being replaced; this is decided before playlist
                // is reassigned.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio615469_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override the ones in the loaded file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startProgressBlinking();
                    }
                }
            } else if ("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expand request already asked
                // the manager to save afterwards.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio615469_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dm.alanwalkermp3fulloffline.Audio615469.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dm.alanwalkermp3fulloffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only a failed or cancelled expand
                    // ends the refresh progress; save and load errors are ignored.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioService audioService;

    /**
     * A reference to the current RecyclerView
     */
    protected RecyclerView playlistView;

    /**
     * A LayoutManager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Runs in the background and reconciles each playlist track's cache record with the files on
     * storage and with the service's playback state. It returns whether anything changed so
     * onPostExecute can redraw the list; it reads activity fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio615469 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String extState = Environment.getExternalStorageState();
                // Read-only storage counts as available here, since the files only need to exist.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
                boolean networkAvailable = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem prevTrack;
                    if (isCurrentPlaylist) {
                        prevTrack = activity.audioService.getCurrentItem();
                    } else {
                        // isPrevTrack is used only together with isCurrentPlaylist, so the
                        // placeholder item chosen for another playlist never affects the result.
                        prevTrack = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked for each track, so onStop's cancel stops the loop
                    // between tracks.
                    for (int i = 0; i < numTracks && (!isCancelled()); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            boolean isPrevTrack = false;
                            if (prevTrack != null && track.uri != null && prevTrack.uri != null) {
                                isPrevTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(prevTrack.uri));
                            }
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, is unmarked. A DOWNLOADED state without
                                // the flag is flagged when its file exists and reset to NONE when
                                // it doesn't.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = externalStorageAvailable && (activity.audioCacheService != null && (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename))).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && (activity.audioCacheService != null && (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename))).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.State status = cacheItem.status;
                                // With a network connection a QUEUED entry is downloaded again if
                                // cacheable and not live; otherwise an entry left PLAYING or
                                // STREAMING is set to STOPPED unless it is the track now playing
                                // from this playlist.
                                if (networkAvailable && status == CacheItem.State.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (!isCurrentPlaylist || !isPrevTrack) {
                                    if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) {
                                        activity.audioCacheService.setState(filename, CacheItem.State.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, or PAUSED.
                            if (isCurrentPlaylist && isPrevTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(filename, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.State.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filename, CacheItem.State.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run, and queued and play
                    // states are left untouched.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && (!isCancelled()); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = externalStorageAvailable && (activity.audioCacheService != null && (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename))).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && (activity.audioCacheService != null && (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename))).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object updatedObj) {
            // The background result is always a Boolean, so the cast can't fail.
            boolean updated = (Boolean) updatedObj;
            if (!isCancelled()) {
                if (updated && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Set from the launching intent's "AutoPlayTrack" extra; -1 means no track is waiting to play.
     */
    private int autoPlayTrack = -1;
    private static final String AutoPlayTrack = "AutoPlayTrack";

    /**
     * On connect: refreshes the controls, and when the service's playlist matches this activity's
     * playlist, this activity adopts the service's object, so both share its index and shuffle
     * order. A service without a playlist, or with an empty one, receives this activity's
     * playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the LocalService instance
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startProgressBlinking();
            }
            // Set playlist here
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Put the current playlist into the service; it doesn't have one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlaylistModified(false);
                } else {
                    // When matches returns false, the service keeps its playlist and the local one
                    // is left as it is.
                    boolean isNewPlaylist = playlist.matches(audioServicePlaylist);
                    if (isNewPlaylist) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlaylistModified(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // A waiting auto-play runs here if refreshPlaylistView saw no service yet; unlike
                // there, it plays without checking whether the service is busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
            // The icons follow the stored modes on every connect, even when there is no playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * refreshNeeded decides whether the refresh entry stays in the options menu; refreshMenuItem
     * is that entry, or null when removed.
     */
    boolean progressWhenReady;
    boolean refreshNeeded;
    MenuItem refreshMenuItem;
    private static final String PREFS_NAME = "com.dm.alanwalkermp3fulloffline.AudioActivity";

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;
    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_SETTINGS = 50;
}
