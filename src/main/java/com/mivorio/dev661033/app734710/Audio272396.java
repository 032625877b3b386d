package com.mivorio.dev661033.app734710;

import android.Manifest;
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
import android.content.res.AssetManager;
import android.graphics.Color;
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

import com.mivorio.dev661033.app734710.CacheItem.CacheState;
import com.mivorio.dev661033.app734710.Playlist.AdvanceReason;
import com.mivorio.dev661033.app734710.Playlist.PlaylistMode;
import com.mivorio.dev661033.app734710.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, which is why refreshPlaylistView passes this
 * three times to the adapter constructor.
 */
public class Audio272396 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist manager for loading, saving and expanding, and also baked
     * into the load intent attached to a download-then-play request, so every one of these paths
     * reads and writes the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio272396_playlist.json";
    /**
     * Identifier set on every playlist this activity builds, both inline in onCreate and as the
     * placeholder in expandPlaylist; it also travels as the PLAYLIST_ID extra in a
     * download-then-play request.
     */
    private static final String PLAYLIST_ID = "Audio272396/playlist_82";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is passed as the maximum age of the saved
     * playlist when loading, except in onCreate while track info is showing or requested, where 0
     * is passed instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog; the two
     * values must differ because the activity keeps one cached dialog per id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shuffle and repeat modes are stored in this named preferences file, while the list scroll
     * position and player state go to getPreferences, the activity's own private file, so the two
     * sets of values live in separate stores.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev661033.app734710.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * STATE_KEY and TRACK_KEY are written by saveListPosition together with the list index, from
     * the playlist's player state name and current index.
     */
    private static final String STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    // extras
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * These bundle keys, through PLAYLIST_IS_EXPANDABLE, are written in onSaveInstanceState and
     * read back in onCreate; changing a key on one side only drops that value after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Under this key the bundle holds the pending AudioItem as a Parcelable rather than a flag;
     * its presence makes onCreate treat track info as requested.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent identified by "material" can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Passed to StationNames.getName to build the fallback share text when no title or uri is
     * available for the current track.
     */
    int playingIndex = -1;
    /**
     * Together with pendingTrackIndex, remembers which context-menu action (1 ringtone, 2
     * notification, 3 alarm) and which row started a permission round trip, because the answer
     * arrives later in onRequestPermissionsResult or onActivityResult; both are reset to -1 once
     * the round trip ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a quick series of shuffle or repeat taps
     * replaces the text of one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColors from onCreate, so these starting values only
     * matter for code that runs before that call.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Volatile because the track-info task callbacks write it and then post their UI work to the
     * handler, which suggests they run off the main thread, while isNewHtml reads it on the main
     * thread.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * All four receivers register and unregister through this local manager, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // services
    private AudioService audioService;
    /**
     * Set when the cache connection delivers the service and consulted before each direct cache
     * call; when it is null, download and delete fall back to starting the cache service with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a bind the system refuses leaves it false and
     * onStop does not try to unbind.
     */
    private boolean cacheBound;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * reports in; onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // metadata
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog; reset to 0 for freshly fetched info and restored
     * from the bundle so a recreated dialog returns to the same spot.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is about to be shown until OK or cancel;
     * onSaveInstanceState only captures the scroll offset while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; each callback clears it when the fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; onPrepareDialog for the progress dialog starts a fetch
     * only when this is set.
     */
    AudioItem pendingTrackInfoItem;

    // context menu
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private CacheUpdateTask cacheUpdateTask;

    // playlist and state save/restore
    private Playlist playlist;
    /**
     * Means playback of track 0 should start once both the playlist and the service are available;
     * cleared in onCreate and consumed by the service connection or refreshPlaylistView.
     */
    private boolean startPlaybackPending;
    /**
     * Whether the refresh item stays in the options menu; true for an expandable playlist, whose
     * contents must be fetched rather than read directly from the arrays.
     */
    private boolean refreshActionNeeded;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * replays the expanded refresh action.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays describe entries that need the playlist manager to expand them;
     * onRestart and onStop only reload or save when this is set.
     */
    private boolean playlistIsExpandable;

    // list view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // audio play and status
    private CacheMonitor cacheMonitor;
    /**
     * Flipped on every blink tick; the tick shows the current-time label when it is true and hides
     * it when false.
     */
    private boolean timeVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Each tick applies the visibility for timeVisible and then flips it; starting from false the
     * first tick hides the label and the next shows it, which makes the paused position blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // autoplay
    private int autoPlayTrack = -1;

    // config changes
    private boolean configRetained;

    /**
     * Created on the thread that builds the activity, so runnables posted from background
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272396_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Empty body with no super call, so nothing runs here when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Obtained before any receiver is registered; onStart and onStop use it for all four
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272396_activity_title);

        // controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls); // placeholder for the music controls
        // The music controls are inflated into the stub's place; the id kept from the inflated
        // layout is what onToolbarSwatchReady and applyColors later look up.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls); // the music controls themselves
            stub.setInflatedId(View.NO_ID); // keep the id from the inflated layout
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility on every state change; the other buttons only need a click listener.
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
        // recyclerView is dereferenced without a null check here and in several receivers, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change the RecyclerView's own size, so adapter changes need no
        // relayout of the list container.
        recyclerView.setHasFixedSize(true);

        // layout manager is responsible for measuring and positioning item views
        // we are using LinearLayoutManager (built in) for vertical and horizontal list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track-info dialog was showing or a fetch was pending before recreation; it
        // makes the playlist load below use a maximum age of 0 instead of one day.
        boolean trackInfoRequested;
        // A non-null bundle means the activity is being recreated, so track info, status text and
        // refresh state come back from it rather than starting empty.
        if (savedState != null) {
            trackInfoRequested = savedState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATUS_TEXT);
            // Restores the title line right away, before the service reconnects and
            // updatePlaybackUi can supply a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        // AUTO_PLAY_TRACK defaults to -1, meaning no track is played automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        startPlaybackPending = false;

        // When the playlist manager is idle, an expandable list is loaded asynchronously and
        // arrives through PlaylistManagerReceiver, while a plain list is built at once from the
        // arrays; when the manager is busy, no new request is made and its pending result arrives
        // through the receiver registered in onStart.
        if (!Audio272396_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio272396_track_types, R.array.Audio272396_track_files);
            if (playlistIsExpandable) { // listview contents may not be valid yet since it's read from track_files resource
                refreshActionNeeded = true;
                // Example: a fresh start with no dialog loads with a maximum age of 86,400,000 ms,
                // while a recreation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Builds the playlist synchronously from the four arrays with the saved modes, so
                // the list can be shown without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this, R.array.Audio272396_track_files, R.array.Audio272396_track_titles, R.array.Audio272396_track_descriptions, R.array.Audio272396_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the bundle already restored these flags; on a first start they are
            // computed here so the refresh item appears in the menu.
            if (savedState == null) {
                refreshActionNeeded = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio272396_track_types, R.array.Audio272396_track_files);
            }
            // An expansion already running shows its progress now; if the menu does not exist yet,
            // showRefreshAction records it in progressPending.
            if (Audio272396_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is recorded in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Color.WHITE tells applyColors to take the accent colour from the toolbar theme rather
        // than use it as a colour.
        applyColors(Color.WHITE);
    }

    // Color.WHITE (-1) means: take the accent color from the toolbar theme
    private void applyColors(int color) {

        // The accent colour comes from the toolbar theme's text colour unless a real colour is
        // given; iconColor is then the theme's secondary text colour derived from that accent, and
        // falls back to the accent itself when the theme is missing.
        if (color == Color.WHITE) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleId), accentColor);
        }
        // controls
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // A white swatch leaves the controls background unchanged, and a white text colour makes
        // applyColors fall back to the theme again.
        if (mainColor != Color.WHITE) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private static String getEventPrefix() {
        // Produces "audio_event", the lowercase prefix paired with the activity title in the
        // analytics calls.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again at each start so a preference changed elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind when onStart runs while an earlier bind is still
        // pending or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.START", null, this, AudioService.class);
            // The player type sent in the start intent is fixed at 0, as in the other play intents
            // built here.
            intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection loads the cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop, so every start registers exactly one instance
        // of each and the matching stop can unregister it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Brings the controls up to date with whatever service reference is held; the connection
        // calls this again once the service is bound.
        updatePlaybackUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reread on restart: an expanded status triggers a new
        // expansion and a saved status reloads from the file with the one-day limit.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272396_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved here so restoreListPosition can return to
        // the same row after the list is rebuilt.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {

        super.onStop();

        // A save is skipped while the manager is saving or expanding, since an expansion started
        // by expandPlaylist is told to save when it finishes.
        if (playlistIsExpandable && !Audio272396_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sweep reads audioService and audioCacheService, which are unbound just after,
        // so it is cancelled first.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing these views forces setTrackTitle and updatePlaybackUi to look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        // Stopping the blink leaves the time label visible, and hiding the refresh action clears
        // progressPending so a stale spinner is not replayed.
        stopTimeBlink();
        hideRefreshAction();

    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the pending item dropped so no callback posts dialog
        // work for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // custom non-configuration instance
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that the instance is being kept for a configuration change; onPause
        // clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending, so a recreated activity sees a null item, and no
        // pending request, otherwise.
        if (pendingTrackInfoItem != null) {
            // keep the pending track-info request across recreation
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // already did this in onCreate
    }

    /**
     * Reconciles the activity's playlist with the service's once the binding completes, then
     * handles pending auto-play and redraws the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference is obtained through binder.serviceRef and can come back null,
            // so every use below checks audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service playing this list makes the position label blink as soon as the
            // activity reconnects.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {

                // determine playlist status
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks receives this playlist from the start, with no
                // automatic resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean playlistIsJustUpdated;
                    // When both describe the same list the activity adopts the service's instance,
                    // so index and player state are shared and the adapter is switched to it; a
                    // different list is left alone on the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        playlistIsJustUpdated = true;
                    } else {
                        playlistIsJustUpdated = false;
                    }
                    if (playlistIsJustUpdated) {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                }
                // Auto-play wins over a pending start: with autoPlayTrack 2 the third track plays
                // and both requests are cleared; otherwise a pending start plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else {
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is merged first and this activity's cache file set as current
            // after, and then the sweep starts, so it runs against the current records.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio272396_cache.dat");
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing cacheBound stops onStop from unbinding a connection the system has already
            // dropped.
            cacheMonitor = null;
        }
    };

    /**
     * Publishes an empty placeholder playlist with the saved modes as the manager's current one,
     * then asks the manager to expand the four arrays into it and save the result;
     * PLAYLIST_EXPANDED later hands the filled list to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272396_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272396_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272396_track_files);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272396_track_titles);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272396_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272396_track_types);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action shows progress until PLAYLIST_EXPANDED or an expansion error hides
        // it.
        showRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist; the scroll position is
     * restored in both cases. Pending playback only starts when the service is stopped, or paused
     * on another list, so a paused session of this list is never restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272396));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 while the service is paused on this same list plays
            // nothing, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) { // autoplay trumps all other possibilities
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to play the method returns early and leaves startPlaybackPending
                // untouched for a later call.
                if (startPlaybackPending) {
                    boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }

            startPlaybackPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {

        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String eventPrefix = getEventPrefix();
        String eventSubtype = getActivityTitleForAnalytics();
    }

    /**
     * The current index is moved first even when nothing else happens; the service is only told to
     * play when the adapter has an item at that index and a service is held.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // The play intent names the index explicitly, so the service starts that track
                // rather than its own current one.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setTrackTitle to look the view up again for the new track's title.
                trackTitleView = null;

                // When not bound, the same play intent is used to bind, and the connection redraws
                // the controls; otherwise they are redrawn right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }

    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the playlist and the indicator, then is committed
     * synchronously to preferences so getRepeatMode returns it from then on; the toast is only
     * shown for non-empty text.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Switching to shuffle reshuffles the local list and, when the service holds a list in a
     * different order, that one too; when both are the same instance it was already shuffled above
     * and is not shuffled twice.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }

        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins; readSavedRepeatMode supplies OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode mode = readSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored string is not the name of a
     * constant, so only names written by setRepeatMode may be stored under this key.
     */
    private RepeatMode readSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * PlaylistMode.valueOf throws for a stored string that is not a constant name, as with the
     * repeat mode.
     */
    private PlaylistMode readSavedPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = PlaylistMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, PlaylistMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * When no row is completely visible, for example an empty list, NO_POSITION is stored as 0 so
     * restoring still scrolls to a valid row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_KEY, playlist.playerState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon when enabled and removed otherwise; the
     * refresh item is kept only when refreshActionNeeded, and any progress requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is passed on through the superclass overload that takes the inflater and a
        // false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int idToCheck = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items count as handled only when a playlist exists; the shuffle items change the
        // mode but leave handled false, so the superclass is also called for them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list returns to the
                // same row.
                saveListPosition();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String eventSubtype = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text (unless it is the no-track
                // text) plus a web uri, then the playlist's current item, then the station name.
                // Example: now-playing "Song" with web uri "u" gives the listening_to text for
                // "Song" followed by " u".
                String audioName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        audioName = getString(R.string.listening_to, titleText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasWebUri()) {
                        if (audioName.length() > 0) {
                            audioName += " ";
                        }
                        audioName += trackItem.uri;

                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    audioName = buildListeningText(trackItem);
                }
                if (audioName.length() == 0) {
                    audioName = getString(R.string.listening_to, StationNames.getName(this, playingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioName);
                startActivity(intent);
                handled = true;

                break;
            default:
                // don't change handled
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when a service is held, a playlist exists and the service's playlist is the same
     * list; receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since hasPhoneService is false on
            // devices with no phone type.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index from onCreateItemContextMenu; NO_POSITION (-1) means
        // the entry does not belong to a row, so it is passed on.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        // Group ids match onCreateItemContextMenu: 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share and 6 track info.
        switch (item.getGroupId()) {
            // Groups 1 to 3 need both permissions: with write-settings access the storage
            // permission is requested at once, otherwise the user is sent to the settings screen
            // and onActivityResult resumes the chain.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestFileWritePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestFileWritePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestFileWritePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text comes from the row's own item rather than the playing
                            // track.
                            String text = buildListeningText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, playingIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Builds a play intent for the row with playlist id, manager prefix, title and a load
            // intent for the saved playlist, wraps it in a PendingIntent and hands it to the cache
            // service to fire once the download finishes; live streams and non-downloadable items
            // are skipped.
            case 11: // download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next, so
                        // this play intent and the load intent are not merged with other pending
                        // intents that differ only in extras.
                        int requestCode = RequestCodes.next();
                        boolean autoplay = true;
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX", Audio272396_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio272396_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service gets the request directly; otherwise the
                            // download and its autoplay intent are sent with a start intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", autoplay);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            String eventPrefix = getEventPrefix();
                            String eventSubtype = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Plain download without autoplay, for downloadable items that are not
                        // live streams.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both of these entries play the row from the start position.
            case 14:
                playTrack(index);
                String eventPrefix = getEventPrefix();
                String eventSubtype = getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                eventPrefix = getEventPrefix();
                eventSubtype = getActivityTitleForAnalytics();
                break;
            // Pause and stop only act when the row is the current track of the list the service is
            // playing; for any other row they do nothing.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean trackSelected = sameList && playlist.isCurrentIndex(index);
                    if (trackSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean trackSelected = sameList && playlist.isCurrentIndex(index);
                    if (trackSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service seeks to 0 and the stored count is reset; for
            // another row only the count is reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean trackSelected = sameList && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (trackSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file through the bound service, or with a delete start intent
            // when unbound.
            case 19: // delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the selection, even when its guards prevented any
        // action.
        return true;
    }

    // request codes 1, 2, 3 stand for ringtone, notification sound and alarm sound
    private void requestFileWritePermission(final int type, final int index) {
        // The type doubles as the permission request code, so onRequestPermissionsResult can map
        // the answer back to ringtone, notification or alarm.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio272396.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Checks if we should show request permission rationale for this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio272396.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRingtoneType equals type here, so the rationale path uses
                                // the same request code as the direct request.
                                ActivityCompat.requestPermissions(Audio272396.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing abandons the request by clearing both
                                // pending values.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = RecyclerView.NO_POSITION;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = RecyclerView.NO_POSITION;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio272396.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // already have read/write external storage
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = RecyclerView.NO_POSITION;
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on which button was pressed.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = RecyclerView.NO_POSITION;
    }

    /**
     * Only the positive button leads to the system screen; the result returns to onActivityResult
     * with request code 50, which must match the case there.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        final int REQUEST_CHECK_MANAGE_WRITE_SETTINGS = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app734710"));
                        startActivityForResult(intent, REQUEST_CHECK_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = RecyclerView.NO_POSITION;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = RecyclerView.NO_POSITION;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    //
    // track info
    //
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; before fetching stream info the
     * item's uri is compared with it, so a stream whose last fetch failed is not fetched again
     * until something else fails.
     */
    private boolean isNewHtml(String html) {
        boolean retVal = html != null;
        if (retVal) {
            retVal = !html.equals(lastBadHtml);
        }
        return retVal;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request rebuilds it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section has a heading, a line and a text; all three are shown with the
                    // text, or all three hidden when the field is null or empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll view will be reset when dialog is prepared, but needs to scroll to saved location
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the anonymous callbacks keep this item even if the
                // field is cleared meanwhile.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    TrackCallback callback;
                    // Streams are fetched remotely only when the uri differs from lastBadHtml;
                    // otherwise the dialog shows at once with the item's own title and
                    // description.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            callback = new TrackCallback() {
                                @Override
                                public void onHtmlFetched(String html) {
                                }

                                @Override
                                public void onMetadataFetched(TrackInfo metaData) {
                                }

                                @Override
                                public void onRemoteInfoFetched(ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }

                                // Stores the text it receives in lastBadHtml, which isNewHtml
                                // compares with item uris, then posts removal of the progress
                                // dialog and a bad-url message.
                                @Override
                                public void onBadHtml(String html) {
                                    trackInfoTask = null;
                                    lastBadHtml = html;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio272396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Audio272396.this);
                                                builder.setTitle(R.string.track_info_dialog_title)
                                                        .setMessage(R.string.bad_track_url)
                                                        .create()
                                                        .show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    trackInfoTask = null;
                                    lastBadHtml = error;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio272396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Audio272396.this);
                                                builder.setTitle(R.string.track_info_dialog_title)
                                                        .setMessage(R.string.metadata_error)
                                                        .create()
                                                        .show();
                                            }
                                        });
                                    }
                                }
                            };
                            // Stored in trackInfoTask before it runs so a cancel of the progress
                            // dialog can stop it.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Files and assets read embedded metadata; every failure path ends in
                        // showTrackInfo with empty info, so the user still sees the item's title
                        // and description.
                        pendingTrackInfoItem = trackItem;
                        callback = new TrackCallback() {
                            @Override
                            public void onHtmlFetched(String html) {
                            }

                            @Override
                            public void onMetadataFetched(TrackInfo metaData) {
                                // Fills the fields directly instead of through fillTrackInfo and
                                // posts removal of the progress dialog followed by the info
                                // dialog.
                                trackInfoTask = null;
                                final String fileName = trackItem.uri;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = metaData.title;
                                trackInfoArtist = metaData.artist;
                                trackInfoAlbum = metaData.album;
                                trackInfoYear = metaData.year;
                                trackInfoDescription = metaData.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio272396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Audio272396.this.showDialog(DIALOG_TRACK_INFO);
                                            isNewHtml(fileName);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onRemoteInfoFetched(ShoutcastInfo info) {
                            }

                            @Override
                            public void onBadHtml(String error) {
                                onError(error);
                            }

                            @Override
                            public void onError(String error) {
                                showTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        };
                        // Asset names are relative to the playlist's folder when it is non-empty.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            trackInfoTask = infoTask;
                            String fileName = trackItem.uri;
                            try {
                                AssetManager assets = getAssets();
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // AssetManager.openFd throws IOException for assets stored
                                // compressed in the package, which lands in the catch below.
                                AssetFileDescriptor afd = assets.openFd(fileName);
                                infoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio272396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Audio272396.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed, posted so it happens
                    // after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio272396.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Stream info is used only when it is non-null and not the object returned by
     * ShoutcastInfo.empty(); the song title, if any, goes under the item title after a blank line.
     * Example: "Radio" with song "Tune" gives "Radio", two line separators, "Tune".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online when streamStatus is non-zero, else offline, then current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so their sections are hidden, and the description
        // comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; the permission is checked directly
        // instead of using resultCode, and if granted the saved row continues to the storage
        // permission step.
        switch (requestCode) {
            case 50:
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != RecyclerView.NO_POSITION) {
                        requestFileWritePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = RecyclerView.NO_POSITION;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager or the phone type is not NONE; a device reporting
     * PHONE_TYPE_NONE gets false, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // type: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then telephony, which is required only for the ringtone type; each failure shows its own
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its result comes back through
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    // Localized label for a ringtone type
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends a web uri;
     * without a title the uri alone is used. Example: title "Intro", artist "Band", album "Live"
     * gives "Intro (Band, Live)". The result is always wrapped in the listening_to string, even
     * when the text is empty.
     */
    private String buildListeningText(final AudioItem trackItem) {
        String listeningTo = "";
        if (trackItem != null) {
            String showName = trackItem.title;
            if (showName != null && showName.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    showName = showName + " (";
                    if (haveArtist) {
                        showName += artist;
                        if (haveAlbum) {
                            showName += ", " + album;
                        }
                        if (haveYear) {
                            showName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        showName += album;
                        if (haveYear) {
                            showName += ", " + year;
                        }
                    } else if (haveYear) {
                        showName += year;
                    }
                    showName += ")";
                }
                if (trackItem.hasWebUri()) {
                    if (showName.length() > 0) {
                        showName += " ";
                    }
                    showName += trackItem.uri;

                }
                listeningTo = showName;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    //
    // OnClickListener implementation
    //

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist and the playlist's current index, or 0 without a
                // playlist, so pressing play resumes the selected row.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                String eventPrefix = getEventPrefix();
                String eventSubtype = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous track; otherwise only the
            // local index moves and the list is redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this list, otherwise the
            // local list advances with MANUAL as the reason.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            RepeatMode oldMode = getRepeatMode();
            switch (oldMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // progress
    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; without a menu item the
        // request is kept in progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    //
    // broadcast receiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a missing or unknown state name, so the service
                // must send one of the constant names.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and resets progress and
                    // the current time to "0:00" before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Stopped resets progress and clears the title, except when it already shows
                    // the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;

                }
                // Every state change redraws the rows and restarts the cache sweep so cache states
                // follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache records follow the new playback state.
                startCacheUpdate();
            } else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only matter once updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track text; a non-empty text is blanked while the
                // service is stopped and the title is not already the no-track text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status change redraws every row, since the intent does not say which track
            // changed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whether the service should follow is decided before playlist is replaced, because it
            // compares the service's list with the old one; the saved modes are read before the
            // replacement too.
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio272396_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // adoptPlaylist carries the playing position over to the loaded list, then the
                    // list is shown, indicators redrawn and the result saved.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    refreshControls();
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list the manager could not load is expanded from the arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without a save because expandPlaylist asked
                // the manager to save after expanding; the progress is hidden in any case.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio272396_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    refreshControls();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI here, by hiding the progress; loading and
                // saving errors are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing for now
            } else if ("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(action)) {
                // nothing for now
            }
        }
    }

    //
    // refresh controls
    //

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // With a service playing this list the bar is enabled and filled from it; otherwise
            // everything is reset to "0:00", the no-track title and a disabled bar.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no view has been found yet, no text was set,
                    // or the text is the no-track text, so a more specific message already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater is scheduled one second ahead only while playing, and keeps
                    // rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is playing; the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.action.LOAD", null, this, Audio272396_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.action.SAVE", null, this, Audio272396_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist to save must be set on the
        // manager before the service starts.
        Audio272396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is visible only when playing and the service is playing this list; play is visible
     * otherwise, so exactly one of the two shows.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps the current drawable and only turns to the accent colour; other modes restore
     * the normal icon in iconColor.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in accent colour, ALL_TRACKS the normal icon in accent
     * colour, and OFF the normal icon in iconColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path mapped from the file
     * name.
     */
    private boolean isCachedFileReady(String fileName) {
        boolean exists = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            // The cache service maps the stored name to a path; only the file's existence is
            // checked, not its size or content.
            String physicalFileName = audioCacheService.getCachePath(fileName);
            File file = new File(physicalFileName);
            exists = file.exists();
        }
        return exists;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String timeText) {
        // The view is found on first use and cached; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no view is found, so onSaveInstanceState and later
        // comparisons still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    private void stopTimeBlink() {
        // Requires the label to be known so it can be left visible after the blinking stops.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void resetProgress() {
        // Resets the bar and the current time but not the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshControls() {
        // Indicators follow the saved modes rather than reading them from the service.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling once the service is gone, which ends the update loop.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known; SeekBar clamps it to 0 and the label shows
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Hands a newly loaded or expanded list to the service. When the service's old list does not
     * match, the new one is adopted only if it describes the same list, carrying over the playing
     * index; the service's state is copied either way.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when its item is still the service's current item;
                    // otherwise the item is searched in the new list, first by identity and then
                    // by uri. Example: a current item at index 4 in the old list found at 2 in the
                    // new one moves the index to 2.
                    int playingIndex = oldPlaylist.getCurrentIndex();
                    AudioItem playingItem;
                    if (playingIndex != -1 && AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        // playing track doesn't need adjustment
                    } else {
                        playingItem = audioService.getCurrentItem();
                        playingIndex = playingItem != null ? newPlaylist.indexOf(playingItem) : -1;
                        if (playingIndex == -1 && playingItem != null) {
                            playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int rotation = -1;

    /**
     * Starts a fresh sweep of the cache records against the files and the playback state,
     * replacing one still running.
     */
    private void startCacheUpdate() {
        // cancel(true) interrupts the old task, and its loops stop at the next isCancelled check.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask(this);
        cacheUpdateTask.execute();
    }

    /**
     * Raw AsyncTask that reads the activity's fields from a background thread and returns a
     * Boolean saying whether any cache record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio272396 activity;

        CacheUpdateTask(Audio272396 audioActivity) {
            activity = audioActivity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The list is read once into a local, so replacing activity.playlist mid-sweep does
            // not change which list is walked.
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are only resumed while the network state allows downloading.
                boolean download = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(activity.audioService.getPlaylist());

                    // When this list is not the service's, every item is compared with an empty
                    // item instead of the playing one.
                    AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    changed = false;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem checkedItem = playlist.getItem(i);
                        if (checkedItem != null) {
                            String uri = checkedItem.uri;
                            boolean trackIsPlaying = checkedItem.isSameTrack(playingItem);
                            // handle downloaded item
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cachedFileReady = activity.isCachedFileReady(cacheItem.fileName);
                                    if (!cachedFileReady) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean cachedFileReady = activity.isCachedFileReady(cacheItem.fileName);
                                        if (cachedFileReady) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }

                                }
                                CacheState state = cacheItem.state;
                                // A QUEUED record is enqueued again when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (download && state == CacheState.QUEUED) {
                                    if (checkedItem.isDownloadable() && !checkedItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(checkedItem.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING || state == CacheState.PAUSED) {
                                    // PLAYING, STREAMING or PAUSED is reset to STOPPED for any item
                                    // that is not the one the service is playing from this list.
                                    if (!playlistIsPlaying || !trackIsPlaying) {
                                        activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // update status
                            if (playlistIsPlaying) {
                                // The playing item is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; any other service state skips the item
                                // without counting a change.
                                if (trackIsPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service the sweep only reconciles the cached flags with the
                    // files.
                    changed = false;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem checkedItem = playlist.getItem(i);
                        if (checkedItem != null) {
                            String uri = checkedItem.uri;
                            // handle downloaded item
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cachedFileReady = activity.isCachedFileReady(cacheItem.fileName);
                                    if (!cachedFileReady) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean cachedFileReady = activity.isCachedFileReady(cacheItem.fileName);
                                        if (cachedFileReady) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }

                                }
                            }
                        }
                    }

                }

            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws the rows only when the sweep changed something
            // and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
