/*
 * Shows a list of audio tracks with playback controls that drive a bound AudioService, and lets
 * the user share a track, show its details, set it as a ringtone, notification or alarm sound, or
 * manage its cached download. The playlist is built directly from resource arrays, or, when
 * Playlist.isExpandable reports it must be expanded, requested from Audio614959_PlaylistManager
 * with load, expand and save intents; the finished playlist comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers four local
 * receivers, and onStop releases all of them, so service references and broadcasts are live only
 * between those two calls. Playback state broadcasts update the controls and start a CacheSyncTask
 * that brings AudioCacheService's records for every playlist item in line with the files on disk
 * and the player's current track.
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

/**
 * Passed to PlaylistAdapter as its listeners, so row taps reach onTrackSelected and long presses
 * reach onCreateItemContextMenu, and registered in onCreate as the click listener of every control
 * button.
 */
public class Audio614959 extends MivorioActivity implements  View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from StationNames, and the share actions use it
	 * to name the station when no track text is available.
	 */
	int themeId = -1;
	private static boolean initialized = true;
	
	/**
	 * Set by onToolbarSwatchReady only when the swatch is not -1, and painted as the background of
	 * the music control bar.
	 */
	private int swatchColor;
	
	// Request code and list position waiting for a permission result
	private int pendingRequestCode = -1;
	/**
	 * The request code is 1, 2 or 3, matching the context menu groups and the cases of
	 * onRequestPermissionsResult; both fields go back to -1 once the request is granted, denied or
	 * cancelled.
	 */
	private int pendingItemId = -1;
	
	// The currently loaded playlist
	private Playlist playlist;
	
	// The broadcast receiver used to monitor the audio service.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is null exactly while it is unregistered; onStart registers only when
	 * the field is null and onStop nulls it after unregistering, so a start after a stop registers
	 * again without duplicates.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// For the cache service
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so a bind that fails leaves it false and onStop does
	 * not try to unbind.
	 */
	private boolean cacheServiceBound;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it before the cache service is unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheMonitor cacheMonitor;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Restored in onCreate and applied to the scroll view the next time the details dialog is
	 * prepared; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are the contents of the details dialog; they are saved and restored with the
	 * instance state so a recreated dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; when it comes back non-null from saved state,
	 * onCreate treats the details as showing and loads the playlist with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running details fetch; onDestroy and the progress dialog's cancel listener cancel it,
	 * and each fetch callback clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isDifferentFromLastHtml compares a stream's uri against this value, and an equal uri makes
	 * onPrepareDialog skip the network fetch and show empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses between the manager path (load, expand, save through Audio614959_PlaylistManager)
	 * and building the playlist directly; it is kept in the saved state because onCreate does not
	 * recompute it while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; the first auto-play
	 * decision in updatePlaylistView or onServiceConnected clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean configChanging;
	
	/**
	 * The last text given to setTrackTitle; several places compare it with R.string.no_track to
	 * decide whether the title may be overwritten.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed from
	 * the menu; showRefreshAction falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the menu exists, so onCreateOptionsMenu can
	 * start the progress once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * One toast is reused by showToast so each new message replaces the previous one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors may be overwritten by applyToolbarColors, which onCreate and
	 * onToolbarSwatchReady call; updateShuffleIcon and updateRepeatIcon tint the mode buttons with
	 * them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	// For the audio service
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected; bindPending is true from bindService until
	 * onStop, so onStart does not bind twice and onStop still unbinds a bind whose connection has
	 * not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	
	// For managing the seekbar, displaying track positions, and the play/pause buttons.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * True while the details dialog is meant to be visible; its OK button and cancel listener set
	 * it back to false.
	 */
	boolean showingTrackInfo;
	
	/**
	 * All five feature switches start true and are not changed here; they decide which share and
	 * context menu entries appear and which context actions run.
	 */
	private boolean shareMenuEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Simple flag used for blinking the current time on a paused track.
	private boolean blinkVisible = false;
	/**
	 * Created without a looper argument, so it posts to the thread that constructs the activity;
	 * the details fetch callbacks use it to show and remove dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is played
	 * once, either in updatePlaylistView or when the audio service connects, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * A single static helper shared by all instances; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();
	
	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		// The parent class names come from a string array resource rather than code, so changing
		// the list needs no code change.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614959_activity_title);
    }

    /**
     * Only the outer layout is set here; the music controls are inflated from a stub in onCreate.
     */
    @Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Used for all four local receivers registered in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614959_activity_title);
		// The music controls are inflated from a stub; when the layout has no stub the controls
		// are expected to be in the layout already, and the lookups below tolerate either case.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub, which is what later lookups of R.id.music_controls find.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility often; the other buttons only need their listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler, since recyclerView is used below without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        // Looked up only while unset, so a theme id assigned before onCreate is kept.
        if (themeId == -1) {
            themeId = StationNames.getThemeId(this);
        }
        
        // Restore the track info dialog state.
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restores whether the details dialog was open and the texts needed to refill it after
			// recreation.
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A details fetch that was in progress counts as showing the dialog, which later sets
			// the playlist load's maximum age to 0.
			if (trackInfoItem != null)
			{
				showTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the track title so the bar is not blank until
			// the service reports again.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a launch from the launcher gives true, a launch from the playback
		// notification gives false, and any recreation with saved state gives false.
		autoPlayOnStart = (savedInstanceState == null && fromNotification == false);
		
		// Build or load the playlist unless the playlist manager is already loading or expanding it.
		if (Audio614959_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio614959_track_types, R.array.Audio614959_track_files);

	    	if (playlistExpandable)
			{
				needRefreshAction = true;
				
		    	// 86400000 ms is 24 hours; when the details dialog is being restored the load is
		    	// sent with 0 instead.
		    	long maxAgeMillis = (showTrackInfo == false && showingTrackInfo == false) ? 86400000L : 0L;
		    	loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A playlist that needs no expansion is built here in one step from the track
				// files, titles, descriptions and types arrays, with the saved shuffle and repeat
				// modes.
				final Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
				expanderBuilder.id = "Audio614959/playlist_1";
				// addTracks returns the builder used for the remaining settings and for build.
				final Playlist.PlaylistExpander trackBuilder = expanderBuilder.addTracks(this, R.array.Audio614959_track_files, R.array.Audio614959_track_titles, R.array.Audio614959_track_descriptions, R.array.Audio614959_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.playlistMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes the flags here; with saved state, the values
				// restored above are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio614959_track_types, R.array.Audio614959_track_files);
			}
			// Resumes the refresh progress display for an expansion started before this instance
			// existed.
			if (Audio614959_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume control keys to control music audio streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Stays -1 when no default display is returned.
			displayRotation = display.getRotation();
		}
		
		// Force initial styling
		applyToolbarColors(-1);
	}

	/**
	 * With textColor -1 the active color comes from the toolbar theme's text color, otherwise it
	 * is textColor itself; the inactive color is the theme's secondary text color derived from the
	 * active one, or the active color when the theme attribute is missing. Play, pause, previous,
	 * next and the three texts get the active color; shuffle and repeat get the inactive one until
	 * updateShuffleIcon or updateRepeatIcon changes them.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			// Fall back to the color of the toolbar theme
			int stylePrimary = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (stylePrimary != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, stylePrimary));
			}
		}
		else
		{
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int stylePrimary = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (stylePrimary != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, stylePrimary), activeColor);
		}

		// Tint the music controls.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the control bar's background as it is, but the text colors are
		// still applied.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			// Make sure the bottom music controls change color
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// Re-read on every start so a preference change made elsewhere is picked up.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding with the START action and player type 0 creates the service if needed; the
		// connection callback then sets audioService and serviceBound.
		if (serviceBound == false && bindPending == false)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; its connection loads the cache files.
		if (cacheServiceBound == false)
		{
			// bindService returns false when the bind cannot be made, which keeps
			// cacheServiceBound false.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// All five audio actions go to one receiver, which ignores them unless the service is
			// playing this activity's playlist.
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Listen for SetRingtoneService events
		if (setRingtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Listen for PlaylistManager broadcasts
		if (playlistManagerReceiver == null)
		{
			// Results of the load, expand and save requests sent by loadPlaylist, expandPlaylist
			// and savePlaylist arrive here.
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		if (cacheServiceReceiver == null)
		{
			// Any cache status change simply redraws the whole list.
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
		}
		
		// Before the service connects, audioService is null, so this shows the stopped state with
		// "no track".
		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists the manager's status decides what to redo: EXPANDED starts a
		// new expansion, SAVED reloads the file with a 24 hour maximum age, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			final PlaylistStatus status = Audio614959_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Stores the list scroll position and current track while the activity is leaving the
		// foreground.
		saveListState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    
	    if (playlistExpandable)
	    {
	    	// A save is skipped while the manager is already saving or expanding, so two writes of
	    	// the playlist file do not overlap.
	    	if (Audio614959_PlaylistManager.isSavingOrExpanding(this) == false)
	    	{
		    	savePlaylist();
	    	}
	    }
	    
        // The sync task reads activity.audioCacheService, so it is cancelled before that service
        // is unbound below.
        if (cacheSyncTask != null)
        {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
	    
	    // Unbinding also when only bindPending is set releases a bind whose connection never
	    // arrived.
	    if (serviceBound || bindPending)
	    {
            unbindService(audioServiceConnection);
	    	serviceBound = false;
	    	bindPending = false;
	    }
	    if (cacheServiceBound)
	    {
	    	unbindService(cacheServiceConnection);
	    	cacheServiceBound = false;
	    }
	    // Unregistering and nulling each receiver lets the next onStart register it again.
	    if (audioServiceReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    if (cacheServiceReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
	    	cacheServiceReceiver = null;
	    }
	    
        // Nulling the cached views makes the next setTrackTitle and updateControls look them up
        // again; with seekBar null, progressUpdater stops reposting itself.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshAction();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any details fetch so its callback does not show dialogs for a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item is only saved while a fetch is in progress, and onCreate uses its presence to
		// reopen the details.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll position is read from the live view only while the details dialog is showing;
		// otherwise the key is left out and onCreate defaults it to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionName = intent.getAction();
			if ("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(actionName))
			{
			}
			else if ("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(actionName))
			{
			}
		}
	}
	
	/**
	 * Handles the results of playlist requests: a loaded or expanded playlist replaces the
	 * activity's playlist and may be handed to the service, a missing saved playlist triggers an
	 * expansion, and an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionName = intent.getAction();
			if ("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
			{
				// True only when the service is connected and either has no playlist or has the
				// one being replaced; it must be computed before playlist is reassigned, because
				// it compares against the old playlist.
				boolean playerIsCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// The current modes are read before the switch and put on the new playlist, so the
				// loaded data does not override the user's shuffle and repeat choice.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio614959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
			    	playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.playlistMode = shuffleMode;
		            // applyLoadedPlaylist may carry the service's current track over into the new
		            // playlist before it is shown.
		            applyLoadedPlaylist(playlist);
		            updatePlaylistView();
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            // Writes the loaded playlist back through the manager with the modes just
		            // applied.
		            savePlaylist();
		            if (playerIsCurrent)
		            {
		            	audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
		            }
		            updateControls();

		    		// A track paused before the reload keeps blinking its time so the paused state
		    		// stays visible.
		    		if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
		    		{
		    			if (blinker != null)
		    			{
		    				blinker.start();
		    			}
		    		}
				}
			}
			else if ("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
			{
				// When no saved playlist could be loaded, it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
			{
				// The same steps as for a loaded playlist, without a separate save, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean playerIsCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio614959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
			    	playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.playlistMode = shuffleMode;
		            applyLoadedPlaylist(playlist);
		            updatePlaylistView();
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            if (playerIsCurrent)
		            {
		            	audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
		            }
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName))
			{
				
			}
			else if ("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.broadcast.ERROR".equals(actionName))
			{
				// The status comes as an enum constant name; valueOf throws
				// IllegalArgumentException for any name that is not a PlaylistStatus constant.
				final String statusCodeText = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");
				if (statusCodeText != null)
				{
					final PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeText);
					switch (statusCode)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error changes the screen, by stopping the refresh
							// progress that expandPlaylist started.
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
    
    /**
     * Saves the current playlist through the playlist manager.
     */
    private void savePlaylist()
    {
    	// Only the file name goes in the extras; the playlist itself is handed over through the
    	// manager's static current playlist, which must be set before the service is started.
    	final Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.action.SAVE", null, this, Audio614959_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio614959_playlist.json");
    	Audio614959_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
    /**
     * Registers a new, empty playlist with the same id, modes and class name as the current one,
     * then asks the manager to fill it from the four resource arrays and save it to the playlist
     * file; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
    	final Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio614959_PlaylistManager.class);
    	final Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
    	expanderBuilder.id = "Audio614959/playlist_1";
    	expanderBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    	expanderBuilder.playlistMode = getShuffleMode();
    	expanderBuilder.repeatMode = getRepeatMode();
    	expanderBuilder.className = getClass().getName();
		Audio614959_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614959_track_files);
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614959_track_titles);
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614959_track_descriptions);
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614959_track_types);
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio614959_playlist.json");
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	
    	// Starts the refresh progress now, or once the menu exists; PLAYLIST_EXPANDED and
    	// ERROR_EXPANDING stop it.
    	showRefreshAction();
    }
    
    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	final Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.action.LOAD", null, this, Audio614959_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio614959_playlist.json");
    	intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	this.startService(intent);
    }

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into the existing one,
	 * restores the saved scroll position, and then makes the start-up auto-play decision if the
	 * service is already connected. A requested track plays when the service is stopped, or paused
	 * on a different playlist; for example AutoPlayTrack 3 with the service paused on this same
	 * playlist plays nothing, but the request is still consumed. Without a requested track, track
	 * 0 plays under the same conditions on a fresh launch.
	 */
	private void updatePlaylistView()
    {
    	if (recyclerView == null)
    	{
    		return;
    	}
    	if (recyclerView.getAdapter() == null)
    	{
	    	recyclerView.setAdapter(new PlaylistAdapter(this,
	    			this,
	    			this,
	    			playlist,
	    			R.layout.audio_list_row_audio614959));
    	}
    	else
    	{
			final PlaylistAdapter existingAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (existingAdapter != null)
			{
				existingAdapter.setPlaylist(playlist);
			}
    	}
        restoreListScroll();
        
    	// Handle automatic playing from the playlist
        if (playlist != null && audioService != null)
        {
        	boolean isPlayingCurrent = false;
        	if (autoPlayTrack >= 0)
			{
		    	isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
		    	if (audioService.isStopped() || (audioService.isPaused() == true && isPlayingCurrent == false))
		    	{
					playTrack(autoPlayTrack);
		    	}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
				{
					return;
				}
				isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() == true && isPlayingCurrent == false))
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
        }
    }
    
    /**
     * Called by the PlaylistAdapter when an item is clicked.
     */
    @Override
    public final void onTrackSelected(int trackNumber)
    {
    	// Negative positions, such as an adapter reporting no position, are ignored.
    	if (trackNumber < 0)
    	{
    		return;
    	}
    	// Play the track
    	playTrack(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the playlist and, only when the adapter has an item at that index and
     * the service is connected, gives the service this playlist and starts it with the play action
     * and track index. Starting the service, not only binding it, lets playback continue after the
     * activity unbinds in onStop.
     */
    private void playTrack(int trackNumber)
    {
    	if (playlist != null)
    	{
			playlist.setCurrentIndex(trackNumber);
    	}
		final PlaylistAdapter existingAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (existingAdapter != null)
		{
			item = (AudioItem)existingAdapter.getItem(trackNumber);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
	    	audioService.startPosition = 0;
	    	audioService.setAutoResume(false);
	    	
	    	// Start or restart the service, making it play the chosen track.
	    	final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", trackNumber);
	    	startService(intent);
	    	
			// Forces the next setTrackTitle to look the title view up again.
			trackTitleView = null;
			
	    	// If the connection has not arrived yet, binding with the same intent makes
	    	// onServiceConnected refresh the controls; otherwise they are refreshed now.
	    	if (serviceBound == false)
	    	{
	    		bindPending = true;
	    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    	{
				updateControls();
	    	}
    	}
    }
    
    private SharedPreferences getActivityPreferences()
	{
		// One private preferences file holds both the repeat and shuffle modes.
		return getSharedPreferences("com.mivorio.dev661033.app734710.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
     * Sets and saves the repeat mode in this activity's preferences.
     */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null)
    	{
    		playlist.repeatMode = repeatMode;
    	}
    	updateRepeatIcon(repeatMode);
    	
    	final SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode already reads the new
				// value.
				editor.commit();
			}
		}
    
    	if (toastText != null && toastText.length() > 0)
    	{
    		showToast(toastText);
    	}
    }
    
    /**
     * Shuffles the activity's playlist when shuffle is turned on, and shuffles the service's
     * playlist only when its order differs from the activity's, so a service playlist already in
     * the new order is not shuffled a second time. The mode is then shown on the icon and stored
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.PlaylistMode newShuffleMode, String toastText)
    {
    	Playlist shufflePlaylist = null;
    	if (playlist != null)
    	{
	    	playlist.playlistMode = newShuffleMode;
	    	if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE)
	    	{
	    		playlist.shuffle();
	    	}
    	}
    	if (audioService != null)
    	{
    		shufflePlaylist = audioService.getPlaylist();
    	}
    	if (shufflePlaylist != null)
    	{
    		shufflePlaylist.playlistMode = newShuffleMode;
    		if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
    			boolean needReshuffling = (playlist != null) ? !shufflePlaylist.hasSameOrder(playlist) : true;
    			if (needReshuffling)
    			{
    				shufflePlaylist.shuffle();
    			}
			}
    	}
    	updateShuffleIcon(newShuffleMode);
    	
    	// Save new shuffle mode to user's preferences
    	final SharedPreferences preferences = getActivityPreferences();
    	if (preferences != null)
    	{
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", newShuffleMode.name());
    			editor.commit();
    		}
    	}
    	
    	if (toastText != null && toastText.length() > 0)
    	{
    		showToast(toastText);
    	}
    }
    
    /**
     * Retrieves the current repeat mode. A repeat mode that has been saved to
     * preferences takes precedence if present. If not present either
     * the playlist's mode or the audio service's mode will be checked if non-null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    	if (repeatMode == null)
    	{
    		if (playlist != null)
    		{
    			repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null)
    		{
    			repeatMode = audioService.getRepeatMode();
    		}
    		else
    		{
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }

    /**
     * Retrieves the current shuffle mode (sequential vs shuffle). A shuffle mode that
     * has been saved to preferences takes precedence if present. If not present either
     * the playlist's mode or the audio service's mode will be checked if non-null.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
    	Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
    	if (shuffleMode == null)
    	{
    		if (playlist != null)
    		{
    			shuffleMode = playlist.playlistMode;
    		}
    		else if (audioService != null)
    		{
    			shuffleMode = audioService.getPlaylistMode();
    		}
    		else
    		{
    			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    	final SharedPreferences preferences = getActivityPreferences();
    	if (preferences != null)
    	{
    		// With no stored value this returns OFF rather than null, because OFF is the default
    		// passed to getString; null comes back only when getActivityPreferences yields null.
    		String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
    		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
    		// constant name.
    		repeatMode = Playlist.RepeatMode.valueOf(value);
    	}
    	return repeatMode;
    }
    
    private Playlist.PlaylistMode getSavedShuffleMode()
    {
    	Playlist.PlaylistMode shuffleMode = null;
    	final SharedPreferences preferences = getActivityPreferences();
    	if (preferences != null)
    	{
    		// As with the repeat mode, a missing value becomes SEQUENTIAL, and valueOf throws for
    		// a name that is not a PlaylistMode constant.
    		final String modeName = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
    		shuffleMode = Playlist.PlaylistMode.valueOf(modeName);
    	}
    	return shuffleMode;
    }

	private void restoreListScroll()
	{
		// getPreferences is the activity's own file, separate from the one getActivityPreferences
		// opens; with no saved index the list scrolls to position 0.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}		
		}
	}
	
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// When no row is fully visible, NO_POSITION is stored as 0 so restoreListScroll never
			// scrolls to -1.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The player state and current track are only written when a playlist
						// exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// The share item is forced onto the toolbar with its share icon, or removed when sharing
    	// is switched off.
    	if (shareMenuEnabled)
    	{
	        MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null)
			    {
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	item.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	// The refresh item is kept only when the playlist can be expanded; progress requested
    	// before the menu existed is started now that the item is known.
    	if (needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady)
    		{
    			showRefreshAction();
    		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Each time the menu opens, the submenus check the current modes: SEQUENTIAL checks "off"
    	// and any other shuffle mode checks "on"; ONE_TRACK and ALL_TRACKS check their entries and
    	// any other repeat mode checks "off".
    	MenuItem mode = menu.findItem(R.id.shuffle_mode);
    	if (mode != null)
    	{
    		SubMenu submenu = mode.getSubMenu();
    		if (submenu != null)
    		{
    			Playlist.PlaylistMode modeValue = getShuffleMode();
    			int item;
				if (modeValue == Playlist.PlaylistMode.SEQUENTIAL)
				{
					item = R.id.shuffle_mode_off;
				}
				else
				{
					item = R.id.shuffle_mode_on;
				}
				MenuItem imenu = submenu.findItem(item);
				if (imenu != null)
				{
					imenu.setChecked(true);
				}
    		}
    	}
    	MenuItem repeat = menu.findItem(R.id.repeat_mode);
    	if (repeat != null)
    	{
    		SubMenu submenu = repeat.getSubMenu();
    		if (submenu != null)
    		{
    			Playlist.RepeatMode modeValue = getRepeatMode();
    			int item;
				switch (modeValue)
				{
				case ONE_TRACK: // Repeat a single song
					item = R.id.repeat_mode_single;
				break;
				case ALL_TRACKS: // Repeat all songs
					item = R.id.repeat_mode_all;
				break;
				case OFF: // Stop at end
				default:
					item = R.id.repeat_mode_off;
				break;
				}
				MenuItem imenu = submenu.findItem(item);
				if (imenu != null)
				{
					imenu.setChecked(true);
				}
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle entries leave handled false, so after they act the item is also passed to the
		// superclass.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// This entry only shows a "no current track" toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		break;
		
		case R.id.refresh:
        	// Saves the scroll position before rebuilding the playlist, so the list returns to the
        	// same place after expansion.
        	saveListState();
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
	    	handled = true;
		break;
		
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
		break;
		
		case R.id.repeat_mode_off:
			// Repeat entries act only when a playlist exists; otherwise the item falls through to
			// the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		break;
		
		case R.id.share:
		{
			// The text comes from the first source that yields any: the service's now-playing text
			// (unless it is the "no track" text) followed by the current item's web uri, then the
			// playlist's selected track through buildShareText, then the station name.
			String trackText = "";
			if (audioService != null && audioService.hasTrack())
			{
				// Text for the track currently playing.
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
				{
					trackText = getString(R.string.listening_to, title);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasWebUri())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				trackText = buildShareText(playlist.getCurrentItem());
			}
			if (trackText.length() == 0)
			{
				// Text for the station when nothing is playing and no playlist track is selected.
				trackText = getString(R.string.listening_to, StationNames.getName(this, themeId));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);
			handled = true;
		}
		break;
		
		case R.id.stop:
			// The stop action is only sent when the service is connected, but the item counts as
			// handled either way.
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is connected and holds a playlist that isSameAs reports equal
		// to the activity's; most playback broadcasts and controls depend on this.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Each entry's item id is the row position and its group id is the action: 6 details, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. Rows without an item get a generic
	 * header and no details entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when the feature is on and the device has a phone
			// radio.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set when the menu was built, and the group id
		// chooses the action below.
		final int position = item.getItemId();
		String errorText = null;
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1: // Set Ringtone
				if (ringtoneEnabled)
				{
					// Setting a sound needs permission to write system settings first; without it
					// the user is sent to the settings screen, and onActivityResult resumes with
					// the saved request.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsThenSet(1, position);
					}
				}
			break;
						
			case 2: // Set Notification Sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsThenSet(2, position);
					}
				}
			break;
			
			case 3: // Set Alarm Sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsThenSet(3, position);
					}
				}
			break;
			
			case 4: // Share
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// When buildShareText yields empty text, the station name is shared
							// instead.
							String trackText = buildShareText(audioItem);
							if (trackText.length() == 0)
							{
								trackText = getString(R.string.listening_to, StationNames.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else
						{
							errorText = getString(R.string.error_could_not_get_selected_item);
						}
					}
					else
					{
						errorText = getString(R.string.error_no_playlist);
					}
					if (intent != null)
					{
						startActivity(intent);
					}
					else if (errorText != null)
					{
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					}
				}
			break;
			
			case 6: // Track Info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The progress dialog's onPrepareDialog reads this item and starts the
						// fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			break;
			
			// Downloads a non-live track through the cache service with a PendingIntent that later
			// starts AudioService with this track, the playlist id, the manager prefix, the title
			// and a PendingIntent that reloads the saved playlist. When the cache service is not
			// bound, the same request is sent as a DOWNLOAD intent.
			case 11: // Download through the cache service and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Separate request codes from RequestCodes.next keep the two
							// PendingIntents distinct, since PendingIntents with the same request
							// code and an equal intent are shared.
							final int pendingIntentId = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX", Audio614959_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
							}
							Intent loadIntent = Audio614959_PlaylistManager.createLoadIntent(this, "Audio614959_playlist.json");
							playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
							if (playPendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									final Intent cacheIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
						        getEventName();
						        getActivityTitleForAnalytics();
							}
							else
							{
								errorText = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			break;
			
			case 12: // Download without playing
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The download is only queued; without a bound cache service, a
							// DOWNLOAD intent with AUTOPLAY false is sent instead.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								final Intent cacheIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
			break;
			
			case 13: // Cancel Downloading
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			break;
			
			case 14: // Play
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			
			case 15: // Play
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			
			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing; other rows are ignored.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
			    		audioService.startPosition = 0;
			    		audioService.setAutoResume(false);

			    		final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    		startService(intent);
					}
				}
			break;
			
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
			    		audioService.startPosition = 0;
			    		audioService.setAutoResume(false);

			    		final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    		startService(intent);
					}
				}
			break;
			
			// Resets the item's cache count to 0 through the cache service, and when the row is
			// the track now playing also seeks the player back to 0; the list is redrawn only if
			// something changed.
			case 18: // Delete
			{
				boolean updateListView = false;
				if (audioService != null && playlist != null)
				{
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
			    		audioService.startPosition = 0;
			    		audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(position), 0);
						}
						updateListView = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setCount(playlist.getUri(position), 0);
						updateListView = true;
					}
					
					if (updateListView)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			
			case 19: // Clear From Cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// With the cache service bound the cache is deleted directly, otherwise
						// through a DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			break;
			
			default:
				return super.onContextItemSelected(item);
			}
			// Every recognised group reports the item handled, even when its conditions let
			// nothing happen.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE: if it is missing, a rationale
	 * dialog or a direct permission request is shown and the request waits for
	 * onRequestPermissionsResult; if it is granted, the request code is mapped to the
	 * RingtoneManager type (1 ringtone, 2 notification, 3 alarm), the sound is set, and the
	 * pending fields are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemId = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		if (showRationale)
    		{
    			showConfirmDialog(getString(R.string.file_save_permission_request),
    					new DialogInterface.OnClickListener()
    					{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read when the button is pressed, so it
									// becomes the code that onRequestPermissionsResult receives.
									ActivityCompat.requestPermissions(Audio614959.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or cancelling the rationale drops the pending
									// request.
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								}
							}
						},
    					new DialogInterface.OnCancelListener()
    					{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
    			return;
    		}
			// The request code goes straight through as the permission request code, matching the
			// cases in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
        }
		switch (requestCode)
		{
		case 1:
			setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
    	pendingRequestCode = -1;
    	pendingItemId = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(Audio614959.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case 1:
            {
                // Only a grant for the first permission sets the sound, using the position
                // recorded before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            } 
            break;
            case 2:
            {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            } 
            break;
            case 3:
            {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
            		setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            } 
            break;
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending fields are cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
	}
	
	/**
	 * Keeps the request pending and, on OK, opens this package's write-settings screen with
	 * request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemId = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    			intent.setData(Uri.parse("package:com.mivorio.dev661033.app734710"));
		                    startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}
	
	private boolean canWriteSettings() 
	{
		boolean ok = true;
		// Before Android M there is no runtime write-settings check, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	        ok = Settings.System.canWrite(this);
		}
        return ok;
	}
	
	/**
	 * Clears the fetch state, then on the handler's thread replaces the progress dialog with the
	 * details dialog for a stream. With stream info, the song title follows the item title after
	 * two line separators, for example "Radio" and "Song" give "Radio", a blank line, "Song"; the
	 * stream text lists status (online when streamStatus is not 0), current and unique listeners,
	 * peak, max and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					// Compared by reference with ShoutcastInfo.empty(), which is also what
					// onPrepareDialog passes when the fetch is skipped.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						final String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "" + getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Streams have no artist, album or year, so those sections are emptied and
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	private boolean isDifferentFromLastHtml(String pageUrl)
	{
		// True only for a non-null uri that differs from lastBadHtml; for example a null
		// lastBadHtml and any uri give true, and a null uri gives false.
		boolean different = false;
		String lastUrl = lastBadHtml;
		if (pageUrl != null)
		{
			if (pageUrl.equals(lastUrl) == false)
			{
				different = true;
			}
		}
		return different;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the details view; dialog 3 is an indeterminate progress dialog shown while
		// details are fetched, and cancelling it cancels the fetch.
		switch (id)
		{
		case 2: // Track Info - Details
		{
			final LayoutInflater factory = LayoutInflater.from(this);
        	// Kept in a field because onPrepareDialog and onSaveInstanceState need the same view.
        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder alert = new AlertDialog.Builder(Audio614959.this);
			final AlertDialog dialog = alert
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				    {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
					    {
							showingTrackInfo = false;
						}
					})
					.create();
			return dialog;
		}
		
		case 3: // Track Info - Waiting For Network Dialog
		{
			ProgressDialog waitReader = new ProgressDialog(this);
			waitReader.setMessage(getString(R.string.getting_track_info));
			waitReader.setIndeterminate(true);
			waitReader.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// The cancel only takes effect while a fetch is running; removeDialog then
					// drops the dialog so the next request creates a new one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return waitReader;
		}
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case 2: // Track Info - Details
		{
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its text is non-empty, and hides all three otherwise; a
			// missing title shows the "no title" text.
			if (showingTrackInfo && trackInfoView != null)
			{
		    	final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if (titleText != null)
		    	{
		    		if (trackInfoTitle != null && trackInfoTitle.length() > 0)
		    		{
		    			titleText.setText(trackInfoTitle);
		    		}
		    		else
		    		{
		        		titleText.setText(getString(R.string.track_has_no_title));
		    		}
		    	}
		    	final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	final View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		    	{
		    		if (artistHeading != null)
		    		{
		    			artistHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (artistLine != null)
		    		{
		    			artistLine.setVisibility(View.VISIBLE);
		    		}
		    		if (artistText != null)
		    		{
		    			artistText.setText(trackInfoArtist);
		    			artistText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (artistHeading != null)
		    		{
		    			artistHeading.setVisibility(View.GONE);
		    		}
		    		if (artistLine != null)
		    		{
		    			artistLine.setVisibility(View.GONE);
		    		}
		    		if (artistText != null)
		    		{
		    			artistText.setVisibility(View.GONE);
		    		}
		    	}
		    	final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	final View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		    	{
		    		if (albumHeading != null)
		    		{
		    			albumHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (albumLine != null)
		    		{
		    			albumLine.setVisibility(View.VISIBLE);
		    		}
		    		if (albumText != null)
		    		{
		    			albumText.setText(trackInfoAlbum);
		    			albumText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (albumHeading != null)
		    		{
		    			albumHeading.setVisibility(View.GONE);
		    		}
		    		if (albumLine != null)
		    		{
		    			albumLine.setVisibility(View.GONE);
		    		}
		    		if (albumText != null)
		    		{
		    			albumText.setVisibility(View.GONE);
		    		}
		    	}
		    	final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	final View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0)
		    	{
		    		if (yearHeading != null)
		    		{
		    			yearHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (yearLine != null)
		    		{
		    			yearLine.setVisibility(View.VISIBLE);
		    		}
		    		if (yearText != null)
		    		{
		    			yearText.setText(trackInfoYear);
		    			yearText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (yearHeading != null)
		    		{
		    			yearHeading.setVisibility(View.GONE);
		    		}
		    		if (yearLine != null)
		    		{
		    			yearLine.setVisibility(View.GONE);
		    		}
		    		if (yearText != null)
		    		{
		    			yearText.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		    	{
		    		if (shoutcastHeading != null)
		    		{
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastLine != null)
		    		{
		    			shoutcastLine.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastText != null)
		    		{
		    			shoutcastText.setText(trackInfoShoutcast);
		    			shoutcastText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (shoutcastHeading != null)
		    		{
		    			shoutcastHeading.setVisibility(View.GONE);
		    		}
		    		if (shoutcastLine != null)
		    		{
		    			shoutcastLine.setVisibility(View.GONE);
		    		}
		    		if (shoutcastText != null)
		    		{
		    			shoutcastText.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		    	{
		    		if (descriptionHeading != null)
		    		{
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionLine != null)
		    		{
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionText != null)
		    		{
		    			descriptionText.setText(trackInfoDescription);
		    			descriptionText.setVisibility(View.VISIBLE);
		    			
		    			// Restore the saved scroll position.
		    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null)
		    			{
		    				// The scroll is posted so it runs after the new text has been laid out
		    				// rather than before.
		    				scrollView.post(new Runnable()
		    				{
		    			        @Override
		    			        public void run()
		    			        {				
		                            scrollView.scrollTo(0, trackInfoScrollY);
		    			        }
		    				});
		    			}
		    		}
		    	}
		    	else
		    	{
		    		if (descriptionHeading != null)
		    		{
		    			descriptionHeading.setVisibility(View.GONE);
		    		}
		    		if (descriptionLine != null)
		    		{
		    			descriptionLine.setVisibility(View.GONE);
		    		}
		    		if (descriptionText != null)
		    		{
		    			descriptionText.setVisibility(View.GONE);
		    		}
		    	}
			}
		}
		break;
		
		case 3: // Track Info - waiting for network
		{
			// Chooses how to fetch details: a live stream gets stream info unless its uri equals
			// lastBadHtml, an asset gets its file metadata from the bundled file, and anything
			// else gets remote metadata. With no item, the progress dialog is just removed.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(item.uri))
					{
						// Load shoutcast metadata
						trackInfoItem = item;
						final ShoutcastTaskListener listener = new ShoutcastTaskListener()
						{
							@Override
							public void onPostExecute(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(item, shoutcastInfo);
							}
						};
						final RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						// A skipped stream fetch shows the details with only the item's own title
						// and description.
						showTrackInfo(item, ShoutcastInfo.empty()); 
					}
				}
				else
				{
					// Load file metadata
					trackInfoItem = item;
					final MetadataTaskListener listener = new MetadataTaskListener()
					{
						@Override
						public void onPostExecute(final TrackInfo info)
						{
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(3);
										// TrackInfo.empty() is compared by reference; a null or
										// empty result falls back to the item's title and blank
										// artist, album and year.
										if (info == null || info == TrackInfo.empty())
										{
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										else
										{
											trackInfoTitle = info.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{	
						// Asset file
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							final String filename = item.uri;
							// The asset path joins the playlist folder and the file name, for
							// example folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
							// empty folder uses "a.mp3" alone.
							final String assetPath = playlist != null ? playlist.folder : null;
							final String assetName = (assetPath != null && !"".equals(assetPath)) ? assetPath + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{	
						// Remote file
						final RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Removing the dialog is posted rather than done during its own preparation.
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
		break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the return from the write-settings screen: if writing is now allowed and a
		// request is pending, it continues to the storage permission step; otherwise the request
		// is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only for devices without a phone radio.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and, for ringtones, that the device has a phone radio; each
	 * failure shows a toast. On success the item, playlist folder and ringtone type go to
	 * SetRingtoneService.
	 */
	private void setSoundFromTrack(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			// Only the three RingtoneManager types are passed in here; any other value throws.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cachedFileExists(String fileName)
	{
		// Needs a bound cache service and a non-empty file name; the file must exist at the path
		// the cache service returns. CacheSyncTask calls this from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
    /**
     * Receives status broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist())
			{
				// Ignore broadcasts unless the service is playing this playlist
				return;
			}
			
			if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name. Paused shows play and starts
				// blinking; Playing refreshes all controls and stops blinking; Preparing shows the
				// new title and resets the position; Stopped resets the position and clears the
				// title unless it already reads "no track".
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
		            		blinker.start();
						}
					break;
					
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
					break;
					
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;
					
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)Audio614959.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
					break;

					default:
					break;
				}
				
				// Change the highlighted track any time state is changed.
				RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
				if (existingAdapter != null)
				{
					existingAdapter.notifyDataSetChanged();
				}
				// The cache records follow the new playback state.
				startCacheSync();
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while seekBar is not cached, for example after
				// onStop.
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" text; when the player is stopped and the title
				// is not already "no track", the text is blanked instead, so a stopped player
				// shows no title.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && statusText.equals(getString(R.string.no_track)) == false)
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Errors replace the track title with the service's message.
					setTrackTitle(message);
				}
			}
		}
	}
	
    /**
     * Starts a fresh sweep of the cache records against the files and the playback state,
     * replacing one still running.
     */
    private void startCacheSync()
    {
    	// cancel(true) also interrupts the running task, whose loops check isCancelled on every
    	// item.
    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    	}
    	cacheSyncTask = new CacheSyncTask();
    	cacheSyncTask.activity = this;
    	cacheSyncTask.execute();
    }

    /**
     * Brings the cache states of the playlist items in line with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio614959 activity;

		@Override
    	protected final void onPostExecute(Object result)
    	{
			// true updates the list, false does not
        	final Boolean update = (Boolean)result;
        	
        	// A cancelled task does not redraw, because a newer sync has replaced it.
        	if (isCancelled() == false && update && activity.recyclerView != null)
        	{
        		final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null)
        		{
        			adapter.notifyDataSetChanged();
        		}
        	}
    	}

		@Override
		protected final Object doInBackground(Object[] params)
		{
	    	final Playlist playlist = activity.playlist;
	    	boolean update = false;
	    	if (playlist != null && activity.audioCacheService != null)
	    	{
				// Cached playback needs mounted external storage, and queued downloads are only
				// restarted when NetworkState allows downloading.
				final boolean allowCachedPlayback = isExternalStorageMounted();
				final boolean allowDownloading = NetworkState.isDownloadAllowed();
	    		
	    		// With the player connected, each item that the cache service has ready is
	    		// reconciled: cached items lose their flag when the file is gone, downloaded items
	    		// gain the flag or fall back to NONE, queued items are re-queued, and playing,
	    		// streaming or paused states on items other than the current one become STOPPED.
	    		// The current item then takes its state from the player.
	    		if (activity.audioService != null)
	    		{
	    			final boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
		    		// When the service plays another playlist, a placeholder item is used, and the
		    		// isCurrentPlaylist checks below keep any match from counting as current.
		    		final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	final int count = playlist.size();
		        	for (int j = 0; j < count && isCancelled() == false; j++)
					{
		        		final AudioItem item = playlist.getItem(j);
		        		if (item != null)
		        		{
		        			final String uri = item.uri;
		        			final boolean itemIsCurrentItem = item.isSameTrack(currentItem);
		        			
		            		if (activity.audioCacheService.isReady(uri) == true)
		            		{
		            			final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		            			if (cacheItem.cached == true)
		            			{
		            				// A file marked as in use is dropped when external storage is
		            				// not mounted or the file no longer exists on disk.
		            				if (!(allowCachedPlayback && activity.cachedFileExists(cacheItem.fileName)))
		            				{
		            					activity.audioCacheService.setFlag(uri, false);
		            					update = true;
		            				}
		            			}
		            			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
		            			{
		            				if (allowCachedPlayback && activity.cachedFileExists(cacheItem.fileName))
		            				{
		            					activity.audioCacheService.setFlag(uri, true);
		            				}
		            				else
		            				{
		            					activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
		            				}
		            				update = true;
		            			}
		            			final CacheItem.CacheState state = cacheItem.state;
		            			
		            			if (allowDownloading == true && state == CacheItem.CacheState.QUEUED)
		            			{
		            				if (item.isDownloadable() == true && !item.type.isLiveStream())
		            				{
			            				activity.audioCacheService.enqueueDownload(item.uri);
		            				}
		            			}
		            			else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED)
		            					&& (!isCurrentPlaylist || !itemIsCurrentItem))
		            			{
		            				activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
				            		update = true;
		            			}
		            		}
		            		// This runs even when the item's cache entry is not ready, so the
		            		// current track always shows the player's state.
		            		if (isCurrentPlaylist && itemIsCurrentItem)
		            		{
			            		if (activity.audioService.isPlaying() == true)
			            		{
			            			if (activity.audioService.isStreaming())
			            			{
			            				activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
			            			}
			            			else
			            			{
			            				activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
			            			}
			            			update = true;
			            		}
			            		else if (activity.audioService.isPaused() == true)
			            		{
			            			activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
			            			update = true;
			            		}
		            		}
		        		}
					}
	    		}
	    		else
	    		{
		        	// Without the player only the cached flag and downloaded state are reconciled;
		        	// items that already agree are skipped with continue and do not set update.
		        	final int count = playlist.size();
		        	for (int j = 0; j < count && isCancelled() == false; j++)
					{
		        		final AudioItem item = playlist.getItem(j);
		        		if (item != null)
		        		{
		        			final String uri = item.uri;
		        			
		            		if (activity.audioCacheService.isReady(uri) == true)
		            		{
		            			final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
		            			if (cacheItem.cached == true)
		            			{
		            				if (allowCachedPlayback && activity.cachedFileExists(cacheItem.fileName))
		            				{
		            					continue;
		            				}
		            				activity.audioCacheService.setFlag(uri, false);
		            			}
		            			else
		            			{
		            				if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
		            				{
		            					continue;
		            				}
		            				if (allowCachedPlayback && activity.cachedFileExists(cacheItem.fileName))
		            				{
		            					activity.audioCacheService.setFlag(uri, true);
		            				}
		            				else
		            				{
		            					activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
		            				}
		            			}
		            			update = true;
		            		}
		        		}
					}
	    		}
	    	}
	    	else if (activity.playlist != null)
	    	{
	    		AudioCacheService service = activity.audioCacheService;
	    	}
    		return update;
		}	
		
		@Override
		protected final void onCancelled()
		{
		}
    }
    
    /**
     * Receives the audio service instance when bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            	final ServiceBinder binder = (ServiceBinder)service;
            	audioService = (AudioService)binder.serviceRef.get();
            	serviceBound = true;
            	
				updateControls();
	    		if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
	    		{
	    			if (blinker != null)
	    			{
	    				blinker.start();
	    			}
	    		}
	    		
	    		// Use the service's playlist if it matches this activity's playlist; otherwise
	    		// give the service this activity's playlist.
				if (playlist != null && audioService != null)
				{
					Playlist existingPlaylist = audioService.getPlaylist();
					if (existingPlaylist == null || existingPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else if (playlist.isSameAs(existingPlaylist) == true)
					{
						// After this the activity and service share one playlist object, and the
						// adapter is pointed at it too.
						playlist = existingPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter existingAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (existingAdapter != null)
						{
							existingAdapter.setPlaylist(existingPlaylist);
						}
					}
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart)
					{
						// Reads as stopped, or paused on another playlist; for example a service
						// paused on this playlist after the adoption above does not restart at
						// track 0.
						if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist())
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
	    		
	    		// The icons are refreshed because the mode lookups may now fall back to the
	    		// service's values.
	    		Audio614959.this.updateShuffleIcon(getShuffleMode());
        		Audio614959.this.updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            	// Only the flag is cleared; audioService keeps its last reference.
            	serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service instance when bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service)
    	{
            	ServiceBinder binder = (ServiceBinder)service;
            	audioCacheService = (AudioCacheService)binder.serviceRef.get();
            	cacheServiceBound = true;

            	// The shared cache file is merged before this screen's own cache file becomes
            	// current, and only then is the first sync started.
            	audioCacheService.mergeCache("audio_cache.dat");
            	audioCacheService.setCurrentCache("Audio614959_cache.dat");
            	startCacheSync();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            cacheServiceBound = false;
            // The cache monitor is meaningless once the cache service is gone.
            cacheMonitor = null;
        }
    };
	
    // The following is used to blink the current time text when the current track is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() 
   {
       public void run()
       {
    	   if (currentTimeView != null)
    	   {
			   if (blinkVisible)
			   {
				   currentTimeView.setVisibility(View.VISIBLE);
			   }
			   else
			   {
				   currentTimeView.setVisibility(View.INVISIBLE);
			   }
			   blinkVisible = !blinkVisible;
    	   }
       }
   });
	
	/**
	 * Copies the player position into the seek bar and time text, and reposts itself every 1000 ms
	 * only while the player is playing and seekBar is set; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * When the service already has a playlist, the service's current track is carried into the
	 * loaded playlist, but only if the service's playlist does not match the activity's and is the
	 * same as the loaded one; if it is not the same, the method returns without handing anything
	 * over. The index is taken from the service's playlist if it still points at the service's
	 * current item, otherwise found in the loaded playlist by item and then by uri; for example
	 * uri match at 5 selects index 5.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				if (oldPlaylist.matches((Object)playlist) == false)
				{
					if (oldPlaylist.isSameAs(loadedPlaylist) == false)
					{
						return;
					}
					// Keep the track that the service is playing selected in the loaded playlist
					int oldTrack = oldPlaylist.getCurrentIndex();
					if (oldTrack == -1 || AudioItem.areSame(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							oldTrack = loadedPlaylist.indexOf(item);
							if (oldTrack == -1)
							{
								oldTrack = loadedPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							oldTrack = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(oldTrack))
					{
        				loadedPlaylist.setCurrentIndex(oldTrack);
					}
				}
				// The loaded playlist takes over the player's current state before it is given to
				// the service.
				loadedPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * The time and title setters look up their view once and then reuse it; a missing view is
	 * ignored.
	 */
	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
    		totalTimeView.setText(totalTimeText);
		}
	}
	
	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}
	
	private void setTrackTitle(String statusText)
	{
		// statusText is recorded even when the view is missing, so it can be saved and restored.
		this.statusText = statusText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Updates the seek bar, times and track title from the audio service.
	 */
	private void updateControls()
	{
		// Looked up again on each call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{		
			// Only when the service plays this playlist is the seek bar enabled and filled from
			// the player; otherwise every control is reset to the stopped state with the "no
			// track" title and the list is redrawn.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack() == true)
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title is shown yet or the title
					// reads "no track", so an error message or other status set by a broadcast is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the player, so setProgress calls from
						// progressUpdater and broadcasts do not feed back into seekTo.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist() == true)
							{
				                // Set it in the player
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
				if (existingAdapter != null)
				{
					existingAdapter.notifyDataSetChanged();
				}
			}
		}
    }
	
	/**
	 * Either shows the play button, or shows the pause button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while this activity's playlist is the one playing; in every
		// other case the play button shows, and exactly one of the two is visible.
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    private void showRefreshAction()
    {
    	// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
    	// progress later.
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }
    
    private void hideRefreshAction()
    {
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
	
	/**
	 * Updates the button showing the playlist mode (sequential, shuffle).
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
	{
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any
			// other mode reset the drawable and use the inactive tint.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Updates the button showing the repeat mode (repeat off, repeat all, repeat one).
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		final ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			// ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS keeps the plain repeat
			// drawable, and both end with the active tint; OFF and any other mode use the inactive
			// tint.
			switch (repeatMode)
			{
			case OFF:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Show the specified toast message, creating it if necessary.
	 */
	private void showToast(String message)
	{
		// Null or empty messages are ignored, so callers may pass null to skip the toast.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// A default message is used so it isn't null
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}		
	}
	
	private void stopBlinking()
	{
		// Does nothing until currentTimeView has been looked up; afterwards the text is made
		// visible again, because the blink may have stopped on its invisible phase.
		if (blinker != null && currentTimeView != null)
		{
    		blinker.stop();
		    currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			String errorText = null;
			if (id == R.id.play)
			{
				// Play hands this activity's playlist to the service and starts it at the
				// playlist's current index, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
					startService(intent);
			        getEventName();
			        getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the playlist's selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					errorText = getString(R.string.error_no_playlist);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					errorText = getString(R.string.error_no_playlist);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, showing a toast for the new mode.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
				// new mode.
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the title followed by whichever of artist, album and year are non-empty,
	 * comma-separated in brackets, then the web uri after a space; for example "Song", artist "A",
	 * year "1999" and no album give "Song (A, 1999)". With no title only the uri is used, and the
	 * result is always formatted through R.string.listening_to.
	 */
	private String buildShareText(AudioItem item)
	{
		String trackText = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean artistPresent, albumPresent, yearPresent;
				if (artist != null && artist.length() > 0)
				{
					artistPresent = true;
				}
				else
				{
					artistPresent = false;
				}
				if (album != null && album.length() > 0)
				{
					albumPresent = true;
				}
				else
				{
					albumPresent = false;
				}
				if (year != null && year.length() > 0)
				{
					yearPresent = true;
				}
				else
				{
					yearPresent = false;
				}
				
				if (artistPresent || albumPresent || yearPresent)
				{
					trackName += " (";
					if (artistPresent)
					{
						trackName += artist;
						
						if (albumPresent)
						{
							trackName += ", ";
							trackName += album;
						}
						if (yearPresent)
						{
							trackName += ", ";
							trackName += year;
						}
					}
					else if (albumPresent)
					{
						trackName += album;
						
						if (yearPresent)
						{
							trackName += ", ";
							trackName += year;
						}
					}
					else if (yearPresent)
					{
						trackName += year;
					}
					trackName += ")";
				}
				
				if (item.hasWebUri())
				{
					trackText = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
				}
				else
				{
					trackText = trackName;
				}
			}
			else
			{
				final String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
