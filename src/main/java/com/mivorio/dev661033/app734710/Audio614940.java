/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks per-track download and cache state. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio614940_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * both services and registers four local receivers, and onStop releases all of them, so the
 * receivers and the CacheSyncTask only work between those two calls. Row context menus set a track
 * as ringtone, notification or alarm sound once the write-settings and storage permissions are
 * granted, share it, or open a track-info dialog filled by background tasks.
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's listener for row
 * taps (onTrackSelected) and row context menus (onCreateItemContextMenu).
 */
public class Audio614940 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstLaunch = true;

	// Context menu groups; the first three also serve as permission request codes.
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int ALARM_SOUND_PERMISSION = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_FROM_CACHE = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_RESUME_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESTART_TRACK = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it stays
	 * apart from 1 to 3, which go to requestPermissions and come back in
	 * onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	@Override
	protected boolean isParentReachable()
	{
		return reachability.isReachable(this, "material");
	}

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with this activity
	 * and the key "material".
	 */
	private static MivorioActivity.ActivityHelper reachability = new MivorioActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Empty and without a super call, so whatever MivorioActivity does on this hint does not
	 * happen for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * True from a successful bindService of the cache service until onStop unbinds it or the
	 * connection reports a disconnect; onStart binds again only while it is false.
	 */
	private boolean cacheBound;

	/**
	 * Set from the binder in onServiceConnected and null before that; onStop does not clear it,
	 * only onDestroy does, so it can outlive the binding.
	 */
	private AudioService audioService;
	/**
	 * Never cleared in this class once set, so its null checks only catch the time before the
	 * first cache connection.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * At most one sweep runs at a time: startCacheSync cancels the previous task before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver field doubles as its registration flag: onStart registers only while the field
	 * is null, and onStop unregisters and nulls it, so no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The playlist this screen shows; it is replaced by the manager's loaded or expanded playlist,
	 * or by the service's own instance when onServiceConnected finds the two isSameAs, after which
	 * both sides share one object.
	 */
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * These gates for the context menu entries and the share action all start true and nothing in
	 * this class assigns them again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheMonitor cacheMonitor;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private int swatchColor;
	/**
	 * -1 means not read yet; onCreate fills it from StationNames.getThemeId, and the share text
	 * uses it to name the station when no track text is available.
	 */
	int themeColor = -1;
	/**
	 * The trackInfo fields hold the text of the track-info dialog (id 2); fillTrackInfo or the
	 * asset-failure path writes them, onSaveInstanceState saves them and onCreate reads them back,
	 * so a recreated dialog shows the same content and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while the progress dialog (id 3) is up; it is saved
	 * as a parcelable, which makes onCreate treat track info as pending, and it is cleared when
	 * the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch in progress, cancelled by onDestroy or by cancelling the progress dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URI that hasNewHtml compares against: when a live stream's uri equals it, the remote fetch
	 * is skipped and empty stream info is shown; it is kept across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the manager service (load, expand, save) rather than
	 * being built directly from resource arrays; it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set only on a fresh create that did not come from a notification; the first of
	 * updatePlaylistView or onServiceConnected that sees both a playlist and a service consumes
	 * it, starting track 0 if the player is stopped or paused on another playlist.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Non-null only while the inflated menu keeps the refresh item; showRefreshIndicator and
	 * hideRefreshIndicator expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The action (1 to 3) and playlist index waiting on a permission or on the write-settings
	 * screen; -1 means nothing is pending, and each outcome path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio614940_activity_title);

		// The controls layout is inflated from a ViewStub; setInflatedId(-1), which is View.NO_ID,
		// lets the inflated root keep the id from its own layout, which onToolbarSwatchReady later
		// looks up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
		// their visibility often; every lookup is null-checked, so a layout without a given button
		// still works.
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

		// Unlike the buttons, the RecyclerView is used without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the unset marker for the theme value.
		if (themeColor == -1)
		{
			themeColor = StationNames.getThemeId(this);
		}

		boolean trackInfoPending;
		boolean fromNotification = false;

		// trackInfoPending becomes true when the dialog was showing or a fetch was still running;
		// together with showingTrackInfo it picks the max age passed to loadPlaylist below.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title goes back into the view at once rather than waiting for the service
			// to connect.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent has no AutoPlayTrack extra, meaning no explicit track to start.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: after a rotation savedInstanceState is non-null, so this is false and
		// recreating the screen never starts playback; a launch from the notification also leaves
		// it false.
		autoStartPending = (savedInstanceState == null && !fromNotification);

		// When the manager is not already loading or expanding, the playlist source is decided
		// now; when it is busy, its finished result arrives later through PlaylistManagerReceiver.
		if (!Audio614940_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio614940_track_types,
					R.array.Audio614940_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// ONE_DAY (86,400,000 ms) is passed normally, and 0 when track info was showing or
				// pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY : 0L);
			}
			else
			{
				// create a playlist from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Uses the same id string as expandPlaylist, and the shuffle and repeat modes come
				// from the saved preferences.
				builder.id = "Audio614940/playlist_11";
				Playlist.PlaylistExpander tracks = builder.addTracks(this,
						R.array.Audio614940_track_files,
						R.array.Audio614940_track_titles,
						R.array.Audio614940_track_descriptions,
						R.array.Audio614940_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.playlistMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		}
		else
		{
			// On a fresh create the expandability is still worked out so the refresh action
			// appears; after recreation both flags come from the saved state instead.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio614940_track_types,
						R.array.Audio614940_track_files);
			}
			// The progress indicator is requested now; if the menu is not built yet,
			// showRefreshIndicator only sets startProgressWhenReady.
			if (Audio614940_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Defaults kept until a toolbar theme or swatch supplies colors; the shuffle and repeat
	 * indicator updates tint with these too.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Colors the playback controls: play, pause, prev, next, the title and both time labels get
	 * primaryColor, while the shuffle and repeat indicators get secondaryColor, which the theme
	 * derives from primaryColor or which equals primaryColor when no toolbar_theme attribute is
	 * set. A textColor of -1 means read primary from the theme; since -1 is also opaque white, a
	 * caller passing 0xFFFFFFFF gets the theme color. When textColor is -1 and the theme lookup
	 * returns 0, primaryColor keeps its earlier value.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
		{
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
		}
		ImageView b = (ImageView) findViewById(R.id.play);
		if (b != null)
		{
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView) findViewById(R.id.pause);
		if (b != null)
		{
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
		b = (ImageView) findViewById(R.id.prev);
		if (b != null)
		{
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView) findViewById(R.id.next);
		if (b != null)
		{
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView) findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView) findViewById(R.id.indicator_repeat);
		if (b != null)
		{
			b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int primary)
	{
		// A swatch of -1 means none was found, so only the text colors change; otherwise the
		// controls strip gets the swatch as its background.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if (l != null)
			{
				l.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(primary);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio614940_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	@Override
	public void onStart()
	{
		super.onStart();

		Context context = this;

		// Read again on every start, so a changed preference applies without recreating the
		// activity.
		streamMode = PodcastPreferences.getPlayerType(context);

		// serviceBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind twice; playTrackAt also binds through it, and onStop clears both
		// flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
			context.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; its connection sets the cache files.
		if (!cacheBound)
		{
			// bindService's return value becomes the flag, so a bind that fails leaves it false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// All four receivers use LocalBroadcastManager, so they only hear broadcasts sent inside
		// this process.
		if (audioServiceReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		if (cacheServiceReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, iFilter);
		}

		// Refreshes the controls before any connection arrives; since audioService survives
		// onStop, on a restart this reflects the previously bound instance until
		// onServiceConnected runs again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed here: a manager status of EXPANDED expands
		// again, SAVED reloads with the one-day max age, and any other status leaves things as
		// they are.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio614940_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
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
		// Scroll position and player state go to preferences on every pause, so
		// restoreListPosition finds them when the list is rebuilt.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so a second save is not started while
		// one is already in progress or an expansion is under way.
		if (playlistIsExpandable && !Audio614940_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelled before the unbinding below because its background loop reads both service
		// references.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that is still pending, which removes the connection before
		// its callback can fire.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		// Clearing trackTitleView makes updatePlaybackUi take the title from the service on its
		// next run, and clearing seekBar stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopTimeBlink();

		hideRefreshIndicator();
	}

	@Override
	public void onDestroy()
	{
		// cancel(true) also interrupts the task's worker thread if it is running.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only when present; its presence after recreation makes
		// onCreate treat track info as pending.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing, so the restored
		// dialog reopens where the user left it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Starts an expansion: the manager receives a playlist built without tracks, carrying the
		// current id, modes and class name, through the static setCurrentPlaylist, plus the four
		// resource array ids and the file name in the intent; the result returns as a
		// PLAYLIST_EXPANDED or ERROR broadcast.
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio614940_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio614940/playlist_11";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio614940_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614940_track_files);
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614940_track_titles);
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614940_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614940_track_types);
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio614940_playlist.json");
		// Asks the manager to save to Audio614940_playlist.json after expanding; the
		// PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call savePlaylist.
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshIndicator();
	}

	/**
	 * Installs the playlist in the list: creates the adapter the first time, otherwise swaps the
	 * adapter's playlist, then restores the saved scroll position and settles a pending auto-play.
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
					R.layout.audio_list_row_audio614940));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Auto-play waits until both a playlist and a service exist; while the service is not
		// connected, onServiceConnected settles it instead. An explicit AutoPlayTrack index wins
		// over autoStartPending, and both are consumed whether or not anything starts.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist; a player that is playing, or paused
				// on this playlist, is left alone. Example: index 3 requested while another
				// playlist is paused starts track 3.
				if (audioService.isStopped() ||
					audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoStartPending = false;
			}
			else if (autoStartPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}

	private int autoPlayTrackIndex = -1;

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions are ignored instead of being passed on as a track index.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, then needs both the row's item from the adapter and a
	 * connected service before handing the whole playlist to the service and sending its play
	 * action with the index. The service also gets startPosition 0 and auto-resume off before the
	 * play intent goes out.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// recyclerView is used without a null check; onCreate sets it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (currentTrack != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackUi take the title from
			// the service; when the service is not bound, binding with the same intent brings that
			// update through onServiceConnected.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Private preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names, which
		// getSavedRepeatMode and getSavedShuffleMode read back.
		return getSharedPreferences("com.mivorio.dev661033.app734710.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it is held: the service, this playlist, the indicator icon
	 * and the preferences; a non-empty message is toasted, while the menu path passes null and
	 * stays silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes to disk before returning.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * This playlist is shuffled only when switching to SHUFFLE; switching back to SEQUENTIAL only
	 * changes the mode field.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;

			// The service's playlist is reshuffled only when this activity has no playlist or
			// hasSameOrder reports that the two orders differ.
			if (mode == Playlist.PlaylistMode.SHUFFLE &&
				(this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode falls back to OFF when no value is stored, so it returns null only
		// when getAudioPreferences does; only then do the playlist, the service and finally OFF
		// decide.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaylistMode getShuffleMode()
	{
		// Same chain as getRepeatMode: the saved value, defaulting to SEQUENTIAL, wins whenever
		// preferences are available.
		Playlist.PlaylistMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException when the stored string is not the name of a
			// RepeatMode constant.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.PlaylistMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			return Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private void restoreListPosition()
	{
		// getPreferences is this activity's own file, separate from getAudioPreferences; listIndex
		// defaults to 0, the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, for example an empty list, and is stored as
			// 0. The player state and current track index are written too when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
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

		// With the share action enabled, share shows as a toolbar icon at all times; otherwise it
		// is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only for manager-backed playlists; a progress request made before the
		// menu existed is replayed now that refreshMenuItem is set.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshIndicator();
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
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Runs before each display of the menu, so the radio items reflect the current shuffle and
		// repeat modes from getShuffleMode and getRepeatMode.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				int itemId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				// OFF, and any other mode, maps to repeat_mode_off.
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This screen answers with the no-current-track message every time.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first because the expansion result rebuilds the list
			// through updatePlaylistView, which restores it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The repeat items count as handled only when a playlist exists; otherwise the
			// superclass gets the event.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text is built in order: the service's now-playing text unless it is empty or
			// the no-track string, followed by a space and the item's uri when it has a web uri;
			// failing that, describeTrack of this playlist's current item; and when both give
			// nothing, the listening_to text with the station name.
			case R.id.share:
				{
					String s = "";
					if (audioService != null && audioService.hasTrack())
					{
						String targetName = audioService.getNowPlayingText();
						if (targetName != null && targetName.length() > 0 &&
							!targetName.equals(getString(R.string.no_track)))
						{
							s = getString(R.string.listening_to, targetName);
						}
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null && currentTrack.hasWebUri())
						{
							if (s.length() > 0)
							{
								s = s + " ";
							}
							s = s + currentTrack.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						s = describeTrack(playlist.getCurrentItem());
					}
					String text = s.length() == 0
							? getString(R.string.listening_to, StationNames.getName(this, themeColor))
							: s;
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass also receives them after
			// the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is connected, this activity has a playlist and the service's
		// playlist isSameAs it; UI updates and receivers use it to ignore playback of other
		// playlists.
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// A missing playlist or invalid index adds no entries. The track-info entry needs the item
		// itself; a null item gets the generic header and no track-info entry.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, index,
						Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only where hasPhoneService reports telephony.
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(RINGTONE_PERMISSION, index,
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_SOUND_PERMISSION, index,
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(ALARM_SOUND_PERMISSION, index,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(GROUP_SHARE, index,
						Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the playlist index that onCreateItemContextMenu passed in, and the group
		// id picks the action.
		int index = item.getItemId();
		// An id of -1 goes straight to the superclass; every id with a known group returns true,
		// even when a disabled gate or a missing playlist means nothing happened.
		if (index != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != GROUP_TRACK_INFO)
			{
				switch (groupId)
				{
					case RINGTONE_PERMISSION:
						if (ringtoneMenuEnabled)
						{
							// Write-settings access is checked first; the storage permission is
							// checked later inside setRingtoneWithPermission, so both are in place
							// before the ringtone is set.
							if (canWriteSettings())
							{
								setRingtoneWithPermission(RINGTONE_PERMISSION, index);
							}
							else
							{
								requestWriteSettingsThenSet(RINGTONE_PERMISSION, index);
							}
						}
						break;
					case NOTIFICATION_SOUND_PERMISSION:
						if (notificationMenuEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION, index);
							}
							else
							{
								requestWriteSettingsThenSet(NOTIFICATION_SOUND_PERMISSION, index);
							}
						}
						break;
					case ALARM_SOUND_PERMISSION:
						if (alarmMenuEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(ALARM_SOUND_PERMISSION, index);
							}
							else
							{
								requestWriteSettingsThenSet(ALARM_SOUND_PERMISSION, index);
							}
						}
						break;
					case GROUP_SHARE:
						if (shareMenuEnabled)
						{
							// Shares the row's describeTrack text; a missing playlist or item
							// shows an error toast and nothing is sent.
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem ai = playlist.getItem(index);
								if (ai != null)
								{
									String s = describeTrack(ai);
									String text = s.length() == 0
											? getString(R.string.listening_to, StationNames.getName(this, themeColor))
											: s;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								}
								else
								{
									Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}
							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;
					case GROUP_PLAY_FROM_CACHE:
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(index);
							// Only downloadable, non-live tracks can be played from the cache.
							if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
							{
								// A fresh request code keeps this PendingIntent from matching an
								// earlier one: PendingIntent matching ignores extras but includes
								// the request code, and with flags 0 an earlier match would be
								// returned unchanged.
								int reqCode = RequestCodes.next();
								PendingIntent playIntent = createPlayAfterDownloadIntent(
										playlist, ai, index, reqCode);
								if (playIntent != null)
								{
									// A bound cache service takes the download directly; otherwise
									// the service is started with a DOWNLOAD intent that carries
									// the uri, AUTOPLAY true and the PendingIntent.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(
												ai.uri,
												false,
												true,
												playIntent);
									}
									else
									{
										Intent startIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										startIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", ai.uri);
										startIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
										startIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", playIntent);
										startService(startIntent);
									}

									buildEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case GROUP_DOWNLOAD:
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(index);
							if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(ai.uri);
								}
								else
								{
									Intent startIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", ai.uri);
									startIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
									startService(startIntent);
								}
							}
						}
						break;
					case GROUP_CANCEL_DOWNLOAD:
						if (playlist != null && audioCacheService != null)
						{
							AudioItem ai = playlist.getItem(index);
							if (ai != null)
							{
								audioCacheService.cancelDownload(ai.uri);
							}
						}
						break;
					case GROUP_PLAY_TRACK:
						playTrackAt(index);
						buildEventName();
						getActivityTitleForAnalytics();
						break;
					case GROUP_RESUME_TRACK:
						playTrackAt(index);
						buildEventName();
						getActivityTitleForAnalytics();
						break;
					case GROUP_PAUSE_TRACK:
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing, so the menu of another row does
						// nothing.
						if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case GROUP_STOP_TRACK:
						if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case GROUP_RESTART_TRACK:
						if (audioService != null &&
							playlist != null)
						{
							boolean changed = false;
							// Restarting the current track also rewinds
							// playback to 0. For any other track only the stored progress is
							// cleared.
							if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);

								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setCount(playlist.getUri(index), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setCount(playlist.getUri(index), 0);
								changed = true;
							}

							// The rows are redrawn only when a seek or a setCount call actually
							// ran.
							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case GROUP_DELETE_DOWNLOAD:
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(index);
							if (ai != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCache(ai.uri);
								}
								else
								{
									Intent startIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", ai.uri);
									startService(startIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				// The item is parked in pendingTrackInfoItem and the progress dialog (id 3)
				// opened; its onPrepareDialog starts the fetch.
				AudioItem currentTrack = playlist.getItem(index);
				if (currentTrack != null)
				{
					pendingTrackInfoItem = currentTrack;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the action and index, then asks for WRITE_EXTERNAL_STORAGE if missing: through a
	 * rationale dialog when Android suggests one, otherwise directly, using the action number (1
	 * to 3) as request code so onRequestPermissionsResult knows which sound type to set. With the
	 * permission already granted, the action maps to a RingtoneManager type and the pending state
	 * is cleared.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingPermissionCode = type;
		pendingItemId = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio614940.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0)
							{
								pendingPermissionCode = -1;
								pendingItemId = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			switch (type)
			{
				case RINGTONE_PERMISSION:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_PERMISSION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_PERMISSION:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The same handler serves both buttons and tells them apart by which; dismissing with back or
	 * outside calls cancelHandler instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickHandler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickHandler)
			.setNegativeButton(android.R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// The index comes from pendingItemId, recorded before the request; any other request code
		// goes to the superclass.
		switch (requestCode)
		{
			case RINGTONE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}
		// Both pending values are cleared on every path, granted or not.
		pendingPermissionCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Explains the need for write-settings access; OK opens the system screen for this package,
	 * whose return lands in onActivityResult with WRITE_SETTINGS_PERMISSION, and Cancel or
	 * dismissal drops the pending action.
	 */
	private void requestWriteSettingsThenSet(int permissionRequest, final int index)
	{
		pendingPermissionCode = permissionRequest;
		pendingItemId = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Launch Settings activity.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.mivorio.dev661033.app734710"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0)
					{
						pendingPermissionCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings grant to check, so the answer
	 * is true.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can = android.provider.Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Called from the info tasks' callbacks; the UI work is posted to handler, which was created
	 * on the UI thread when the activity was constructed, so the dialog calls run there whatever
	 * thread the callback comes on.
	 */
	private void showTrackInfo(final AudioItem currentTrack, final ShoutcastInfo si)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Removing dialog 3 dismisses the progress dialog and discards it, so the next
					// info request builds a fresh one.
					removeDialog(3);

					fillTrackInfo(currentTrack, si);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					hasNewHtml(currentTrack.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem currentTrack, ShoutcastInfo si)
	{
		// si counts as having stream data only when it is non-null and not the same object as
		// ShoutcastInfo.empty(), since the comparison is by reference.
		if (si != null && si != ShoutcastInfo.empty())
		{
			String newline = System.getProperty("line.separator");

			if (si.getSongTitle().length() > 0)
			{
				// Example: title "News" and song title "Live Hour" give "News", a blank line, then
				// "Live Hour".
				trackInfoTitle = currentTrack.title + newline + newline + si.getSongTitle();
			}
			else
			{
				trackInfoTitle = currentTrack.title;
			}

			// Online or offline follows streamStatus being non-zero, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate, one per line.
			trackInfoShoutcast = getString(si.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				newline +
				getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) +
				newline +
				getString(R.string.metadata_peak_listeners, si.peakListeners) +
				newline +
				getString(R.string.metadata_max_listeners, si.maxListeners) +
				newline +
				getString(R.string.metadata_bitrate, si.bitrate);
		}
		else
		{
			trackInfoTitle = currentTrack.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = currentTrack.artist;
		trackInfoAlbum = currentTrack.album;
		trackInfoYear = currentTrack.year;
		trackInfoDescription = currentTrack.description;
	}

	/**
	 * False for a null uri and for the uri recorded in lastBadHtml.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its views.
	 */
	View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Managed dialogs: onCreateDialog builds each id once and later showDialog calls reuse it,
		// while onPrepareDialog runs on every show; removeDialog forces a rebuild.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog;
						// with no task running, the cancel only dismisses it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Fills dialog 2 from the trackInfo fields. Each optional section (artist, album,
				// year, stream info, description) shows its heading, divider and text only when
				// the value is non-empty and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = null;
					View line = null;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll offset is applied after layout, by posting, and
								// only when a description is present.
								scrollView.post(new Runnable() {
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Starts the fetch for dialog 3. Live streams get a RemoteInfoTask for stream data
				// unless their uri is lastBadHtml, in which case empty info is shown at once;
				// other tracks have their tags read, from an asset file descriptor for assets or
				// with a RemoteMetadataTask otherwise.
				final AudioItem currentTrack = pendingTrackInfoItem;
				if (currentTrack != null)
				{
					if (currentTrack.type.isLiveStream())
					{
						if (hasNewHtml(currentTrack.uri))
						{
							pendingTrackInfoItem = currentTrack;

							ResultCallback callback = new ResultCallback() {
								@Override
								public void callback(ShoutcastInfo si)
								{
									showTrackInfo(currentTrack, si);
								}
							};

							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;

							task.execute(new String[]{currentTrack.uri});
						}
						else
						{
							showTrackInfo(currentTrack, ShoutcastInfo.empty());
						}
						break;
					}

					pendingTrackInfoItem = currentTrack;

					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result)
						{
							// The tags read (none when result is null) go on the item, and
							// fillTrackInfo shows them.
							if (result != null)
							{
								currentTrack.artist = result.artist;
								currentTrack.album = result.album;
								currentTrack.year = result.year;
							}
							showTrackInfo(currentTrack, ShoutcastInfo.empty());
						}
					};

					if (currentTrack.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = currentTrack.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the info dialog still opens with
							// the title, the description and a no-info note in the stream section.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = currentTrack.title;
										trackInfoShoutcast = getString(R.string.track_info_has_no_info);

										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = currentTrack.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
						break;
					}

					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{currentTrack.uri});
				}
				else
				{
					// With no pending item, the progress dialog is removed and an error toast
					// shown.
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio614940.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the pending action
	 * through setRingtoneWithPermission, which then checks storage access; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 &&
					pendingItemId != -1)
				{
					setRingtoneWithPermission(
						pendingPermissionCode,
						pendingItemId);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
		// counts as no telephony.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that the device has telephony, each failure
	 * ending in a toast; only then is SetRingtoneService started with the item, the playlist's
	 * folder and the type, and SetRingtoneReceiver listens for that service's broadcasts.
	 */
	private void setRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem ai = null;
				if (playlist.isValidIndex(index))
				{
					ai = playlist.getItem(index);
				}
				if (ai != null)
				{
					if (ai.type.isLiveStream())
					{
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, typeLabel(type)),
							Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
							return;
						}

						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", ai);
						i.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String typeLabel(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types passed by setRingtone have labels; any other value
		// throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text for one item and wraps it in the listening_to string. Example: title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed by a space and
	 * the uri when it is a web uri; with no title the uri alone is used, and with neither the
	 * string is formatted with "".
	 */
	private String describeTrack(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}
				s = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play hands the service this playlist and starts its current index, or 0 without a
		// playlist; it acts only when the service is connected.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// tell the audio service about the current playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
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
			// Previous and next go to the service when it is playing this playlist; otherwise they
			// only move this playlist's current index and redraw the rows, without starting
			// playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on and goes back to SEQUENTIAL.
			Playlist.PlaylistMode mode = getShuffleMode();
			if (mode == Playlist.PlaylistMode.SEQUENTIAL)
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
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
			// state.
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

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshIndicator()
	{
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

	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops a deferred request, so a later menu build does not show progress.
		startProgressWhenReady = false;
	}

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * covers the gap between bindService and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first, and a paused player of this playlist starts the
			// time blink.
			updatePlaybackUi();
			traceSeekBar();

			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				blinkCurrentTime();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already has a non-empty playlist that isSameAs this one, the
				// activity adopts the service's instance so both work on one object; when the
				// service has none or an empty one, it receives this playlist. A different
				// non-empty playlist in the service is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (Audio614940.this.playlist.isSameAs(servicePlaylist))
					{
						Audio614940.this.playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(shouldCopyPlaylist());
						shouldCopyPlaylist();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(Audio614940.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(shouldCopyPlaylist());
				}
				shouldCopyPlaylist();

				// Unlike updatePlaylistView, an explicit AutoPlayTrack index is played here
				// without checking the service state; autoStartPending still starts track 0 only
				// when the service is stopped or paused on another playlist.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					if (audioService.isStopped() ||
						audioService.isPaused() && !isPlayingThisPlaylist())
					{
						playTrackAt(0);
					}
					autoStartPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The shared cache file is merged before this screen's own cache file becomes current,
			// then a sweep brings the per-track states up to date.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCurrentCache("Audio614940_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again; audioCacheService keeps its
			// last reference.
			cacheBound = false;
			cacheMonitor = null;
			shouldCopyPlaylist();
		}
	};

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service;
	 * nothing happens when the layout has no seek bar.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// A missing service, or one playing another playlist, resets the controls to the idle
			// look with the no-track title.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached yet or
					// the current text is null or the no-track string, so an error text or a
					// cleared title set by the receivers stays.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position, shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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

					// The first progress tick is scheduled one second ahead only while playing;
					// progressUpdater then reschedules itself.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on every call. Only user drags seek, and only when this
				// playlist is playing; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (!fromUser || audioService == null)
						{
							return;
						}

						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(formatTime(progress));
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load Audio614940_playlist.json, passing maxAgeMillis in the MAX_AGE
	 * extra; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter
	 * triggering expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.action.LOAD", null,
				this, Audio614940_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio614940_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.action.SAVE", null,
				this, Audio614940_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio614940_playlist.json");
		// The playlist travels through the manager's static setCurrentPlaylist rather than the
		// intent, which carries only the file name.
		Audio614940_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Each tick flips the current-time label's visibility; timeVisible starts false, so the first
	 * tick hides the label and the next shows it. blinkCurrentTime and stopTimeBlink start and
	 * stop the ticks.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * The pause button shows only when playing is true and the service is playing this playlist;
	 * after each call exactly one of the two buttons is visible, when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL, and any other mode, resets
	 * the icon and tints it secondary.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
		{
			return;
		}
		switch (mode)
		{
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted primary and
	 * OFF tinted secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat == null)
		{
			return;
		}
		switch (mode)
		{
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * One Toast is reused, so rapid taps on the indicators replace its text instead of queuing
	 * separate toasts.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString)
	{
		// The label is looked up on first use and cached; a missing view makes the call do
		// nothing.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	String statusText;

	/**
	 * statusText is updated even when no title view exists, because it is saved with the instance
	 * state and compared against the no-track string elsewhere.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	// Stops blinking and leaves the current time visible.
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void blinkCurrentTime()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	// Constant stubs; callers ignore most of these results.
	private static boolean traceStateChanges()
	{
		return true;
	}

	private static boolean traceSeekBar()
	{
		return false;
	}

	private static boolean traceNowPlaying()
	{
		return true;
	}

	private static boolean shouldCopyPlaylist()
	{
		return false;
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only when the cache service is connected, the name is non-empty and the file at the
		// service's cache path exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Copies the playback position of the service's playlist onto a newly loaded playlist.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Does nothing until both the service and the new playlist exist. The callers pass the
		// field playlist itself, so the matches check compares the service's playlist with the new
		// one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing some other playlist keeps it, and the method returns
					// before handing anything over.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is kept only when it is valid and its item is
					// the service's current item; otherwise the current item is looked up in the
					// new playlist, first as an item and then by uri, and a lookup that finds
					// nothing leaves the new playlist's index unchanged.
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, also when
				// matches was true and no index moved.
				newPlaylist.playerState = audioService.getState();
			}
			// The service then receives the new playlist with start position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Polls the service once a second while playing, moving the seek bar and current-time label;
	 * it stops rescheduling once playback stops or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				SeekBar sb = seekBar;
				if (sb != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						sb.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						// A position of -1 goes to the seek bar as is, where ProgressBar clamps it
						// to 0, and the label shows 0:00.
						sb.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						sb.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				traceSeekBar();
			}
		}
	};

	SeekBar seekBar;
	boolean timeVisible;

	private int initialRotation = -1;

	/**
	 * Handles the manager's results: LOADED and EXPANDED adopt the manager's current playlist with
	 * the saved repeat and shuffle modes, align it with the service and refresh the list;
	 * NOT_LOADED falls back to expanding from resources; ERROR only acts on expansion failures,
	 * which hide the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service is re-pointed afterwards only
				// when it is connected and either has no playlist or has one that isSameAs the old
				// playlist.
				boolean synchronizePlaylistWithService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					synchronizePlaylistWithService = false;
				}

				// The modes are read before the swap, so the loaded playlist takes the saved
				// preferences rather than whatever it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio614940_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncPlaylistWithService(playlist);

					updatePlaylistView();
					updateModeIndicators();

					// The loaded playlist is saved straight back, now carrying the current modes
					// and the index taken from the service.
					savePlaylist();

					if (synchronizePlaylistWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					traceStateChanges();
					updatePlaybackUi();
					traceSeekBar();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						blinkCurrentTime();
					}
					shouldCopyPlaylist();
				}
			}
			else if ("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean synchronizePlaylistWithService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					synchronizePlaylistWithService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio614940_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncPlaylistWithService(playlist);

					updatePlaylistView();
					updateModeIndicators();

					if (synchronizePlaylistWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldCopyPlaylist();
				}
				// The indicator is hidden even when the manager has no playlist to hand over.
				hideRefreshIndicator();
			}
			else if ("com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws when the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both results are currently ignored.
			if (!"com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this playlist, so playback
			// of a different playlist does not change these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped clears the title to "" unless it already shows the no-track text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					traceStateChanges();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					blinkCurrentTime();
					break;
				default:
					break;
				}

				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				// The cache records follow the new playback state.
				startCacheSync();
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action))
			{
				// The slider and label follow the service's reported position; without a seek bar,
				// as after onStop, the broadcast changes nothing.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				traceSeekBar();
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				traceNowPlaying();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string; a non-empty text while the service is
				// stopped becomes "" unless the title already reads no-track, matching the Stopped
				// state handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing extra leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache status broadcast redraws every row.
			shouldCopyPlaylist();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a fresh sweep of the cache records against the files and the playback state,
	 * replacing one still running.
	 */
	private void startCacheSync()
	{
		// cancel(true) interrupts the old task; its loop stops at the next isCancelled check and
		// its onPostExecute does not run, so only the newest sweep can redraw the list.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Reconciles the cache states of the playlist's tracks with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the background loop reads the activity's playlist
		 * and service fields through it.
		 */
		Audio614940 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			// The playlist is read once, so a swap on the UI thread during the sweep does not
			// change the list being walked.
			Playlist playlist = activity.playlist;

			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// Storage state and download permission are read once per sweep.
				boolean cacheAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another playlist, playingThisPlaylist is false, so
					// every row still marked PLAYING, STREAMING or PAUSED is set to STOPPED and
					// the current-track branch is skipped.
					AudioItem currentTrack = playingThisPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem ai = playlist.getItem(index);
						if (ai == null)
						{
							continue;
						}
						String fromUri = ai.uri;

						boolean isCurrentTrack = ai.isSameTrack(currentTrack);

						if (activity.audioCacheService.isReady(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A row flagged cached loses the flag when storage is unmounted or its
							// file is gone; a DOWNLOADED row without the flag gains it when the
							// file exists and drops back to NONE when it does not.
							if (cacheItem.cached)
							{
								if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// A QUEUED row is enqueued again when downloads are allowed and the
							// track is downloadable and not live; a row left in a playing state
							// that is not the current track of this playlist becomes STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (downloadAllowed &&
								cacheState == CacheItem.CacheState.QUEUED)
							{
								if (ai.isDownloadable() && !ai.type.isLiveStream())
								{
									activity.audioCacheService.enqueueDownload(ai.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING ||
								cacheState == CacheItem.CacheState.PAUSED) &&
								(!playingThisPlaylist || !isCurrentTrack))
							{
								activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped player leaves it untouched and
						// marks no change.
						if (playingThisPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the cached flag is reconciled with the files; for
					// example, a row flagged cached whose file was deleted loses the flag, and the
					// sweep reports a change.
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem ai = playlist.getItem(index);
						if (ai == null)
						{
							continue;
						}
						String fromUri = ai.uri;

						if (activity.audioCacheService.isReady(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.cached)
							{
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setFlag(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// changed tells onPostExecute whether to redraw; a sweep that finds every flag already
			// correct and no current track to update returns false and the list is left alone.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Redraws only when the sweep was not cancelled and reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the PendingIntent handed to the cache service as the AUTOPLAY intent: a PLAY intent
	 * for AudioService with the track index, player type 0, the playlist id when a playlist is
	 * given, the manager's action prefix and the title when non-empty.
	 */
	private PendingIntent createPlayAfterDownloadIntent(
		Playlist currentPlaylist,
		AudioItem currentTrack,
		int index,
		int reqCode)
	{
		String title = currentTrack.title;
		Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY", null, this, AudioService.class);

		intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
		if (currentPlaylist != null)
		{
			intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID", currentPlaylist.id);
		}
		intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX", Audio614940_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
		}

		// A nested PendingIntent that loads Audio614940_playlist.json through the manager rides
		// along, under its own fresh request code so it does not match an earlier one.
		Intent loadPlaylistIntent = Audio614940_PlaylistManager.createLoadIntent(this, "Audio614940_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

		// reqCode comes from the caller's RequestCodes.next(), which keeps this PendingIntent
		// distinct as well.
		return PendingIntent.getService(this, reqCode, intent, 0);
	}

}
