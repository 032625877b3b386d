/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloaded copies. onStart binds both services
 * and registers the local broadcast receivers, and onStop unbinds and unregisters them, so every
 * path that uses a service checks it for null first. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved in the background by
 * Audio272398_PlaylistManager, which reports back through PlaylistManagerReceiver and hands lists
 * over through a static slot. User commands become intents started on the service, and the
 * service's broadcasts drive the seek bar, the title, the play and pause buttons and a blinking
 * time display. A background CacheUpdateTask matches cache records against files and playback
 * state, while shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local and the service playlist.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * The three listener interfaces send control-button clicks to onClick, row taps to onTrackSelected
 * and row context menus to onCreateItemContextMenu. The chosen menu entry comes back through
 * onContextItemSelected, with the row position as the item id and the action as the group id.
 */
public class Audio272398
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file that keeps REPEAT_MODE and PLAYLIST_MODE; the list
     * scroll position goes to the separate activity preferences returned by getPreferences.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev661033.app734710.AudioActivity";

    private static boolean firstRun = true;

	private int toolbarColor;
	
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Passed to mergeCache when the cache service connects, before setCurrentCache receives
	 * CURRENT_CACHE_FILE; both calls happen ahead of the first cache sweep.
	 */
	private final static String MERGED_CACHE_FILE = "audio_cache.dat";
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Index handed to StationNames.getName for the share text when no better text could be built
	 * from the service or the playlist.
	 */
	int currentTrackIndex = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and comparing it with R.string.no_track decides whether a newer now-playing text
	 * may replace it.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Set from the return value of bindService in onStart, so it is true as soon as binding is
	 * accepted, before cacheServiceConnection runs; onStop and the disconnect callback clear it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private final static String CURRENT_CACHE_FILE = "Audio272398_cache.dat";
	private CacheUpdateTask cacheTask;
	private CacheMonitor cacheMonitor;

	/**
	 * Inflated view of the track info dialog (id 2); onSaveInstanceState reads the scroll offset
	 * of its ScrollView while the dialog is shown.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These strings fill the sections of the track info dialog. onPrepareDialog hides each section
	 * whose text is null or empty, and all of them go into the bundle so the dialog can be filled
	 * again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up; onPrepareDialog
	 * reads it to start the fetch, and the task callbacks clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running details fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status query returned nothing; the next request for the
	 * same URI skips the query and shows the dialog without stream figures. It is volatile so that
	 * a write from a task callback on any thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio272398_PlaylistManager must
     * build; it enables the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * enableRefresh can run before onCreateOptionsMenu has created the refresh item.
     * startProgressWhenReady records such a request so the progress appears once the item exists,
     * and needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
	/**
	 * These colours hold until applyThemeColors replaces them from the toolbar theme or swatch.
	 * The accent tints active controls, and the secondary colour tints the shuffle and repeat
	 * indicators while their mode is off.
	 */
	private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

	/**
	 * True while the track info dialog is on screen; its OK and cancel handlers clear it, and
	 * onCreate uses it to choose the playlist age limit.
	 */
	boolean showingTrackInfo;

    private Playlist playlist;

	/**
	 * bindingPending covers the time between bindService and onServiceConnected, so onStart does
	 * not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * With these values as initialised, the row context menu offers track info and share; the
	 * ringtone, notification and alarm entries appear only when their flags are set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls the toolbar share action: when true it is always shown with its icon, otherwise it
	 * is removed from the menu.
	 */
	private boolean shareActionEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toggles the current-time text while playback is paused. It is started on the Paused state
	 * and stopped through stopBlinking, which also makes the text visible again.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible = false;

	/**
	 * Context-menu request kept across the permission dialogs, the system settings screen and the
	 * permission result. requestType 1, 2 and 3 stand for ringtone, notification and alarm, and -1
	 * in either field means that nothing is pending.
	 */
	private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    private int savedDisplayRotation = -1;

    /**
     * Row to play once both the playlist and the service are ready, read from the AutoPlayTrack
     * extra. onServiceConnected or refreshList consumes it and sets it back to -1, so a later
     * reconnect does not restart playback.
     */
    private int autoPlayTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Binds the activity to the playback service. On connect it adopts or hands over the playlist
     * and then runs any pending auto-play; on disconnect it only clears serviceBound and leaves
     * audioService set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from serviceRef.get() on the binder, so audioService can be null
			// here; the checks that follow allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
            updatePlayerUi();
			// Reattaching to a service that is paused on this same playlist makes the time display
			// blink again.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
                // A service without a list takes this playlist. When the service already holds an
                // equal list (isSameAs), the activity switches to the service's instance and gives
                // it to the adapter, so both share one object and the current index and state stay
                // in step. A different list in the service is left untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
						audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit index from the intent wins over the generic request to start from
                // the first track. Both are cleared after playTrack, so a later reconnect does not
                // play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat indicators show the stored
            // modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

	/**
	 * Binds the cache service. The merge file is folded in before the current cache file is set,
	 * and only then does the first sweep start, since the sweep needs audioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCache(MERGED_CACHE_FILE);
			audioCacheService.setCurrentCache(CURRENT_CACHE_FILE);
			startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping the cache monitor on disconnect keeps it from referring to a service that
			// is gone.
			cacheMonitor = null;
        }
    };

    {
        // Each tick applies the stored visibility and then flips it. Starting from false, the
        // first tick hides the time, the second shows it, and so on; the null check covers ticks
        // that arrive after the view is gone.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
            }
        });
    }

    // Update the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself: it returns without rescheduling when the service is gone
            // or onStop has nulled seekBar, and it posts the next run one second later only while
            // isPlaying is true. A position of -1 means the service has no position, so the time
            // text shows 0:00.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
			}
        }
    };

	/**
	 * Lower-cases the literal and adds a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio272398_activity_title); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio272398_activity_title);

        // The stub is replaced by the music_controls layout. Passing -1 (View.NO_ID) as the
        // inflated id lets the inflated root keep the id from its own layout instead of taking the
        // stub's; if inflation yields nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayingUi swaps their visibility later. The
        // other buttons only need the click listener, and any of them may be missing from the
        // layout.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter contents do not change
        // the size of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean checkForTrackInfo = false;
		// On recreation, the dialog and playlist state is restored from the keys written in
		// onSaveInstanceState. checkForTrackInfo becomes true when the info dialog was showing or
		// a details fetch was pending, and it later sets the playlist age limit to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			checkForTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) checkForTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once instead of waiting for the service.
			if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        final Intent intent = getIntent();
		if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no auto-play request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;

        // Three paths lead to the playlist. If the manager is still loading or expanding, the
        // activity only waits for its broadcast; it recomputes expandability on a fresh start and
        // shows refresh progress while expanding. If the playlist is expandable, the saved JSON is
        // loaded through the manager and arrives in PLAYLIST_LOADED. Otherwise the playlist is
        // built at once from the four resource arrays and the list is filled.
        if (Audio272398_PlaylistManager.isLoadingOrExpanding(this)) {
            // rebind to manager if processing
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272398_track_types, R.array.Audio272398_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio272398_PlaylistManager.isExpanding(this)) enableRefresh();

        } else {
            // check for a saved playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272398_track_types, R.array.Audio272398_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload list only when no track info popup in progress
                final long ageLimit = (!showingTrackInfo && !checkForTrackInfo) ? (1000 * 60 * 60 * 24) : 0; // 24-hour limit
                loadPlaylist(ageLimit);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio272398/playlist_83";
                expander = expander.addTracks(this,
                               com.mivorio.dev661033.app734710.R.array.Audio272398_track_files,
                               com.mivorio.dev661033.app734710.R.array.Audio272398_track_titles,
                               com.mivorio.dev661033.app734710.R.array.Audio272398_track_descriptions,
                               com.mivorio.dev661033.app734710.R.array.Audio272398_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Shuffle and repeat come from getShuffleMode and getRepeatMode, so the stored
                // preferences apply to a freshly built playlist.
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            savedDisplayRotation = display.getRotation();
        }

        // -1 means there is no swatch colour yet, so the theme's text colour is used until
        // onToolbarSwatchReady delivers one.
        applyThemeColors(-1);
    }

    /**
     * -1 stands for a colour the swatch could not supply. A real background colour is applied to
     * the music controls, and the title colour, or -1, is passed on to applyThemeColors, which
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int toolbarTitleColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarTitleColor);
    }

    /**
     * Takes the accent from the argument or, for -1, from the toolbar theme's text colour, and
     * derives the secondary colour from the same theme with the accent as fallback. Play, pause,
     * previous, next and the time and title texts take the accent; shuffle and repeat take the
     * secondary colour until their indicators mark an active mode with the accent.
     */
    private void applyThemeColors(final int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            final int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeID));
        } else {
            accentColor = toolbarTitleColor;
        }
        secondaryColor = accentColor;
        final int secondaryThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (secondaryThemeID != 0) secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, secondaryThemeID), accentColor);
        final ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(accentColor);
        final TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) timeCurrentText.setTextColor(accentColor);
        final ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(accentColor);
    }

    @Override
	public void onStart() {

		super.onStart();
		// Read on every start, so a changed preference applies when the user comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindService is asynchronous: serviceConnection sets serviceBound when the service
		// arrives, and bindingPending blocks a second request until then.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; its connection loads the cache files.
		if (!cacheBound) {
			// A false return leaves cacheBound false, so the next onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start/stop pair registers it once. LocalBroadcastManager delivers only
        // broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the connection callback, which calls it again once the service is attached.
        updatePlayerUi();

    }
	
	/**
	 * Only an expandable playlist is refreshed on return. Status EXPANDED starts a new expansion,
	 * SAVED reloads the saved file with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272398_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // 24 hour age limit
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
		// Stores the list scroll position and the current track on each pause, so
		// restoreListPosition can return to them.
		saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onStop() {
		super.onStop();
        // The playlist is saved only while the manager is not already saving or expanding.
        if (playlistExpandable) {
            if (!Audio272398_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sweep reads the services through the activity, so it is cancelled before they
        // are unbound.
        if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // bindingPending counts too: a bind that has not connected yet still holds a connection
        // that must be released.
        if (serviceBound || bindingPending) {
			unbindService(serviceConnection);
			serviceBound = false;
            bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Nulling seekBar ends the progressUpdater chain at its next run. Nulling titleText makes
        // updatePlayerUi refresh the title after the next start.
        titleText = null;
        seekBar = null;
        stopBlinking();

        // Collapses the refresh progress and drops any pending request to show it.
        disableRefresh();
    }

	@Override
	public void onDestroy() {
		// Cancels the details fetch so its callbacks find nothing pending. audioService is cleared
		// here because onStop leaves the reference in place.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	} 

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset of the info dialog is taken from the live ScrollView only while the
		// dialog is shown; otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {}

    /**
     * Starts a background expansion by Audio272398_PlaylistManager. An empty playlist carrying the
     * id, modes and class name goes into the manager's static slot before the service starts. The
     * manager adds the expanded items and saves the result to the JSON file, and PLAYLIST_EXPANDED
     * then makes PlaylistManagerReceiver take it back with getLoadedPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio272398_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio272398/playlist_83";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Temporary playlist handed to the manager, which adds the expanded items
        Playlist playlist = expander.build();
        Audio272398_PlaylistManager.setLoadedPlaylist(playlist);
        // The resource ids of the four arrays let the manager read files, titles, descriptions and
        // types itself.
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID",
                        com.mivorio.dev661033.app734710.R.array.Audio272398_track_files);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID",
                        com.mivorio.dev661033.app734710.R.array.Audio272398_track_titles);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.mivorio.dev661033.app734710.R.array.Audio272398_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio272398_track_types);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272398_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on the refresh menu item
        enableRefresh();
    }

    // Populate the list after the playlist has been loaded or expanded
    private void refreshList() {
        // The adapter is created once and afterwards only given the new playlist; the saved scroll
        // position is then restored.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev661033.app734710.R.layout.audio_list_row_audio272398));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different list; a
        // paused service holding this same list is left alone. For example, with
        // autoPlayTrackIndex 3 and the service paused on another playlist, track 3 starts and the
        // index goes back to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayPending) {
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                } else {
                    // Without any auto-play request the method ends here and skips the reset
                    // below.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
	public final void onTrackSelected(final int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;
        playTrack(position);

        getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Plays the row at position through the service. The playlist's current index moves first,
	 * even when the adapter then has no item there or the service is missing; in those cases
	 * nothing else happens.
	 */
	private void playTrack(final int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem == null) return; // invalid position
        if (audioService == null) return;

        // Hand the playlist to the service
        audioService.setPlaylist(playlist);
        // The service gets start position 0 and auto-resume off, and the play action carries the
        // row index. Starting the service, not only binding it, keeps playback running after this
        // activity unbinds.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        svcIntent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", position);
        startService(svcIntent);
        // A null titleText makes updatePlayerUi replace the title with the service's now-playing
        // text.
        titleText = null; // to force text
        // If no connection exists yet, binding with the same intent lets onServiceConnected update
        // the UI later.
        if (!serviceBound) {
            bindingPending = true;
            bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    //========================================
    // Shuffle/repeat mode management
    //========================================

    private SharedPreferences getPlayerPrefs() { return getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE); }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores its
     * enum name under REPEAT_MODE with a synchronous commit. The message is shown only when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null)  playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save new state to preferences
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Sets the shuffle mode on both playlists. The local list is shuffled first; the service's
     * list is shuffled only when there is no local list or hasSameOrder reports that the two
     * differ. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                if (playlist == null ? true : !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
        }
        updateShuffleIndicator(mode);

        // Save new state to preferences
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The stored value wins. readStoredRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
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
     * Same order as getRepeatMode: the stored mode, which defaults to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = readStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name;
     * the default name covers a missing key.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.PlaylistMode readStoredShuffleMode() {
        Playlist.PlaylistMode mode = null;
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //========================================
    // Track list management
    //========================================

    private void restoreListPosition() {
		// getPreferences uses a file private to this activity class. listIndex, written by
		// saveListState, defaults to 0, the top of the list.
		final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION (-1), returned when no row is
            // fully visible, is stored as 0. When a playlist exists, its player state and current
            // track index are written alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        final AudioService.PlaybackState playState = playlist.playerState;
                        prefsEdit.putString("playerState", playState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
	}

    //========================================
    // Options menu
    //========================================

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareActionEnabled the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}
        // The refresh item is kept only for expandable playlists. If enableRefresh was called
        // before this menu existed, the progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) enableRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checkbox states
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                final Playlist.PlaylistMode mode = getShuffleMode();
                int idCheck = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = submenu.findItem(idCheck);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // ONE_TRACK and ALL_TRACKS check their own entries; every other mode checks "off".
                final Playlist.RepeatMode mode = getRepeatMode();
                int idCheck;
                switch (mode) {
                    case ONE_TRACK:
                        idCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idCheck = R.id.repeat_mode_off;
                }
                repeatItem = submenu.findItem(idCheck);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries leave handled false, so they also reach super. The repeat entries
		// act, and count as handled, only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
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

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
        break;

        // Stop goes to the service as an intent; without a service the item still counts as
        // handled.
        case R.id.stop:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        break;

		case R.id.refresh:
		{
            // The scroll position is saved before the expansion rebuilds the list.
            saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		break;

		case R.id.share:
		{
			// The share text is chosen in three steps: the service's now-playing text plus the
			// item's web URI when the service has a track; else the local current item through
			// getListeningToText; else the station name for currentTrackIndex. The now-playing
			// text is skipped when it is empty or the no-track placeholder.
			String listeningToText = "";
			if (audioService != null && audioService.hasTrack()) {
				final String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebUri()) {
					if (listeningToText.length() > 0) listeningToText += " ";
					listeningToText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningToText = getListeningToText(playlist.getCurrentItem());
			}
			if (listeningToText.length() == 0) {
				listeningToText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
			startActivity(shareIntent);
            handled = true;
		}
		break;

		}

		return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a list that isSameAs this playlist; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Group ids encode the action and item ids encode the row, which onContextItemSelected
        // decodes. Rows outside the playlist get no menu. A row without an item gets only the
        // generic header and the enabled sound and share entries, without track info. The ringtone
        // entry also needs isPhoneSupported.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneSupported()) {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		// Id -1 does not come from the entries added in onCreateItemContextMenu.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// The group picks the action. For ringtone, notification and alarm, the system
		// write-settings grant is obtained first when it is missing, and requestStorageThenSet
		// then handles the storage permission.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
            }
			break;
		case 2:
			if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
			break;
		case 3:
			if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSet(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
			break;
		case 4:
		{
			// Sharing a row uses getListeningToText, and an empty result falls back to the station
			// name. A missing playlist or item shows an error toast instead.
			if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningToText = getListeningToText(audioItem);
                        if (listeningToText.length() == 0) {
                            listeningToText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) startActivity(shareIntent);
			}
		}
		break;

        case 18: // seek to start and reset the cached download
        {
            // If the row is the current track of the list the service holds, playback also seeks
            // to 0. In either branch the cache count for the row's URI is reset to 0 when the
            // cache service is bound, and then all rows are redrawn.
            if (audioService != null && playlist != null) {
                boolean needRefresh = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String trackID = playlist.getUri(position);
                        audioCacheService.setCount(trackID, 0);
                    }
                    needRefresh = true;
                } else if (audioCacheService != null) {
                    final String trackID = playlist.getUri(position);
                    audioCacheService.setCount(trackID, 0);
                    needRefresh = true;
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        break;

        case 11: // download, then play
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Only downloadable items that are not live streams are fetched.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Send local play intent to player after downloading to cache
                        int reqCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, player type, playlist id, manager
                        // action prefix and title. It also carries a PendingIntent that reloads
                        // the saved playlist JSON, so the service can rebuild the list when the
                        // download finishes. Each PendingIntent gets its own request code from
                        // RequestCodes.next().
                        Intent localPlayIntent = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY", null,
                                                            this, AudioService.class);
                        localPlayIntent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", position);
                        localPlayIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            localPlayIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID", list.id);
                        }
                        localPlayIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX",
                                                 Audio272398_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            localPlayIntent.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio272398_PlaylistManager.createLoadIntent(this, "Audio272398_playlist.json");
                        localPlayIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT",
                                                 PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, localPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // DOWNLOAD action with the AUTOPLAY extras reaches the cache service
                            // through startService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null,
                                                                  getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
		                    getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        break;

        case 12: // download audio file
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The download is only queued, with nothing played afterwards; without a
                        // bound cache service the DOWNLOAD intent carries AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
        }
        break;

        case 13: // cancel pending download
        {
            // Cancelling needs a bound cache service; without one nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
            }
        }
        break;

        // Groups 14 and 15 both play the row.
        case 14:
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
        break;

        case 15:
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
        break;

        case 16:
        {
            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service holds, and they reset the start position and auto-resume first.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
        }
        break;

        case 17:
        {
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }
        }
        break;

        case 19: // delete cached file
        {
            // Deletes the cached copy, either directly through a bound cache service or through
            // the DELETE action.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE", null,
                                                          getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
        }
        break;

		case 6: // show track info
		{
			// The item is stored before showDialog(3), because onPrepareDialog of the progress
			// dialog reads it and starts the fetch.
			if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
		}
		break;

		default: return super.onContextItemSelected(item);

		}

		// Every group matched above counts as handled, even when a flag or missing state made it
		// do nothing.
		return true;
	}

    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStorageThenSet(final int requestType, final int item) {

        // Remember type and item as original request
        pendingRequestType = requestType;
        pendingRequestTrack = item;

        // Wait until storage permission is granted before setting as ringtone, etc.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog asks first. OK requests the permission with
                // pendingRequestType as the request code, while Cancel, another button or
                // dismissal clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int result) {
                            switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272398.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    },
                                     new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Permission is already available, set as ringtone, notification sound or alarm sound
            switch (requestType) {
            // Request type 3, alarm, maps to sound type 4 in setAsRingtoneOrSound; the pending
            // request is cleared afterwards.
            case 1:
                setAsRingtoneOrSound(item, 1);
                break;
            case 2:
                setAsRingtoneOrSound(item, 2);
                break;
            case 3:
                setAsRingtoneOrSound(item, 4);
                break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Request codes 1, 2 and 3 are the request types passed to requestPermissions, and a granted
     * first result sets the pending row as ringtone, notification or alarm sound (type 4). Empty
     * results mean the request was interrupted. The pending request is cleared in every case,
     * including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRequestTrack, 1);
            }
        }
        break;
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRequestTrack, 2);
            }
        }
        break;
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRequestTrack, 4);
            }
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the user to allow changes to system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult then checks the grant and continues with
     * requestStorageThenSet using the remembered type and row. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettings(final int requestType, final int item) {

        // Remember type and item as original request
        pendingRequestType = requestType;
        pendingRequestTrack = item;

        // Wait until user grants access in 'Modify system settings' before
        // setting as ringtone, etc.
        DialogInterface.OnClickListener settingsCallback =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int result) {
                    switch (result) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // onActivityResult() continues with the storage permission request
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev661033.app734710"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            };
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             settingsCallback, cancelListener);
    }

    /**
     * From API 23 the write-settings grant is checked with Settings.System.canWrite; earlier
     * versions have no such runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
		}
	}

	/**
	 * Fills the info dialog fields from an item and optional stream figures, then shows dialog 2.
	 * The work is posted to handler because task callbacks call this method, and the progress
	 * dialog is removed first.
	 */
	private void showTrackInfo(
        final AudioItem item,
		final ShoutcastInfo info) {
        trackInfoTask = null;
		pendingTrackInfoItem = null;
        if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
		                removeDialog(3);
						{
							// With stream figures, the title gets the current song after a blank
							// line: title T and song S give "T", two line separators, then "S".
							// The figures form lines for status, listeners, peak, maximum and
							// bitrate. Without them only the item's title and description are
							// shown. Artist, album and year stay empty for streams, which hides
							// those sections.
							if (info != null && info != ShoutcastInfo.empty()) {
								final String lineSeparator = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + lineSeparator
										+ lineSeparator + info.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								trackInfoShoutcast = getString(
									(info.streamStatus != 0) ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + lineSeparator;
								trackInfoShoutcast +=
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
									+ lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners)
									+ lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners)
									+ lineSeparator; 
								trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
						}
						showingTrackInfo = true;
		                showDialog(2);
						isDifferentFromLastHtml(item.uri);
                    }
                });
        }
    }

	/**
	 * False for a null name or for the URI whose status query last failed, so that stream skips
	 * another query.
	 */
	private boolean isDifferentFromLastHtml(final String name) {
		return name != null && !name.equals(lastBadHtml);
	}

	@Override
    protected Dialog onCreateDialog(final int id) {
		// Managed dialogs: id 2 shows the track info and id 3 an indeterminate progress while the
		// details are fetched. removeDialog(3) elsewhere discards the progress dialog, so the next
		// showDialog(3) builds a new one.
		Dialog dialog = null;
		switch (id) {

		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Closing the info dialog either way clears showingTrackInfo, so it is no
					// longer saved as open.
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
				})
				.create()
				;
		}
		break;

		case 3:
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item.
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // onPrepareDialog runs on each showDialog. For dialog 2 it fills the view from the
        // trackInfo fields; for dialog 3 it starts the fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the no-title text instead of hiding the section.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					{
						// Each optional section, made of a heading, a divider line and a text, is
						// shown only when its text is non-empty and is set to GONE otherwise.
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll offset is restored in a posted runnable, so it runs
								// after the new text has been laid out.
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
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
			}

        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams query the remote status unless the URI failed last time, in which
                // case the dialog opens at once without figures.
                if (item.type.isLiveStream()) {

                    if (isDifferentFromLastHtml(item.uri)) {

                        pendingTrackInfoItem = item;
						RemoteInfoTask.TrackInfoTaskListener trackInfoListener
							= new RemoteInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoTaskPostExecute(ShoutcastInfo metaData) {
                                    // Null or empty figures mark this URI as failing; the dialog
                                    // is shown either way.
                                    if (metaData == null || metaData == ShoutcastInfo.empty()) {
                                        // Remember the stream whose status page could not be read
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metaData);
                                }

                                @Override
                                public void onTrackInfoTaskCancelled() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                        final RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
                        return;
					}
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Other items have their title, album, artist and year read. The callback closes
                // the progress dialog, prefers the read title over the item's title, keeps the
                // item's description and opens the info dialog scrolled to the top.
                pendingTrackInfoItem = item;
                TrackInfoTask.TrackInfoTaskListener trackInfoListener
                    = new TrackInfoTask.TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoTaskPostExecute(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onTrackInfoTaskCancelled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                    };
                // Asset items are read through a file descriptor from the app's assets, with the
                // playlist folder as prefix when set: folder f and URI a.mp3 give "f/a.mp3". If
                // opening fails, the dialog still opens with the item's own title and description.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetName = assetFolder + "/" + assetName;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});

                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    }
                    return;
                }
                // Any other item has its metadata read from its URI.
                RemoteMetadataTask mediaTask = new RemoteMetadataTask(trackInfoListener);
                trackInfoTask = mediaTask;
                mediaTask.execute(new String[]{item.uri});
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
					handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
				}
            }
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen. The grant is
		// checked directly rather than through resultCode. With the grant, the stored request goes
		// on to the storage permission; without it, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStorageThenSet(pendingRequestType, pendingRequestTrack);
                }
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || (telephony != null
                        && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setAsRingtoneOrSound(final int item, final int type) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and for a ringtone a phone. Each failure shows a toast, most of them naming the
		// sound type. Otherwise SetRingtoneService gets the item, the playlist folder and the
		// type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
        }

		AudioItem audioItem = null;
		if (playlist != null) {
            if (playlist.isValidIndex(item)) {
                audioItem = playlist.getItem(item);
            }
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
								   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneLabel(type)),
								   Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneSupported()) {
					if (type == 1) {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
						return;
					}
				}

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three sound types 1, 2 and 4 have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(final int type) {
        switch (type) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "Title (artist, album, year)" from whichever parts exist, plus the path for remote
     * items.
     */
    private String getListeningToText(final AudioItem audioItem) {
        // Worked examples: title T with artist A and year Y gives "T (A, Y)", and with album B
        // only it gives "T (B)". A web URI is appended after a space. An item without a title uses
        // its URI, and a null item yields the listening-to text with an empty name.
        String channelName = "";
        if (audioItem != null) {
            channelName = audioItem.title;
            if (channelName != null && channelName.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    channelName += " (";
                    if (hasArtist) {
                        channelName += artist;
                        if (hasAlbum) {
                            channelName += ", " + album;
                        }
                        if (hasYear) {
                            channelName += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            channelName += album;
                            if (hasYear) {
                                channelName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                channelName += year;
                            }
                        }
                    }
                    channelName += ")";
                }
                if (audioItem.hasWebUri()) {
                    if (channelName.length() > 0) channelName += " ";
					channelName += audioItem.uri;
				}
            } else {
                // Fall back to the item's path
                channelName = "";
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) channelName = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, channelName);
    }

	@Override
	public void onClick(android.view.View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts the play action for the playlist's
            // current index, or for 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
					getActivityTitleForAnalytics();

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
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
	}

    //========================================
    // Player operations
    //========================================

    private void enableRefresh() {
        // Expanding the refresh item's action view shows the progress; with no item yet, the
        // request is recorded and applied in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void disableRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up every time because
     * onStop nulls it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are active only when the service holds this playlist. The title comes
            // from the service when no title view is cached, no text exists yet or the text is the
            // no-track placeholder. A position or duration of -1 shows 0:00, and the progress
            // chain starts while playing.
            if(audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
                    }
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only moves made by the user seek, and only while the service still
                            // holds this playlist; the time text follows the thumb either way.
                            if (fromUser && audioService != null) {
								if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
                            }}

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                setPlayingUi(audioService.isPlaying());
            } else {
                // With no service, or with another list in it, the bar is disabled, the times
                // reset, the no-track title shown, blinking stopped and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingUi(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is younger than the given age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.action.LOAD", null,
                                   this, Audio272398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272398_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The current playlist goes through the manager's static slot, which the SAVE action reads
     * when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.action.SAVE", null,
                                   this, Audio272398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272398_playlist.json");
        Audio272398_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setPlayingUi(final boolean playing) {
        // Pause shows only while this playlist is playing; in every other case play is shown
        // instead.
        boolean playingThisList = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent; any other mode restores the
     * shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView == null) return;
        switch (mode) {
        case SEQUENTIAL:
        {
            indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SHUFFLE:
            indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView == null) return;

        // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain repeat icon in the
        // accent colour, and OFF and any other mode use the secondary colour.
        switch (repeatMode) {
        case OFF:
            indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
            indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        }
    }

    private void showToast(String message) {
		// The single toast is created on first use with empty text; later calls only set new text
		// and show it again.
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
	 * Each setter looks up its view only while the field is null, so a view cleared in onStop is
	 * found again.
	 */
	private void setTotalTime(final String s) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
        }
		if (totalTimeText != null) {
			totalTimeText.setText(s);
        }
	}

	private void setCurrentTime(final String s) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeText != null) {
			currentTimeText.setText(s);
        }
	}

	private void setTrackTitle(final String s) {
		// statusText is stored before the view check, so the text is kept for saving even when
		// there is no title view.
		statusText = s;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
        }
		if (titleText != null) {
			titleText.setText(s);
        }
	}

	private void stopBlinking() {
        // The blinker may have left the time hidden, so the text is made visible after stopping.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachePath
     * exists as a file.
     */
    private boolean cacheFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Gives newList to the service while keeping the current track. Callers assign newList to
     * playlist first. When the service list does not match it but isSameAs newList, the index
     * carries over: the service's own index if it still points at the playing item, else that
     * item's position in newList, found by equality or by URI. A service list that is not the same
     * is left in place; with no service list, newList is set directly.
     */
    private void syncServicePlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    //========================================
    // Global receivers
    //========================================

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. For a loaded or expanded list, sameList is computed against
     * the old playlist before it is replaced. The stored modes then override those in the list,
     * the service list is synced, the rows and indicators are refreshed, and the service receives
     * the list when sameList held.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is false only when the service holds a list that is not the same as the
                // old playlist.
                final boolean sameList = !(audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio272398_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved back right away; an expanded one is not, because the
                    // expand request asked the manager to save after expanding.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying())  {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so the playlist is built by expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sameList = !(audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio272398_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress stops once expansion ends, whether or not a list came back.
                disableRefresh();

			} else if (!"com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                       && "com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI, by stopping the refresh progress;
				// PlaylistStatus.valueOf expects a status name in the extra.
				final String statusText = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						disableRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /**
     * Service broadcasts apply only while the service holds this playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState audioServiceState
                    = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the new title and the pause button and zeroes the position.
                // Stopped resets the position and replaces a real title with an empty one. Playing
                // redraws everything, and Paused shows play and starts blinking.
                switch (audioServiceState) {
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    setPlayingUi(true);
					stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    setPlayingUi(false);
					stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
					}
                    break;
                case Playing:
                    updatePlayerUi();
                    setPlayingUi(true);
					stopBlinking();
                    break;
                case Paused:
                    setPlayingUi(false);
                    if (blinker != null) blinker.start();
                    break;
                default:
                    break;
                }
                // The rows are redrawn, and a new cache sweep records the state change in the
                // cache.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                // The cache records follow the new playback state.
                startCacheUpdate();
            } else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a text that arrives while stopped,
                // with a real title showing, blanks the title instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED".equals(action)
                       && "com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                final String message = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Any cache status change redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a fresh sweep of the cache records against the files and the playback state,
     * replacing one still running.
     */
    private void startCacheUpdate() {
        if (cacheTask != null) {
            // cancel(true) only asks the old task to stop; the task checks isCancelled before each
            // row and skips its result.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Runs in the background and reads the activity's playlist and services through the activity
     * field. It returns a Boolean saying whether any cache record changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio272398 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
			boolean updated = false;
            final Playlist list = activity.playlist;

            if (list != null && activity.audioCacheService != null) {
                // Storage and network state are read once for the whole sweep.
                final boolean isStorageMounted = isExternalStorageMounted();
                final boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another list, the playing item is AudioItem.empty(),
                    // and the playingThisList checks below treat every row as not playing.
                    final boolean playingThisList = list.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playingItem;
                    if (playingThisList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    final int count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (!isCancelled()) {
                            final AudioItem item = list.getItem(i);
                            if (item != null) {
                                final String path = item.uri;
                                final boolean isPlayingItem = item.isSameTrack(playingItem);
                                // Rows the cache service is not ready for are only checked for the
                                // playing state below.
                                if (activity.audioCacheService.isReady(path)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                    if (cacheItem.cached) {
                                        // A cached flag stays only while storage is mounted and the
                                        // file is still present; otherwise it is cleared.
                                        if (!(isStorageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                            activity.audioCacheService.setFlag(path, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED row is flagged as cached when its file is
                                        // present, or reset to NONE otherwise; either way it
                                        // counts as an update.
                                        if (isStorageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setFlag(path, true);
                                        } else {
                                            activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }

                                    final CacheItem.CacheState state = cacheItem.state;
                                    // Queued downloads start when the network allows it. A row
                                    // still recorded as playing, streaming or paused becomes
                                    // STOPPED unless it is the playing item of this list: if row A
                                    // is recorded PLAYING while the service plays row B, A turns
                                    // STOPPED here and B is set below.
                                    if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                        // Start queued downloads
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }

                                    } else if ((state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED)
                                               && (!playingThisList || !isPlayingItem)) {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                                // The playing item gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused, whether or not the cache
                                // service was ready for it.
                                if (playingThisList && isPlayingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            // Item is streaming
                                            activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                        } else {
                                            // Item is playing
                                            activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flags and the DOWNLOADED records
                    // are checked against the files.
                    final int count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (!isCancelled()) {
                            final AudioItem item = list.getItem(i);
                            if (item != null) {
                                final String path = item.uri;
                                if (activity.audioCacheService.isReady(path)) {
                                    final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                    if (cacheItem.cached) {
                                        if (!(isStorageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                            activity.audioCacheService.setFlag(path, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isStorageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setFlag(path, true);
                                        } else {
                                            activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    final AudioCacheService cache = activity.audioCacheService;
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a task cancelled after its work
            // finished does not redraw.
            final boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
         * sweep changes nothing on screen; records it has already written stay written.
         */
        @Override
        protected final void onCancelled() {}
    }

}
