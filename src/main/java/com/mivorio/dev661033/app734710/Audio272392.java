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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, so row taps arrive in onTrackSelected and long-press menus in
 * onCreateItemContextMenu. CacheSyncTask.doInBackground reads playlist, audioService and
 * cacheService from a worker thread while the main thread can replace those same fields from the
 * connections and receivers.
 */
public class Audio272392 extends MivorioActivity implements
        View.OnClickListener ,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate; playTrack, onClick, updatePlaybackUi, the receivers and CacheSyncTask
     * all reach the PlaylistAdapter through it, so it has to be set before any of them run.
     */
    protected RecyclerView playlistView;
    /**
     * Shared with saveListState and restoreListPosition, which store and restore the first fully
     * visible row under the "listIndex" key of this activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean loggingEnabled = true;

    /**
     * Passed to StationNames.getName to build the "listening to" share text when no track label
     * could be made; it starts at -1.
     */
    int stationId = -1;
    /**
     * Static, so a single helper is shared by every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Request codes for permissions and activities
    private final static int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_SET_ALARM_PERMISSION = 3;
    /**
     * Codes 1 to 3 go to ActivityCompat.requestPermissions and return in
     * onRequestPermissionsResult, where each one also selects the RingtoneManager sound type;
     * REQUEST_WRITE_SETTINGS_PERMISSION goes to startActivityForResult and returns in
     * onActivityResult, so it has to stay distinct from those three.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * onContextItemSelected switches on the group id to pick the action and reads the track index
     * from the item id, so each group value here must differ from every other;
     * onCreateItemContextMenu adds entries only for the details, ringtone, notification, alarm and
     * share groups.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_ITEM = 4;
    private static final int MENU_GROUP_TRACK_DETAILS = 6;
    private static final int MENU_GROUP_CACHE_TRACK_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Hold the chosen sound action and track index across the asynchronous rationale dialog,
     * permission prompt and system settings screen; -1 in both means nothing is pending, and the
     * dialog, permission-result and settings-result callbacks set them back to -1 when they
     * finish.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * Re-read from PodcastPreferences in each onStart, so a change made while the activity was
     * stopped takes effect when it becomes visible again.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Toolbar
    private int controlsColor;
    /**
     * Tint for active icons and text until applyToolbarColors replaces it from the toolbar theme
     * or a palette swatch; secondaryColor is the tint of the shuffle and repeat indicators while
     * their mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * All start false; onCreateItemContextMenu adds the matching entry, and onContextItemSelected
     * acts on it, only while the flag is true, and the ringtone entry also needs hasTelephony to
     * be true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Read by onCreateOptionsMenu to decide whether the share item is pinned to the toolbar with
     * an icon or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Display rotation (a Surface.ROTATION_* value) captured in onCreate; stays -1 when the
     * default display is unavailable.
     */
    private int rotation = -1;
    /**
     * Track to start from the "AutoPlayTrack" launch extra, or -1 for none; whichever of
     * onServiceConnected and refreshPlaylist first has both a playlist and a connected service
     * consumes it and sets it back to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state, and updatePlaybackUi and the state receiver compare it with the no_track
     * string before overwriting or blanking the title.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden with an empty body and without calling super, so nothing runs here when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio272392_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate (Bundle savedState) {
        super.onCreate(savedState);

        // Must exist before onStart registers the receivers; onCreate always runs before onStart,
        // so it is set by the time they are registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272392_activity_title);

        // Inflate the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub exists in the hierarchy only until it is inflated; NO_ID lets the inflated
        // controls keep the id from their own layout instead of taking one from the stub, and a
        // null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get control buttons
        if (playButton == null) {
            // Kept in fields because updatePlayPauseButtons toggles their visibility on every
            // state change; that method repeats this lookup if they are still null.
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

        // The remaining buttons are not kept; onClick tells every button apart by its view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list's own size does not depend on its contents, so RecyclerView can skip
        // re-measuring itself when rows are changed.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Becomes true when a track-info dialog was open or its lookup was still running before
        // recreation; it forces a saved-playlist age limit of zero further down.
        boolean restoreTrackInfo = false;

        // Load instance state (or default values if no saved state)
        if (savedState != null) {
            // Keys mirror onSaveInstanceState; an absent key yields false, null or the given
            // default, so every field still gets a usable value from a bundle written without some
            // keys.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedState.getString("LastBad7Html");
            // Restoring the item lets onPrepareDialog for DIALOG_GETTING_INFO start the metadata
            // lookup again for the same track after recreation.
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            restoreTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Runs after the control stub has been inflated, so setTrackTitle can already find the
            // title view and show the restored status text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Check for starting up due to notification intent or widget intent
        Intent intent = getIntent();
        if (intent != null) {
            // Requested to start playing a particular track
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation, so only code later in this instance can ask for track 0 to
        // start automatically.
        startPlaybackPending = false;

        // Check to see if the PlaylistManager is still doing anything,
        // so we can refresh the progress indicator if needed
        if (!Audio272392_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached when the manager is idle. isExpandable looks at the track types and files
            // arrays; an expandable playlist is loaded from the saved JSON file, or rebuilt by the
            // manager if loading fails, while a fixed one is built right here from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272392_track_types,
                    R.array.Audio272392_track_files);
            if (playlistExpandable) {
                // Indicate we are going to refresh
                needRefresh = true;

                // A saved playlist up to a day old is accepted, unless track info is being
                // shown or requested, in which case a max age of zero is sent
                long maxAge = 1000L * 60L * 60L * 24L;
                // The day limit above works out to 1000 × 60 × 60 × 24 = 86,400,000 ms, the same
                // value onRestart sends as 24 × 60 × 60 × 1000; restoreTrackInfo also covers an
                // info lookup that was still running, not only an open dialog.
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAge = 0L;
                }

                // The manager answers asynchronously: PLAYLIST_LOADED installs the playlist and
                // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist, both arriving
                // through the receiver that onStart registers after this method returns.
                loadPlaylist(maxAge);
            } else {
                // Create an expander that uses hard-coded titles
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist gives its expander, so the fixed and the
                // expanded forms of this playlist carry one id.
                expander.id = "Audio272392/playlist_80";
                Playlist.PlaylistExpander p = expander.addTracks(this,
                        R.array.Audio272392_track_files,
                        R.array.Audio272392_track_titles,
                        R.array.Audio272392_track_descriptions,
                        R.array.Audio272392_track_types
                );
                p.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // No playlist exists yet, so both modes come from the stored preferences, which
                // default to SEQUENTIAL and OFF.
                p.playlistMode = getShuffleMode();
                p.repeatMode = getRepeatMode();
                p.className = getClass().getName();
                playlist = p.build();

                // Inject the playlist into the view
                refreshPlaylist();
            }
        } else {
            // Need some properties that are set when the manager is done loading or expanding
            if (savedState == null) {
                // Only a fresh start needs these values; after recreation the ones restored from
                // savedState above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272392_track_types,
                        R.array.Audio272392_track_files);
                needRefresh = playlistExpandable;
            }

            // Make sure we show the Busy indicator in the action bar
            if (Audio272392_PlaylistManager.isExpanding(this))
            {
                // The options menu does not exist yet, so this only sets startProgressPending,
                // which onCreateOptionsMenu turns into a visible busy indicator.
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same container is filled again by onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Called at the end of the method so the references to the buttons (play, pause) and
        // dynamic fields (total time) can be acquired
        applyToolbarColors(-1);
    }

    /** Applies colors to the player controls; -1 means derive them from the toolbar theme */
    private void applyToolbarColors(int color) {
        // A caller with no specific color passes -1, as onCreate does; primaryColor is then taken
        // from the toolbar theme, and when that attribute is unset (resource id 0) the previous
        // primaryColor is kept.
        if (color == -1) {
            int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorId));
            }
        }
        else {
            // Caller requested a specific color, so use this for the
            // primary color of the text icons.
            primaryColor = color;
        }

        // The secondary color starts as a copy of the primary and is replaced by the theme's
        // secondary text color when the toolbar theme exists, so without that attribute both tints
        // are equal.
        secondaryColor = primaryColor;
        int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, colorId), primaryColor);
        }

        // SRC_IN paints the color only where the icon is drawn and keeps its shape, which lets the
        // same drawables be recolored for any toolbar theme or swatch.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor while their mode is active.
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /** Called from base class when palette generated a new swatch */
    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        // -1 means the swatch has no background, so the controls keep their current background;
        // the text color is applied in either case, and a text color of -1 again falls back to the
        // toolbar theme.
        if (background != -1) {
            controlsColor = background;
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) {
                lo.setBackgroundColor(controlsColor);
            }
        }

        // Passing the swatch's text color recolors every control, including the shuffle and repeat
        // indicators' secondary tint.
        applyToolbarColors(textColor);
    }

    /** Returns the event name for the Audio event */
    private static String getAudioEventName() {
        // Yields "audio" + "_event", that is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Together these describe the audio service binding: bindingStarted is set when bindService is
     * called, serviceBound when onServiceConnected arrives, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /** Called when the activity is becoming visible to the user. */
    @Override
    public void onStart () {
        super.onStart();

        // Every onStart rebinds the services and re-registers the receivers that onStop released,
        // then calls updatePlaybackUi so the controls match the service; on the first start
        // audioService is still null, so that call shows the no-track state until
        // onServiceConnected repeats it.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindService may call onServiceConnected immediately, so bindingStarted keeps
        // a second bind from being started before serviceBound is set.
        if (serviceBound == false && bindingStarted == false) {
            bindingStarted = true;
            // PLAYER_TYPE 0 is the same value the play intents in onClick and the cache-and-play
            // menu action send.
            Intent intent = new Intent(
                    "com.mivorio.dev661033.app734710.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

            // Binding alone does not deliver this intent to the service's onStartCommand;
            // BIND_AUTO_CREATE only creates the service if needed, and playback is started
            // separately with startService in playTrack and onClick.
            bindService(intent, serviceConnection,  Context.BIND_AUTO_CREATE);

            // Once the service connects, onServiceConnected() will get called with
            // a service binder instance.
        }
        // The cache service is bound the same way; its connection loads the cache files.
        if (!cacheBound) {
            // Takes bindService's return value, which is true when the binding was accepted, so
            // onStop unbinds even if onServiceConnected has not arrived yet; onServiceConnected
            // sets it true again.
            cacheBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup filters so we know when playback starts and stops
        if (audioReceiver == null) {
            // Filter for receiving updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
            // AudioServiceReceiver handles each of these five actions, but drops all of them while
            // the service is playing a different playlist.
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");

            // Set the category (so the right receivers get called)
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Setup filters so we know when we have finished setting the ringtone
        if (ringtoneReceiver == null) {
            // Filter for receiving updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
            // Both outcomes of SetRingtoneService arrive at SetRingtoneReceiver.
            filter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");

            // Set the category (so the right receivers get called)
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Setup filters so we know when the playlist manager is done loading current playlist
        if (playlistReceiver == null) {
            // Filter for receiving updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Each reply from Audio272392_PlaylistManager comes through this filter; for loaded
            // and expanded lists the receiver takes the new playlist from the manager's static
            // getCurrentPlaylist rather than from the intent.
            filter.addAction("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.ERROR");

            // Set the category (so the right receivers get called)
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraw the rows when a track's cache state changes
        if (cacheReceiver == null) {
            // Any STATUS_CHANGE from the cache service redraws all rows so they can show the new
            // cache states.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Make sure user interface is consistent with audio service state
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist if it is time
        if (playlistExpandable) {
            // Only expandable playlists are refreshed when the activity comes back from being
            // stopped.
            AdManager.refresh();

            // EXPANDED asks the manager to expand again, SAVED reloads the file saved in onStop
            // with the one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms), and any other status
            // leaves the current playlist as it is.
            PlaylistStatus playlistStatus = Audio272392_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Saved when we last stopped, so load it
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /** Called when the activity will start interacting with the user. */
    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause () {
        super.onPause();

        // Runs on every pause, so the scroll position and current track are stored even if the
        // process is killed before onStop.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same ad container that onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /** Called when the activity is no longer visible to the user */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio272392_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding; an expansion started by
            // expandPlaylist asks the manager to save afterwards through SAVE_AFTER_EXPANDING.
            savePlaylist();
        }

        // Cancel any task updating the cache status
        if (cacheTask != null) {
            // The task holds a reference to this activity and touches the adapter when it
            // finishes, so it is cancelled before the services and receivers are released.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens while a binding was started or is connected. If the service crashed,
        // onServiceDisconnected has already cleared serviceBound, but the binding is still released.
        if (serviceBound || bindingStarted) {
            // Unbind from the audio service
            unbindService(serviceConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            bindingStarted = false;
        }
        // cacheService keeps its last reference after unbinding; the connection made in the next
        // onStart replaces it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregistering and nulling each receiver mirrors onStart, whose null checks then create
        // and register fresh instances.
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

        // Remove any references to views related to this UI instance
        titleView = null;
        // setTrackTitle and updatePlaybackUi look these views up again when they are null; a null
        // seekBar also stops progressRunnable from posting itself again.
        seekBar = null;
        // Leaves the current-time text visible if the timer stopped in the middle of a blink.
        stopBlinking();

        // Collapses the busy indicator and clears startProgressPending, so a pending request is
        // not carried into the next menu creation.
        clearRefreshAction();
    }

    /** Called when an activity is destroyed by finish() or by screen rotation or configuration change */
    @Override
    public void onDestroy () {
        // A running metadata lookup is cancelled and forgotten together with its item, and the
        // service reference is dropped before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called when the device is rotating or going into the background or otherwise might get destroyed */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending, so onCreate reads null in every
        // other case.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        // playlistExpandable must survive recreation because onCreate recomputes it only when the
        // manager is idle or no state was saved.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance;

    /**
     * When true, whichever of onServiceConnected and refreshPlaylist first sees a connected
     * service and a playlist starts track 0 and clears it; a set autoPlayIndex takes precedence
     * over it.
     */
    private boolean startPlaybackPending;

    /**
     * The one list this activity shows; onCreate builds it, the manager receiver replaces it, and
     * onServiceConnected may swap in the service's own copy so both sides share one object.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /** The AudioService related to this activity instance */
    private AudioService audioService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Connected to audio service; cast the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Start blinking the time if the service is paused but is the one we are interested in
            if (audioService != null && isPlayingThisPlaylist() ) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service list receives ours; a service list judged the same
                // by isSameAs replaces ours, so the current index shown follows the service; any
                // other list stays in the service and ours stays separate.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service list is blank, so tell it about our list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Service's playlist is the same as ours, so use the service's copy
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Update the list in the UI to show highlighted track
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we are supposed to wait until the service is connected to auto-play
                if (autoPlayIndex >= 0) {
                    // Only reached once a playlist exists; while it is still being loaded,
                    // autoPlayIndex survives and refreshPlaylist uses it after the manager's
                    // broadcast installs the list.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending == true) {
                    // Track 0 starts only when no specific track was requested through
                    // autoPlayIndex.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Show the shuffle/repeat indicators, because the audio service may have a setting we
            // should know about
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service's process dies; only serviceBound is cleared, so bindingStarted
        // still keeps onStart from binding a second time and onStop still unbinds, while the
        // framework reconnects this binding when the service restarts.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // This is called if the service crashes and has to be restarted, etc.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Connected to cache service; cast the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Register this activity meta-file name and playlist file name with the service
            cacheService.mergeCache("audio_cache.dat");
            // The shared "audio_cache.dat" data is merged before this activity's own file is made
            // current, and startCacheSync runs only after both calls.
            cacheService.setCurrentCache("Audio272392_cache.dat");
            // The first reconciliation of cache records with the files on disk and the current
            // playback state.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // This is called if the service crashes and has to be restarted, etc.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Created with the activity on the main thread, so the runnables that loadTrackInfo and
     * onPrepareDialog post run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped by blinkHelper on each tick; its value decides whether the next tick shows or hides
     * the current-time text.
     */
    private boolean progressBlinkVisible = false;

    /** True if the progress spinner was requested before the action bar was inflated */
    private boolean startProgressPending = false;
    /**
     * Decides whether the playlist goes through the manager to be saved, reloaded and refreshed;
     * onCreate computes it and instance state keeps it.
     */
    private boolean playlistExpandable = false;

    /** True if we need to refresh the playlist from the URL */
    private boolean needRefresh = false;

    /** The menu item for the refresh action; null until the options menu has been created */
    private MenuItem refreshMenuItem;

    /**
     * Asks Audio272392_PlaylistManager to read the saved playlist file, passing maxPlaylistAge as
     * the age limit in milliseconds; nothing is returned here, the manager replies with a
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272392_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272392_playlist.json");

        intent.putExtra(
                "com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, so it has to be set before startService; the file name matches loadPlaylist so a
     * later load reads what was saved here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272392_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272392_playlist.json");

        Audio272392_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager: the expander built here carries the id and modes
     * but no tracks are added to it, and the intent carries the resource ids of the files, titles,
     * descriptions and types arrays instead.
     */
    private void expandPlaylist() {
        // Tell the PlaylistManager to expand our playlist
        Intent intent = new Intent(
                "com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio272392_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio272392/playlist_80";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272392_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only the four array resource ids travel as extras, not the strings themselves.
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272392_track_files);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272392_track_titles);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272392_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272392_track_types);

        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272392_playlist.json");

        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The busy indicator shown next is cleared by PlaylistManagerReceiver on PLAYLIST_EXPANDED
        // or on an ERROR with status ERROR_EXPANDING.
        startService(intent);

        // Show the indicator that the expansion is in progress
        updateRefreshAction();
    }

    /**
     * Installs the current playlist in the list view and, when a service is connected, starts any
     * pending auto-play; it runs after onCreate builds a fixed playlist and after each playlist
     * the manager delivers.
     */
    private void refreshPlaylist() {
        if (playlistView == null) {
            return;
        }

        RecyclerView lv = playlistView;
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist, so listeners stay in place.
        if (lv.getAdapter() == null) {
            lv.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio272392));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)lv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState, or to the top when none was saved.
        restoreListPosition();

        // Auto-play any pending playlist
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A requested track starts when the service is stopped, or paused on another list;
                // in any other state, for example playing or paused on this same list, the request
                // is dropped. Example: service paused on this playlist, autoPlayIndex 5 → nothing
                // starts and autoPlayIndex becomes -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isPlayingThisPlaylist == false)) {
                    // This playlist is not playing, so start the selected track
                    playTrack(autoPlayIndex);
                }

                // Make sure we don't try to do this again
                autoPlayIndex = -1;
            }
            else {
                // With no pending start there is nothing more to do, and the flag below is already
                // false.
                if (startPlaybackPending == false) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && isPlayingThisPlaylist == false)) {
                    playTrack(0);
                }
            }

            // Reached after either branch ran, so a pending start is tried at most once per
            // refresh.
            startPlaybackPending = false;
        }
    }

    /**
     * Callback for a track being clicked in the list of tracks in the UI
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, so -1 never reaches playTrack.
        if (position < 0) return;

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /** Play the track indicated by the index parameter in the current playlist */
    private void playTrack(int index) {
        // The local current index moves first, even when no service is connected and nothing else
        // happens.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // The service's playlist is overwritten with ours before playing, which also replaces any
        // other list it was playing; startService keeps the service running on its own after this
        // activity unbinds.
        if (item != null && audioService != null) {
            // Make sure the playlist is loaded into the service instance
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the service with track index argument
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The index travels as TRACK_INDEX and the action name comes from the service itself,
            // so the intent fits whatever class the service instance is.
            intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // If the connection was lost, the same play intent is used to bind again, and
            // bindingStarted keeps onStart from binding a second time.
            if (serviceBound == false) {
                bindingStarted = true;
                bindService(intent, serviceConnection,  Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A file separate from getPreferences, which this activity uses for the list position; the
     * shuffle and repeat modes are stored here under PREF_PLAYLIST_MODE and PREF_REPEAT_MODE.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app734710.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the mode in the audio service, if available
        if (audioService != null) {
            // Applied in the order service, local playlist, indicator, stored preference, toast; a
            // missing service only skips the first step, and the stored value still reaches the
            // service later through getRepeatMode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Tell the user interface to show the appropriate indicators
        updateRepeatIndicator(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes to disk before returning, so the stored mode is in place before
                // the toast appears.
                editor.commit();
            }
        }

        // Show a toast if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Update the mode in the local playlist
        if (playlist != null) {
            playlist.playlistMode = mode;

            // Only turning shuffle on reorders the list; switching back to SEQUENTIAL changes just
            // the mode field here.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode in the audio service's playlist, too
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            // Only shuffle the service's list if it isn't the local one
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // A service list whose order already agrees with ours by hasSameOrder is not
                // shuffled again, which covers the case where onServiceConnected made both fields
                // refer to the one object shuffled above; a separate service list, or one with no
                // local list beside it, is shuffled on its own.
                if (playlist == null ? true : (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Tell the user interface to show the appropriate indicators
        updateShuffleIndicator(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a value whenever preferences exist (OFF if nothing was
        // stored), so the playlist and service fallbacks below apply only when getAppPrefs returns
        // null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                // Use local playlist's mode
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // Same lookup order for shuffle: stored preference (default SEQUENTIAL), then local
        // playlist, then service, then SEQUENTIAL.
        Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                // Use local playlist's mode
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences appPrefs = getAppPrefs();
        // valueOf accepts only exact constant names, so the stored string has to be written with
        // name(), as setRepeatMode does; any other text makes it throw IllegalArgumentException.
        return appPrefs != null
                ? Playlist.RepeatMode.valueOf(appPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences appPrefs = getAppPrefs();
        return appPrefs != null
                ? Playlist.PlaylistMode.valueOf(appPrefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when nothing has been stored, which scrolls to the first row.
            int scrollTo = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when no
            // row is fully visible, for example with an empty list or one row taller than the
            // view; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the scroll
                        // index in the same activity preferences.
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

        // The share item is pinned to the toolbar with its icon when showShareAction is true and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; refreshMenuItem is what
        // updateRefreshAction and clearRefreshAction act on.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress indicator that could not be shown earlier
            if (startProgressPending) {
                // A busy request made before the menu existed, as in onCreate, becomes visible
                // now.
                updateRefreshAction();
            }
        }
        else {
            // Nulling the reference makes later updateRefreshAction calls record a pending request
            // instead of acting on a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate checkboxes in the submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        // Check the appropriate checkboxes in the submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode the switch does not name, check the repeat-off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that leave handled false, including the shuffle items, are also passed to
        // super.onOptionsItemSelected at the end.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Answers with the no_current_track message whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String nowPlayingText = "";

                // With a service track, the text is its now-playing text plus the item's web URI;
                // without one, the local playlist's current item is used; if the result is still
                // empty, the station name fills in.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    String stringToCheckAgainst = getString(R.string.no_track);

                    // The no_track placeholder counts as empty, so it is never shared as a title.
                    // Example: now-playing text "Song A" becomes listening_to formatted with "Song
                    // A", then a space and the item's web URI are appended.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(stringToCheckAgainst) == false) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingLabel(playlist.getCurrentItem());
                }

                // Checked on the final text from whichever branch ran.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat changes need a local playlist; without one the item falls through to the
                // base class.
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

            case R.id.stop:
                // Stop is sent only to a connected service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    // Tell the audio service to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here, including ids this switch does not name, goes to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    /** Returns true if the audio service is using this activity's playlist */
    private boolean isPlayingThisPlaylist() {
        // isSameAs decides the match; a null service or a null local playlist counts as not
        // playing this list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id and the action as its group id, which
        // onContextItemSelected reads back; an invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // This allows the user to see track details
                menu.add(
                        MENU_GROUP_TRACK_DETAILS,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices that can take calls.
            if (canSetRingtone && hasTelephony()) {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(
                        MENU_GROUP_NOTIFICATION_SOUND,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(
                        MENU_GROUP_ALARM_SOUND,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(
                        MENU_GROUP_SHARE_ITEM,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids here are track indexes, so -1 is not a track and goes straight to the base
        // class.
        int position = item.getItemId();
        AudioItem audioItem;

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_DETAILS:
                    if (playlist != null) {
                        AudioItem outItem = playlist.getItem(position);
                        if (outItem != null) {
                            // The item is parked in pendingItem before showDialog, because
                            // onPrepareDialog for DIALOG_GETTING_INFO reads it to start the
                            // lookup.
                            pendingItem = outItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE:
                    if (canSetRingtone) {
                        // Setting a sound needs both write-settings access and storage permission;
                        // the settings step comes first when missing, and onActivityResult
                        // continues into requestStoragePermission with the same action and track.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE_ITEM:
                    // sendIntent stays null when sharing is off or the item could not be found,
                    // and then nothing is started.
                    Intent sendIntent = null;

                    if (canShare) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingLabel(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;

                case MENU_GROUP_CACHE_TRACK_AND_PLAY:
                    if (playlist != null) {
                        AudioItem outItem = playlist.getItem(position);

                        // Only downloadable, non-live items can be cached; for any other item
                        // nothing happens.
                        if (outItem != null && outItem.isDownloadable() && !outItem.type.isLiveStream()) {
                            // The cache service caches the track and then fires the play intent

                            // We need an intent with a unique request code
                            final int requestCode = RequestCodes.next();
                            Playlist playlistToUse = playlist;
                            String trackTitle = outItem.title;

                            // Play track intent
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev661033.app734710.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            // The play intent carries the track index, player type, playlist id,
                            // manager action prefix and title, so the service has what it needs to
                            // find and start the track once the download has finished.
                            playIntent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

                            if (playlistToUse != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev661033.app734710.extra.PLAYLIST_ID",
                                        playlistToUse.id);
                            }

                            playIntent.putExtra(
                                    "com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272392_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", trackTitle);
                            }

                            // Lets the service reload the playlist if needed
                            Intent loadPlaylistIntent = Audio272392_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio272392_playlist.json");
                            // A second PendingIntent lets the service ask the manager to reload
                            // the saved playlist file; it gets its own request code from
                            // RequestCodes.next().
                            playIntent.putExtra(
                                    "com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            // Each play intent gets a fresh request code because PendingIntent
                            // matching ignores extras; with flags 0 a reused code would hand back
                            // an earlier PendingIntent still holding the previous track index.
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying AUTOPLAY true and
                                // the pending play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(outItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    // Ask the cache service to download the track and then fire the play intent
                                    Intent cacheIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", outItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // A plain download with no playback afterwards, using the same
                        // downloadable and non-live test.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_CACHE:
                    // Cancelling needs a connected cache service; there is no intent route here.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                    // Both play groups start the track the same way through playTrack.
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PLAY_NOW:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the track currently playing from this playlist;
                    // for other rows they still count as handled but do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case MENU_GROUP_RESTART:
                    // Restart seeks the service to 0 when the row is this playlist's current
                    // track, and otherwise only sets the cache service's count for the track to 0;
                    // the rows redraw only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCount(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setCount(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes through the bound service when possible, otherwise through a
                            // DELETE intent carrying the track URI.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups this switch does not name fall to the base class; handled groups
                    // return true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action, then either performs it at once when WRITE_EXTERNAL_STORAGE is
     * already granted or asks for the permission, with an explanation dialog first when the system
     * suggests one, leaving onRequestPermissionsResult to finish.
     */
    private void requestStoragePermission(int permissionRequestCode, int trackIndex)
    {
        // Save the request code and track index
        pendingRequestCode = permissionRequestCode;
        pendingIndex = trackIndex;

        // Check to see if we have the permission we need
        boolean hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // shouldShowRequestPermissionRationale is true after an earlier denial, so a first request
        // goes straight to the system prompt.
        if (hasWriteStoragePermission == false) {
            // Can the user be shown an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                    // OK requests the permission under pendingRequestCode, which
                                    // still holds the code stored at the top of this method.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272392.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Listener for cancels (back button or click outside of dialog)
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        }
        else
        {
            // The code selects the RingtoneManager sound type; an unknown code does nothing but
            // still clears the pending state.
            switch (permissionRequestCode)
            {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_PERMISSION:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending request
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE_PERMISSION:
                // A result with no entries, which happens when the prompt is interrupted, is
                // treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Uses pendingIndex stored by requestStoragePermission, since this callback
                    // only reports the request code.
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes go to the base class, but the pending fields below are
                // cleared for them as well.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        // Save the request code and track index
        pendingRequestCode = permissionRequestCode;
        pendingIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user grants WRITE_SETTINGS;
                                // the package: URI selects this app's entry on it.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app734710"));
                                // The outcome is checked in onActivityResult by asking
                                // canWriteSettings again.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            }
                            break;

                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                // Listener for cancels (back button or click outside of dialog)
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 (M) write-settings access needs no runtime grant, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True while the track-info dialog is open; kept in instance state so the dialog can be filled
     * again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog's scroll view, read in onSaveInstanceState and applied when
     * the dialog is prepared; each new lookup sets it to 0.
     */
    int trackInfoScrollY;

    // Values of a Track Info dialog, so they can be saved and restored
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Track whose info is being fetched, or null when no lookup is pending; saved across
     * recreation so the lookup can start again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewErrorHtml with a stream's URI and saved and restored under its own key;
     * volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastErrorHtml;

    /**
     * Turns a stream info result into dialog fields and shows DIALOG_TRACK_INFO; the UI work is
     * posted to handler so it runs on the main thread whichever thread calls this.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo r)
    {
        // Done
        pendingTask = null;
        // The pending fields are cleared at once, before the posted work runs, so a cancel in
        // between finds no task to cancel.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    ShoutcastInfo result = r;

                    // A result equal to ShoutcastInfo.empty() is treated like null: only the title
                    // is shown.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Example: item title "Morning Mix" and song title "Intro" give "Morning
                        // Mix", two line separators, then "Intro"; an empty song title leaves just
                        // the item title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus counts as online; the five formatted lines are
                        // joined with the platform line separator.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +  lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Clear strings we don't have data for to avoid showing stale values
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blank for streams, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item.
                    trackInfoDescription = item.description;
                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Lets the dialog be re-created after a configuration change
                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // fields only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String html) {
        // True for any non-null value that differs from lastErrorHtml, including every non-null
        // value while lastErrorHtml is null.
        return html != null && !html.equals(lastErrorHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are built once per id and only re-prepared afterwards; removeDialog
        // discards one so the next showDialog builds it again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way of closing clears the flag, so the dialog is not
                                // filled and shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_INFO:
                // Indeterminate because none of the lookups report progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When pendingTask is already null, as after loadTrackInfo cleared it, the
                        // dialog is left to that method's posted removeDialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Dismiss the dialog
                            removeDialog(DIALOG_GETTING_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are applied only while showingTrackInfo is true; an empty or null title
                // falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txt.setText(trackInfoTitle);
                        } else {
                            txt.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        // Each optional section (artist, album, year, stream status, description)
                        // shows its heading, divider line and text only when its string is
                        // non-empty, and hides all three otherwise.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(trackInfoArtist);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (txt != null)
                                txt.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(trackInfoAlbum);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (txt != null)
                                txt.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(trackInfoYear);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (txt != null)
                                txt.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(trackInfoShoutcast);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (txt != null)
                                txt.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(trackInfoDescription);
                                txt.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its content; before layout the ScrollView has no content
                                    // height and would clamp the offset to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (txt != null)
                                txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query the stream itself with RemoteInfoTask; every other item
                    // reads tags from its file.
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastErrorHtml is not queried again; the dialog then shows
                        // only the title through ShoutcastInfo.empty().
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            // Fetch the stream's metadata
                            RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo result) {
                                    loadTrackInfo(item, result);
                                }
                            };
                            RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Fills in the dialog values from the track's tags
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year) {
                                // The listener clears the pending state and removes the progress
                                // dialog before filling the fields, the same steps loadTrackInfo
                                // takes for streams.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);

                                String lineSep = System.getProperty("line.separator");
                                // A blank or whitespace-only tag title keeps just the item title;
                                // otherwise the two are joined by two line separators as for
                                // streams.
                                trackInfoTitle = title != null && title.trim().length() > 0
                                        ? item.title + lineSep + lineSep + title : item.title;
                                // Missing tags become empty strings, so their sections are hidden.
                                trackInfoArtist = artist != null ? artist : "";
                                trackInfoAlbum = album != null ? album : "";
                                trackInfoYear = year != null ? year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Local asset or remote file
                        if (item.isAsset()) {
                            // Assets are opened as file descriptors, which works only for assets
                            // stored uncompressed in the APK; openFd throws otherwise and the
                            // catch below takes over.
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            pendingTask = assetTask;
                            try {
                                String name = item.uri;
                                String root = playlist != null ? playlist.folder : null;
                                // Example: folder "tracks" and uri "song.mp3" give
                                // "tracks/song.mp3"; a null or empty folder uses "song.mp3" as is.
                                String path = root != null && !"".equals(root) ? root + "/" + name : name;

                                // Run the task with the file descriptor of the asset
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The posted loadTrackInfo with an empty result removes the
                                // progress dialog and shows the title only, so a failed open still
                                // ends the wait.
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read from their URI by RemoteMetadataTask.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is pending, so the progress dialog is removed; posting lets the show
                    // that is in progress finish first.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss the dialog
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Only the write-settings request is handled here; every request code still reaches the base
     * class at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If we are returning after a permission request
        if (REQUEST_WRITE_SETTINGS_PERMISSION == requestCode)
        {
            // If user granted the permission
            if (canWriteSettings())
            {
                // If there is outstanding write external storage request
                if (pendingRequestCode != -1 && pendingIndex != -1)
                {
                    // When access was granted and an action is pending, the flow moves on to the
                    // storage permission step with the same action and track.
                    requestStoragePermission(pendingRequestCode, pendingIndex);
                }
            }
            else
            {
                // Access still missing abandons the pending action.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Returns true if the device can receive phone calls, etc. */
    private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as able to take calls; otherwise
        // PHONE_TYPE_NONE marks one that cannot.
        boolean isCellphone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isCellphone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isCellphone;
    }

    private void setAudioAs(int trackIndex, int type) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
        // telephony for ringtones; each failure shows its own toast, and only a full pass starts
        // SetRingtoneService.
        boolean externalStorage = isExternalStorageMounted();
        if (externalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the whole item, the playlist folder and the
                        // RingtoneManager type; its result comes back as a local broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", item);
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

    private String getRingtoneTypeName(int type) {
        String name;
        // Maps the three RingtoneManager types to display names; setAudioAs passes only those
        // three, and any other value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /** Returns true if external storage is mounted on the device */
    private static boolean isExternalStorageMounted() {
        boolean mediaAvailable = false;

        // Only MEDIA_MOUNTED counts, so read-only storage (MEDIA_MOUNTED_READ_ONLY) gives false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            mediaAvailable = true;
        }

        return mediaAvailable;
    }

    /** Returns a "listening to" label for the passed AudioItem */
    private String getNowPlayingLabel(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the parts that are present, then wraps it in
        // the listening_to string. Example: title "Song", artist "Band", no album, year "1999"
        // give "Song (Band, 1999)"; with only an album "Live" it is "Song (Live)".
        String nowPlayingLabel = "";

        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                boolean hasArtist = true;
                boolean hasAlbum = true;
                boolean hasYear = true;

                String artist = item.artist;
                if (artist == null || artist.length() == 0) {
                    hasArtist = false;
                }

                String album = item.album;
                if (album == null || album.length() == 0) {
                    hasAlbum = false;
                }

                String year = item.year;
                if (year == null || year.length() == 0) {
                    hasYear = false;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";

                    if (hasArtist) {
                        trackName += artist;

                        if (hasAlbum) {
                            trackName += ", " + album;
                        }

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }
                // Items with a web URI get the URI appended after a space.
                nowPlayingLabel = item.hasWebUri() ? ((trackName.length() > 0 ? trackName + " " : trackName) + item.uri) : trackName;
            } else {
                // Without a title the URI alone is used; with neither, the label is empty and the
                // listening_to wrapper is still returned, as it is for a null item.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingLabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingLabel);
    }

    /**
     * Keys in the getAppPrefs file; their values are enum constant names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /** Handle button clicks */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service even if it was playing another list, then
                // starts the local current track, or track 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Tell the audio service to pause on the current track
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Tell the audio service to stop
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous or next track; otherwise
            // only the local index moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                // Tell the audio service to go to the previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Tell the audio service to go to the next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Toggle shuffle mode; this fires regardless of if the audio
        // service exists or not
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getShuffleMode, with a toast naming the new state.
            Playlist.PlaylistMode savedMode = getShuffleMode();
            if (savedMode == Playlist.PlaylistMode.SEQUENTIAL) {
                savedMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(savedMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                savedMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(savedMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        // Cycle repeat mode: off -> single -> all -> off
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode savedMode = getRepeatMode();
            switch (savedMode) {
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

    /** Shows a progress indicator in the action bar (or toolbar) */
    private void updateRefreshAction()
    {
        // The menu item is null until the options menu has been created,
        // so remember to start the indicator later
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /** Clears any progress indicator in the action bar (or toolbar) */
    private void clearRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the menu exists, so a request that never became visible does not
        // show up later.
        startProgressPending = false;
    }

    /**
     * Each tick from BlinkTimer flips the current-time text between visible and invisible; it
     * starts when playback of this list pauses, and stopBlinking ends it with the text visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (progressBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        progressBlinkVisible = !progressBlinkVisible;
                    }
                }
            }
    );

    /** Updates the seek bar, times, title and buttons from the audio service state */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only while the service plays this playlist; otherwise everything
            // is reset to the no-track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // If the player is created and active
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress values are
                    // positions in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when titleView has not been found yet, no
                    // status text exists, or it still reads no_track; otherwise the current text,
                    // such as an error message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the time progress
                    int time;

                    // -1 means the position is not known, and 0:00 is shown instead; the duration
                    // below is handled the same way.
                    if ((time = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    if ((time = audioService.getDuration()) != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If it is playing, keep updating the UI
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop in progressRunnable, which keeps posting
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only within this playlist; setProgress calls
                        // from code report fromUser false and are ignored. The time label follows
                        // a user drag even when seeking is skipped.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                });
                // A new seek listener is set on every call, replacing the previous one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The rows redraw as well so they pick up the stopped state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Shows the pause button (and hides play) if playing is true and the service plays this playlist;
     * otherwise shows the play button and hides pause.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only for this playlist; while the service plays another list the play button
        // stays visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            // Shuffle on keeps whatever drawable is set and only switches to the primary tint; off
            // and any other mode restore the shuffle icon with the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            // ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat
            // icon and differ in tint.
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String textToShow) {
        // Null or empty messages are ignored; the single Toast is created on first use and reused
        // afterwards.
        if (textToShow != null && textToShow.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(textToShow);
                toast.show();
            }
        }

    }

    /**
     * The time and title views are looked up on first use and then cached.
     */
    private TextView totalTimeView;

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private void setTrackTitle(String newText) {
        // statusText is updated before the view check, so the text reaches onSaveInstanceState
        // even when the view is not there.
        statusText = newText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up by setCurrentTimeText.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns true if the cache file with the given name exists */
    private boolean cachedFileExists(String fileName) {
        // Needs a connected cache service and a non-empty name; the file's path comes from the
        // service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service, carrying over the service's current track and player
        // state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list matches the playlist field, the index step is skipped;
                // when it matches neither that field nor, by isSameAs, the new list, the method
                // returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is reused while it still points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // list, first as an item and then by URI. Example: service index -1, current
                    // item's URI at position 5 of newPlaylist → current index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list whenever the service had a
                // list and the early return did not fire.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return fired, so the service ends up holding newPlaylist
            // with startPosition 0, even when it had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs once a second while playing; it ends when the service is gone, onStop has nulled the
     * seek bar, or playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // If the player is playing, update again one second later
            if (audioService.isPlaying()) {
                // Posted on the seek bar, so it runs on the UI thread.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Audio cache service
    private AudioCacheService cacheService;
    private CacheMonitor cacheStatusListener;

    /** True while connected to the cache service */
    private boolean cacheBound;

    /**
     * At most one sweep is kept; startCacheSync cancels the previous one before starting the next.
     */
    private CacheSyncTask cacheTask;
    /**
     * LocalBroadcastManager delivers only within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart and unregistered in onStop, like the other three receivers.
     */
    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /** Called when broadcast message detected */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any STATUS_CHANGE broadcast redraws every row; the intent's extras are not read.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /** Called when broadcast message detected */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is dropped while the service plays another playlist, so that list's
            // events never change this screen.
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be an exact PlaybackState constant name, as valueOf
                // accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Pausing shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Stopping rewinds the bar, shows play, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Show the play button and hide the pause button
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the new title and the pause button with the time reset to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button and hide the play button
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole control area, which also restarts the progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and starts a new cache sweep.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache records follow the new playback state.
                startCacheSync();
            }
            else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and goes through TimeFormatter for the
                    // label.
                    int msOffset = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msOffset);

                    setCurrentTimeText(TimeFormatter.format(msOffset));
                }
            }
            else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");

                // An empty title shows no_track. While the service is stopped and the title shows
                // something other than no_track, the new text becomes empty; example: stopped,
                // title "Song A", new text "Song B" → title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If state is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the playlist field and
     * goes to the service, a failed load triggers expansion, and an expansion error clears the
     * busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /** Called when broadcast message detected */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one
                boolean updateServicePlaylist = true;
                // Decided before the playlist field is replaced: the service gets the new list
                // only when it has none or its list isSameAs the old local one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }

                // The stored modes win over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio272392_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // syncServicePlaylist may already hand the list to the service; the
                    // updateServicePlaylist step below does it again only under the condition
                    // decided earlier.
                    syncServicePlaylist(playlist);

                    refreshPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save new loaded or reloaded playlist to disk for later
                    savePlaylist();

                    // Saving happens before this step, so the file holds the list with the stored
                    // modes applied.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Start blinking the time if the service is paused but is the one we are interested in
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, because
                // expansion was requested with SAVE_AFTER_EXPANDING, and the busy indicator is
                // cleared even if no playlist arrived.
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio272392_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the 'busy' indicator in the action bar
                clearRefreshAction();
            }
            else if ("com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra has to be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off the 'busy' indicator in the action bar
                            clearRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /** Called when broadcast message detected */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Starts a fresh sweep of the cache records against the files and the playback state,
     * replacing one still running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the worker thread, and the loop's isCancelled checks end the
        // old sweep early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads every field through this reference, so it is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** Brings the cache state of the playlist's items in line with the cache files and the player */
    final class CacheSyncTask extends AsyncTask {
        Audio272392 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when something changed and the sweep was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist reference is read once, so a replacement by the receiver during the
            // sweep does not affect this pass.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Both conditions are read once per sweep, so storage or network changes during
                // the loop are picked up by the next sweep.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), so the
                    // rows are compared with an empty item instead of the service's track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    // isCancelled is checked before each item, so a sweep replaced by
                    // startCacheSync stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Records that are not ready are skipped for the file and queue
                            // checks, though the current-track step below still applies to them.
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: a record marked cached whose file was deleted, or with
                                // storage unmounted, loses its flag; a DOWNLOADED record is
                                // flagged cached when its file exists and reset to NONE when it
                                // does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are queued again when downloads are allowed; a
                                // record still reading PLAYING, STREAMING or PAUSED for a row that
                                // is not the current track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states and the
                    // download queue are left alone.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute once cancel has been called, so a
         * cancelled sweep never redraws the list.
         */
        @Override
        protected final void onCancelled() {}
    }
}
