/*
 * Runs the audio player screen: a RecyclerView lists the playlist, intents drive a bound
 * AudioService, and the controls mirror its state. The playlist is built from resource arrays in
 * onCreate or, when expandable, loaded, expanded and saved by Audio272391_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver turns into the playlist field. CacheSyncTask reconciles
 * AudioCacheService's per-track download records with files on disk and with the playback state.
 * onStart binds both services and registers four local receivers, onStop reverses this, and both
 * service fields may be null while a bind is pending. Row menus set sounds, share, download and
 * show track info.
 */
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

import com.mivorio.dev661033.app734710.Playlist.AdvanceReason;
import com.mivorio.dev661033.app734710.Playlist.ExpansionMode;
import com.mivorio.dev661033.app734710.Playlist.PlaylistMode;
import com.mivorio.dev661033.app734710.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself: onClick serves the transport, shuffle and
 * repeat buttons wired in onCreate, onTrackSelected serves row taps, and onCreateItemContextMenu
 * builds the long-press menu whose choices come back through onContextItemSelected. The adapter
 * receives this activity for its listener arguments when refreshAdapter creates it.
 */
public class Audio272391 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for the saved instance state Bundle and for intent extras; AUTO_PLAY_TRACK is read from
     * the launching intent in onCreate, while the TRACK_INFO group lets a recreated activity
     * resume a pending fetch or an open track-info dialog.
     */
    private static final String LAUNCHED_FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the PREFERENCES file; each holds an enum constant's name, written by setRepeatMode
     * or setShuffleMode with commit() and read back through valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String STARTING_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in getPreferences(MODE_PRIVATE), a file separate from PREFERENCES: the first completely
     * visible row, the playlist's player state name and its current index, written together by
     * saveListPosition.
     */
    private static final String LAST_POSITION = "listIndex";
    private static final String LAST_PLAYER_STATE = "playerState";
    private static final String LAST_TRACK_INDEX = "currentTrack";
    /**
     * File name handed to Audio272391_PlaylistManager in the load, save and expand intents, so all
     * three act on one stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio272391_playlist.json";
    private static final String PREFERENCES = "com.mivorio.dev661033.app734710.AudioActivity";
    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean autoResume = true;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheMonitor loadTask;
    /**
     * The one CacheSyncTask this activity tracks; startCacheSync cancels it before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;
    /**
     * Playlist shown in the list; it is replaced by the service's instance in onServiceConnected
     * when isSameAs matches, and by the manager's playlist when a load or expansion broadcast
     * arrives.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Phase flag for blinkTimer; the runnable applies it and then flips it, so successive ticks
     * alternate the current-time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    /**
     * Index passed to StationNames.getName for the share text fallback when no title could be
     * built.
     */
    int currentTrackIndex = -1;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info fetch returned nothing; isNewBadHtml compares against
     * it so that stream is not fetched again. It is saved in the instance state, and volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private String statusText;

    /**
     * True while the track-info dialog (id 2) should be showing; cleared by its OK and cancel
     * handlers, saved across recreation, and checked by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;
    private int swatchColor;
    /**
     * Starting colour values; applyToolbarColor overwrites them once the toolbar theme resolves.
     * primaryColor marks the transport icons and active shuffle/repeat indicators, secondaryColor
     * the inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Track whose info is being fetched behind progress dialog 3; set before showDialog(3) and
     * cleared when a result or failure arrives. It is saved as a Parcelable so onCreate can tell
     * that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task for pendingItem; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    private boolean playlistExpandable;

    /**
     * Autoplay requests: autoPlayTrack holds a row index from the launch intent or -1 for none,
     * and autoPlayPending asks for row 0. Whichever of refreshAdapter or onServiceConnected first
     * sees both a playlist and the service consumes and resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and reset in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * bindPending covers the interval between bindService and onServiceConnected so onStart does
     * not bind a second time; onStop unbinds when either flag is set, because the connection is
     * registered as soon as bindService is called.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;

    private MenuItem refreshItem;
    /**
     * progressWhenReady records that the refresh spinner was requested before the options menu
     * existed; refreshNeeded decides whether the refresh item stays in the menu. Both are saved
     * across recreation.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Gates for the sound context-menu entries; each flag is checked when the menu is built and
     * again when its choice is handled.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;

    /**
     * shareAllowed gates the per-row share entry; shareMenuEnabled decides whether the toolbar
     * share item is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the no-argument constructor on the thread that constructs the activity, so
     * posted runnables run on the UI thread; showTrackInfo and the fetch error paths use it to
     * touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused: started on the Paused state and
     * after binding to a paused service, stopped through stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second for the play position and updates the seek bar and label. It
     * reposts itself only while isPlaying() is true, so the loop ends by itself on pause or stop,
     * and it does nothing once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, and the label then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it lies
     * outside the 1 to 3 codes used for the storage-permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return The title of this activity, used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272391_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden without calling super, so any user-leave handling in MivorioActivity does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
     * restore saved state, then choose the playlist source. The source step reads restored values
     * (showingTrackInfo, pendingItem, playlistExpandable), so restoring must come first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272391_activity_title);

        // NO_ID keeps the id declared on the inflated layout's root; if inflation yields no view
        // the stub is hidden.
        ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);
        if (musicView != null) {
            musicView.setLayoutResource(R.layout.music_controls);
            musicView.setInflatedId(View.NO_ID);
            View layout = musicView.inflate();
            if (layout == null) {
                musicView.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields; setPlayPauseVisible looks them up again if they are
        // still null.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Dereferenced without a null check, so the layout must contain this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // trackInfoActive becomes true when the dialog was open or a fetch was pending
        // (pendingItem restored); it later picks the playlist's maximum age.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(TRACK_INFO);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // setTrackTitle writes statusText back and shows it again in the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STARTING_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }

        // autoPlayTrack defaults to -1, meaning no row to start.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(LAUNCHED_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, the source is chosen here; otherwise
        // its broadcast will deliver the playlist and only the flags and spinner are restored.
        if (!Audio272391_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272391_track_types, R.array.Audio272391_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age is 86400000 ms, that is 24 hours, on a normal start and 0 while a
                // track-info dialog or fetch is being restored. Example: a fresh launch has both
                // flags false, so the manager gets 86400000. refreshNeeded keeps the refresh item
                // in the menu.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same id expandPlaylist uses, then bound to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio272391/playlist_79";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio272391_track_files,
                        R.array.Audio272391_track_titles, R.array.Audio272391_track_descriptions,
                        R.array.Audio272391_track_types);
                tracks.expansionMode = ExpansionMode.AUTOMATIC;
                // playlist is still null here, so the saved preferences decide the modes,
                // defaulting to SEQUENTIAL and OFF.
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On recreation playlistExpandable and refreshNeeded were restored from the Bundle, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272391_track_types, R.array.Audio272391_track_files);
                refreshNeeded = playlistExpandable;
            }
            // startRefreshProgress defers to onCreateOptionsMenu when the menu item does not exist
            // yet.
            if (Audio272391_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        //Request that the hardware volume controls to manipulate audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, (LinearLayout) adLayout);

        //Keep track of display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text colour when it is -1,
     * then derives secondaryColor from the theme and primaryColor. When the theme attribute
     * resolves to 0 the theme steps are skipped: primaryColor keeps its previous value for -1, and
     * secondaryColor equals primaryColor. Transport icons and time/title text take the primary
     * colour, the shuffle and repeat indicators the secondary one until their update methods
     * recolour them.
     */
    private void applyToolbarColor(final int color) {
        if(color == -1) {
            final int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(r != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, r));
            }
        } else {
            primaryColor = color;
        }
        // Default when no theme resolves: both colours the same.
        secondaryColor = primaryColor;
        final int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(r != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, r), primaryColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if(current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat =  (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; textColor goes through
     * applyToolbarColor, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            swatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Lower-cases the fixed prefix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Re-reads the player type, binds the audio and cache services unless already bound, and
     * registers the four receivers; onStop nulls each receiver field, so a restart registers fresh
     * ones. updatePlaybackUi runs last so the controls reflect whatever service reference is held
     * at this point.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind while one is active or pending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection loads the cache files.
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so onStop does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they hear only broadcasts sent within
        // this process through that manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * On returning from the background an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED triggers a new expansion, SAVED a load accepting a file up
     * to 24 hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus currentStatus = Audio272391_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * The list position is saved here, before the activity may be stopped or destroyed, so
     * restoreListPosition can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same container used in onCreate.
        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, (LinearLayout) adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down in reverse of onStart: cancel the sync task, unbind both services, unregister the four
     * receivers, drop cached views, and stop the blink and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio272391_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // bindPending also triggers unbinding because a bind that has not connected yet is still
        // registered with this connection.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar stops progressRunnable at its next tick; nulling titleView makes
        // updatePlaybackUi refresh the title after a restart.
        titleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshProgress();
    }

    /**
     * Cancels an in-flight info fetch and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called by the framework ahead of a configuration-change recreation; the flag is cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores. The scroll offset is read from the live dialog view
     * only while the info dialog is showing, and pendingItem is written only when set, so a
     * restore finds null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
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
        outState.putBoolean(STARTING_PROGRESS, progressWhenReady);
        outState.putBoolean(NEED_REFRESH, refreshNeeded);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. The Playlist
     * built here carries only the id, modes and class name and is placed in the manager's static
     * slot before startService; the intent also sets SAVE_AFTER_EXPANDING. The result returns as
     * PLAYLIST_EXPANDED or ERROR, and the spinner started at the end is stopped on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272391_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio272391/playlist_79";
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio272391_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272391_track_files);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272391_track_titles);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272391_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272391_track_types);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. Autoplay needs both a playlist and a bound service, and plays only if the service
     * is stopped, or paused on a different playlist. Example: autoPlayTrack 3 with a stopped
     * service plays row 3 and resets the request to -1; with a service paused on this same
     * playlist nothing plays but the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272391));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        boolean newList = false;
        if (autoPlayTrack >= 0) {
            newList = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && newList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else  if (autoPlayPending) {
            newList = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && newList)) {
                playTrack(0);
            }
        } else {
            // Nothing was requested, so there is no flag to clear.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then looks the item up through the adapter; nothing is
     * sent unless the item exists and a service reference is held. The service gets this playlist,
     * a zero start position and autoResume off before the play intent with TRACK_INDEX is started.
     * If not yet bound, the same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        // Make sure we have an audio service running
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // (re)start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces updatePlaybackUi to replace the title with the new track's text.
            titleView = null;
            if (!serviceBound) {
                // Try binding to the service
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the repeat and shuffle settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES, 0);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, then persists
     * the enum name synchronously with commit(). A null or empty message shows no toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat mode settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * getSavedRepeatMode falls back to OFF's name whenever preferences exist, so the playlist and
     * service fallbacks here apply only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        // If there is a saved repeat mode, use it
        RepeatMode mode = getSavedRepeatMode();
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

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            // A stored name matching no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist, whose copy is reshuffled only when there is no local playlist or
     * hasSameOrder(playlist) is false. The mode is then persisted with commit() and toasted when a
     * message is given.
     */
    private void setShuffleMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same precedence as getRepeatMode: the saved value, which defaults to SEQUENTIAL's name, wins
     * whenever preferences exist.
     */
    private PlaylistMode getShuffleMode() {
        // If there is a saved shuffle mode, use it
        PlaylistMode mode = getSavedShuffleMode();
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

    private PlaylistMode getSavedShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a PlaylistMode
            // constant.
            mode = PlaylistMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LAST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is, and, when a playlist exists,
     * its player state name and current index. Example: a list scrolled so that row 7 is the first
     * full row saves 7, and the next restoreListPosition scrolls to 7.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LAST_POSITION, firstVisible);
                    if (playlist != null) {
                        editor.putString(LAST_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(LAST_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar or removed; the refresh item is kept only when refreshNeeded,
     * and its reference lets startRefreshProgress expand it. A spinner requested before the menu
     * existed (progressWhenReady) is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown; repeat
     * defaults to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                final int id = (getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text is chosen in order: the service's now-playing text plus the current item's web
     * URI; otherwise the local playlist's current item through buildShareText; otherwise the
     * station name for currentTrackIndex. Example: now playing "Song A" from a web URI gives the
     * listening_to text for "Song A", a space, then the URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // handled stays false for the shuffle entries, so the superclass also receives the
            // item.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat entries are handled here only when a playlist exists; otherwise the
            // superclass gets them.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first so the rebuilt list can return to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only when both references exist and the service holds a playlist isSameAs this one;
     * prev, next, seeking, the play/pause state and the service receiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row index, which onContextItemSelected decodes. An invalid index
     * builds no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int info) {
        if (playlist != null && playlist.isValidIndex(info)) {
            AudioItem item = playlist.getItem(info);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row's item exists; otherwise the
                // header falls back to a generic title.
                menu.add(6, info, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index, so -1 goes straight to the superclass; the group id picks the
     * action. Handled groups return true even when their guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex  = item.getItemId();
        if (itemIndex  == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            // Sound groups need two grants in order: the write-settings permission first, then
            // storage. Without write-settings access the system screen is opened and
            // onActivityResult resumes with the stored type and row.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex );
                    } else {
                        requestWriteSettings(1, itemIndex );
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex );
                    } else {
                        requestWriteSettings(2, itemIndex );
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex );
                    } else {
                        requestWriteSettings(3, itemIndex );
                    }
                }
                break;

            // Builds the share text for the tapped row rather than the playing track, with the
            // station name as fallback.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String listeningTo = buildShareText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the fetch.
            case  6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play for a downloadable, non-live row. A PLAY intent for this row and
            // playlist is wrapped in a PendingIntent for the cache service to fire, and carries a
            // second PendingIntent for the manager's load intent. Each PendingIntent gets a fresh
            // RequestCodes.next() value so it is not matched to an earlier one with the same
            // intent. The bound cache service is used when present, otherwise a DOWNLOAD start
            // intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int rc = RequestCodes.next();
                        // Local copy shadows the field for the extras below.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent onDownload = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY", null, this, AudioService.class);
                        onDownload.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", itemIndex);
                        onDownload.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            onDownload.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID", playlist.id);
                        }
                        onDownload.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX", Audio272391_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            onDownload.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
                        }
                        Intent intent = Audio272391_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        // The load PendingIntent takes its own RequestCodes.next() value, distinct
                        // from rc used for the play one.
                        onDownload.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        PendingIntent onPlayback = PendingIntent.getService(this, rc, onDownload, 0);
                        if (onPlayback != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, onPlayback);
                            } else {
                                intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", onPlayback);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the tapped row.
            case 14:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause here and stop in group 17 act only when this row is the service's current
            // track of this same playlist, with the start position zeroed and autoResume off
            // first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a row's saved position. For the current track of this playlist the service
            // seeks to 0 and the cache count is zeroed; for other rows only the cache count is
            // zeroed, which needs the cache service. The list is redrawn only if something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean savedPosition = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCount(playlist.getUri(itemIndex), 0);
                        }
                        savedPosition = true;
                    } else if (cacheService != null) {
                        cacheService.setCount(playlist.getUri(itemIndex), 0);
                        savedPosition = true;
                    }
                    if (savedPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, through the bound service or a DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Store the pending permission request when asking for storage permission
    private int pendingPermissionType = -1;
    /**
     * Both stay -1 when nothing is pending; onActivityResult resumes only when both are set.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Records the request, then: without the storage grant, either explains first and requests on
     * OK, or requests directly; with it, sets the sound at once and clears the pair. The request
     * code equals the sound type 1 to 3, which onRequestPermissionsResult maps back to a
     * RingtoneManager type. Cancelling the explanation clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // File system write permission is missing
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why this permission is needed, in case user denies
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Uses pendingPermissionType as the request code so the result
                                    // callback can map it to a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Go ahead and request the file permission
                                        ActivityCompat.requestPermissions(Audio272391.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // Permission was not previously granted, so go ahead and request it
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already granted
            switch (pendingPermissionType) {
                // 1, 2 and 3 map to ringtone, notification and alarm, matching the context-menu
                // groups.
                case 1 :
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The OK and Cancel buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(reason).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Codes 1 to 3 set the sound for the stored row when the first result is a grant; an empty
     * result array means the request was cancelled. The pending pair is cleared afterwards in
     * every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package
     * with REQUEST_WRITE_SETTINGS; the outcome is read in onActivityResult. Declining clears the
     * pending pair.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemId;
        // Explain why this permission is needed before requesting it
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go ahead and request the permission to write system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app734710"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * From API 23 (M) writing system settings needs an explicit grant; earlier versions need none,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Called from fetch callbacks: clears the pending fetch, then posts the dialog work to the UI
     * thread, where the progress dialog is removed, the fields are filled, the scroll offset is
     * reset to 0 and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog renders. With real stream info, the title gets two
     * line separators and the song title appended when one exists, and the info section lists
     * status, listeners, peak, max and bitrate on separate lines. Artist, album and year are set
     * empty, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The empty-info test compares by reference with the object ShoutcastInfo.empty() returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            String delim = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + delim + delim + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero streamStatus reads as online.
            String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status + delim + current + delim + peak + delim + max + delim + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. Example: after a failed fetch
     * for URI X, X gives false and the fetch is skipped, Y gives true, and null gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return (newHtml != null && !(newHtml.equals(lastBadHtml)));
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs on each
     * showDialog. Id 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; id 3 is the indeterminate progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, writes the fields into the info view; each section (heading, divider, text) is
     * shown when its value is non-empty and set GONE otherwise, and an empty title shows the
     * track_has_no_title text. For id 3, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing to fill unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the content height is
                        // known; it restores trackInfoScrollY, which is 0 for fresh info and the
                        // saved offset after recreation.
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the fetch for pendingItem: a live stream gets RemoteInfoTask unless its URI
            // last failed, in which case empty info is shown at once; an asset gets AssetInfoTask
            // on a file descriptor; any other URI gets RemoteMetadataTask. Results arrive through
            // the handlers built below.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final RemoteInfoTask.RemoteInfoHandler listener = new RemoteInfoTask.RemoteInfoHandler() {
                            @Override
                            public void handleRemoteInfo(ShoutcastInfo info) {
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // A null or empty result records this URI, so later requests
                                    // for it skip the network fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final RemoteMetadataTask.RemoteMetadataHandler listener = new RemoteMetadataTask.RemoteMetadataHandler() {
                        @Override
                        public void handleRemoteMetadata(String title, String artist, String album, String year, String description) {
                            // Clears the fetch state and removes the progress dialog before
                            // showing the info, the same order as showTrackInfo but without a
                            // post.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            AssetFileDescriptor ad;
                            String filespec = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // A non-empty playlist folder prefixes the asset path: folder "dir"
                            // and uri "x.ogg" open "dir/x.ogg".
                            if (folder != null && !("".equals(folder))) {
                                filespec = folder + "/" + filespec;
                            }
                            AssetManager am = getAssets();
                            ad = am.openFd(filespec);
                            assetInfoTask.execute(new AssetFileDescriptor[] { ad });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio272391.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // No item to fetch: the progress dialog is removed and an error toast shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio272391.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * After the write-settings screen returns, a grant resumes the stored request at the storage
     * step and a refusal clears the pair so the user can start over; canWriteSettings decides
     * rather than resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission was granted
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Permission was not granted.  Resetting so the user can try again.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats a missing TelephonyManager as telephony present; only a phone type of PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
            return true;
        }
        return false;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for a ringtone a telephony device. Each failure shows its own toast; success
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the listening_to text around a description of the item: the title with a
     * parenthesised list of the non-empty artist, album and year, followed by the URI when it is a
     * web URI; with no title, the URI alone. Example: title "Song", artist "Band", no album and
     * year "1999" give "Song (Band, 1999)". A null item yields an empty description inside the
     * text.
     */
    private String buildShareText(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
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
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Dispatches by view id. Play sends the local playlist's current index, or 0 without a
     * playlist; prev and next go through the service only while it plays this playlist, otherwise
     * they move the local index and redraw the rows. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            PlaylistMode mode = getShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                mode = PlaylistMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed does not
     * start later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, since onStop nulls it. When the service is absent or plays
     * another playlist, the controls reset to 0:00, the no_track title and the play button.
     * Otherwise it sets max, position and times from the service, starts the one-second poll when
     * playing, installs a seek listener replacing any earlier one, and sets the play/pause pair.
     * Example: duration 185000 ms and position 61000 ms give max 185000 and progress 61000.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, nothing is shown, or
                    // the placeholder is shown, so text set by a broadcast, such as an error
                    // message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; a drag seeks the service only while it plays this
                        // playlist, but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the stored file no older than the given age; the answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.action.LOAD", null, this, Audio272391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Places the current playlist in the manager's static slot, then starts the SAVE intent for
     * PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.action.SAVE", null, this, Audio272391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio272391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when on is true and the service plays this
     * playlist. Example: on true while the service plays another list shows play.
     */
    private void setPlayPauseVisible(boolean on) {
        boolean playVisible = false;
        boolean pauseVisible = false;
        if (on && isPlayingThisPlaylist()) {
            pauseVisible = true;
        } else {
            playVisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor; SEQUENTIAL and any other mode restore the
     * shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * ending tinted primaryColor as active; OFF and other values show the plain icon in
     * secondaryColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast so rapid toggles replace its text instead of queueing new toasts; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; onStop drops titleView so the next
     * lookup finds the current view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText, which is saved in the instance state and compared against
     * the placeholder by updatePlaybackUi and the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Acts only once the label has been found; it forces the label visible because the timer may
     * stop during an invisible phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cache service maps the given name to a file that exists on disk
    private static boolean isFileCached(Audio272391 activity, String name) {
        return activity.cacheService != null && name != null && name.length() > 0
                && new File(activity.cacheService.getCachePath(name)).exists();
    }

    /**
     * Gives playlistToSync to the service while keeping the service's current track. If the
     * service's playlist does not match the field playlist and is not isSameAs playlistToSync, it
     * returns and the service keeps its own. If it is the same list, the current index is taken
     * from the service or re-found in playlistToSync, and the player state is copied before
     * handing over. Callers pass the field playlist itself.
     */
    private void syncServicePlaylist(Playlist playlistToSync) {
        if (audioService != null && playlistToSync != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!(servicePlaylist.matches(playlist))) {
                    if (!servicePlaylist.isSameAs(playlistToSync)) {
                        return;
                    } else {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it points at the item the
                        // service is actually playing; otherwise the item is located in
                        // playlistToSync, first through indexOf and then by URI, and -1 leaves the
                        // current index unchanged.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlistToSync.indexOf(item);
                                if (index == -1) {
                                    index = playlistToSync.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlistToSync.isValidIndex(index)) {
                            playlistToSync.setCurrentIndex(index);
                        }
                    }
                }
                // Copied whenever the early return above was not taken.
                playlistToSync.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives
            // playlistToSync.
            audioService.setPlaylist(playlistToSync);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts a fresh sweep of the cache records against the files and the playback state,
     * replacing one still running.
     */
    private void startCacheSync() {
        // cancel(true) only requests cancellation; the old task stops at its next isCancelled()
        // check, and a cancelled AsyncTask does not reach onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Reconciles cache records on a background thread, reading the activity's fields through
     * activity, which must be set before execute(). It returns Boolean true when a record changed
     * or the current track is playing or paused, and onPostExecute then redraws the rows on the UI
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272391 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needsRefresh = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Queued records are resubmitted only when NetworkState allows downloads.
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // A record marked downloaded stays downloaded only while its file
                                // still exists.
                                if (!isFileCached(activity, cacheItem.fileName)) {
                                    activity.cacheService.setFlag(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the flag gets the flag when its file
                                // exists and falls back to NONE when not; either way the rows are
                                // redrawn. Example: a DOWNLOADED record whose file was deleted
                                // becomes NONE.
                                if (isFileCached(activity, cacheItem.fileName)) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED records for downloadable, non-live items are resubmitted
                            // while downloads are allowed; a record left in PLAYING, STREAMING or
                            // PAUSED for anything but the service's current track of this playlist
                            // is set to STOPPED.
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.PAUSED) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The current track's record then takes the live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. This runs whether or not
                        // isReady was true for the URI.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                needsRefresh = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                needsRefresh = true;
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file reconciliation runs; playback states
                    // are left alone.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!isFileCached(activity, cacheItem.fileName)) {
                                    activity.cacheService.setFlag(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isFileCached(activity, cacheItem.fileName)) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object needsRefresh) {
            // Runs on the UI thread; the Boolean from doInBackground decides whether the rows are
            // redrawn.
            if (!isCancelled() && (Boolean) needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, the service is taken from the binder, the controls refresh, and a service paused
     * on this playlist restarts the blink. If the service already holds a non-empty playlist
     * isSameAs this one, the activity adopts that instance so both share one object; if it holds
     * none or an empty one, it receives this playlist. Pending autoplay then runs, and the
     * indicators show the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // mergeCache runs before setCurrentCache, so the per-activity cache file is loaded on
            // top of the shared one.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCurrentCache("Audio272391_cache.dat");
            // The sync starts after mergeCache and setCurrentCache have been called.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Updates the controls from the audio service's broadcasts, ignoring all of them while no
     * service is held or it plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(ACTION)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the position and label, shows play, stops the blink, and
                    // blanks the title unless it shows the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, with
                    // the position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blink on the current-time label.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache records follow the new playback state.
                startCacheSync();
            } else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(ACTION)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(ACTION)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a non-empty text arriving while
                // the service is stopped and a real title is shown is replaced by a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED".equals(ACTION)) {
            } else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(ACTION)) {
                // An error message replaces the title and, while titleView stays cached,
                // updatePlaybackUi keeps it because statusText is then neither null nor the
                // placeholder.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            if ("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(ACTION)) {
            } else if ("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(ACTION)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the field, takes the
     * saved repeat and shuffle modes, is synced to the service and bound to the adapter; a loaded
     * one is also saved back. NOT_LOADED falls back to expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            if ("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(ACTION)) {
                // Decided before the field is replaced: the service takes the new list when it has
                // none or holds one isSameAs the old list.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272391_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the playlist with the reapplied modes back
                    // to PLAYLIST_FILE.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(ACTION)) {
                // A load that produced no playlist falls back to expansion, which starts the
                // refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(ACTION)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio272391_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(ACTION)) {
            } else if ("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.broadcast.ERROR".equals(ACTION)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so the rows show it again.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
