/*
 * Shows an audio playlist in a RecyclerView with transport, seek, shuffle and repeat controls,
 * plays it through a bound AudioService, and keeps per-track download records through a bound
 * AudioCacheService. The list is either built at once from four parallel string-array resources
 * or, when expandable, loaded, expanded and saved as JSON by the Audio272395_PlaylistManager
 * service, which replies with local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns playback broadcasts into control updates, a blinking time while paused, and a
 * SyncCacheTask pass that reconciles cache records with files on disk and with the playback state.
 * Services are bound and receivers registered in onStart, and both are released in onStop. A
 * per-track context menu opens a track info dialog whose data is fetched in the background, sets
 * system sounds after settings and storage permission steps, shares text, and drives downloads and
 * playback.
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

public class Audio272395 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared-preferences file that holds the REPEAT_MODE and PLAYLIST_MODE strings
     * read by loadRepeatMode and loadShuffleMode. The list scroll position and player state go to
     * the separate activity-private file returned by getPreferences.
     */
    private final static String AUDIO_PREFERENCES = "com.mivorio.dev661033.app734710.AudioActivity";

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_INFO_DIALOG is a progress dialog whose preparation starts the metadata fetch, and
     * TRACK_INFO_DIALOG shows the result once a callback has filled the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled again in onStop. A non-null field therefore means the receiver is
     * currently registered with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, which
     * setSystemSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service. LOADED and EXPANDED adopt the playlist
     * the manager holds statically, NOT_LOADED falls back to expanding from resources, and ERROR
     * collapses the refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it asks whether the service
                // was playing the old list or had no list at all. Only in that case is the new
                // list pushed to the service again further down.
                boolean playingThis = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the new list inherits the saved preference
                // values, falling back to the previous list's modes only when no preferences
                // object is available.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.PlaylistMode newPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio272395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newPlaylistMode;

                    // The playlist field already points at the new list here, so inside
                    // syncServicePlaylist the matches check compares the service's list against
                    // the new one, not the old one.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager. The EXPANDED branch
                    // below skips this because expansion was already requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes seek bar, times and title, since isPlayingThisPlaylist may give a
                    // different answer for the new list.
                    updateControls();

                    // A paused service gets a running blink timer, so the time label blinks
                    // while paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt by expansion. The manager
                // answers later with PLAYLIST_EXPANDED or ERROR, and both arrive back in this
                // receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch, but with no saving or control refresh. The
                // refresh spinner is collapsed whether or not the manager had a playlist.
                boolean playingThis = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.PlaylistMode newPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio272395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newPlaylistMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name, and Enum.valueOf throws
                // IllegalArgumentException for any string that is not one of its constants.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // ERROR_EXPANDING collapses the spinner and falls into the next case's
                        // break. Save and load errors change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. When the service has no
        // list yet, the new one is handed over directly, with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // A service list that matches the playlist field (both callers set that field to
                // the new list first) only has its playback state copied. A service list that is
                // not the same playlist at all is left playing, untouched, by the early return.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. Example: the old index is
                    // -1 while the service plays item X; indexOf finds X at 5, so the new list's
                    // current index becomes 5. If indexOf fails, the URI is tried. If both give -1
                    // and isValidIndex rejects it, the new list keeps its own index.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                        oldPlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the list whenever the service had a
                // list, including the matches case. saveScrollPosition later persists it as
                // playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Every handover to the service in this class pairs setPlaylist with resetting
            // startPosition to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when showRefreshItem ran before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item. Saved across recreation under StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;

    /**
     * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
     * decides whether the list comes from the manager service rather than straight from resources.
     * Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. While it is null,
     * showRefreshItem and hideRefreshItem leave the menu alone.
     */
    private MenuItem refreshMenuItem;

    /**
     * Registers a new playlist built by PlaylistExpander as the manager's current playlist, then
     * asks the manager service to expand it. Unlike the non-expandable path in onCreate, no tracks
     * are added here; the four resource array ids travel in the intent instead.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio272395_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist built directly in onCreate.
        playlistExpander.id = "Audio272395/playlist_81";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();

        Audio272395_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The four arrays run in parallel per track: file, title, description and type. FILENAME
        // names the same JSON file that loadPlaylist and savePlaylist use, and
        // SAVE_AFTER_EXPANDING asks the manager to write that file once expansion is done.
        expanderIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272395_track_files);
        expanderIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272395_track_titles);
        expanderIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272395_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272395_track_types);
        expanderIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272395_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        // Shows the spinner now, or defers it through startProgressWhenReady if the menu is not
        // built yet.
        showRefreshItem();
    }

    /**
     * Holds the last value reported by onBadHtml. When a live stream's URI equals it,
     * onPrepareDialog skips the network fetch and shows the dialog with no stream info. Saved in
     * the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read only as the index passed to StationNames.getName when no share text could be built.
     */
    int selectedIndex = -1;

    /**
     * Request code and track index kept while the user goes through confirmation dialogs, the
     * system settings screen and the permission prompt. A value of -1 in both means nothing is
     * pending, and every outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private Playlist playlist;
    private CacheMonitor cacheMonitor;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * showingTrackInfo is true while TRACK_INFO_DIALOG is up, and trackInfoItem is non-null while
     * a metadata fetch is pending. Both are saved and restored together with the scroll offset, so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem trackInfoItem;

    private View trackInfoView;
    /**
     * Texts shown by TRACK_INFO_DIALOG, filled by showTrackInfo and restored from the instance
     * state. A null or empty one hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and every callback nulls it when it finishes.
     */
    TrackInfoTask trackInfoTask;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra and is consumed once, by the service
     * connection or by updateAdapter, then reset to -1. startFromBeginning asks those same places
     * to play track 0. retainingConfig is set in onRetainCustomNonConfigurationInstance and
     * cleared in onPause.
     */
    private int autoPlayTrack = -1;
    private boolean startFromBeginning;
    private boolean retainingConfig;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Tints for the controls. Both start at the same literal and are replaced by applyColors,
     * which onCreate calls. secondaryColor marks inactive shuffle and repeat indicators,
     * primaryColor active ones.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 means no color. A background of -1 leaves the controls' background as it was,
     * and a foreground of -1 makes applyColors use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            controlsBackgroundColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(foreground);
    }

    /**
     * Works out primaryColor from the given foreground or from the toolbar theme, then derives
     * secondaryColor from the theme's secondary text color. The transport buttons and time labels
     * get primaryColor; the shuffle and repeat indicators get secondaryColor.
     */
    private void applyColors(int foreground) {
        if (foreground == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With a foreground of -1 and no toolbar theme, primaryColor keeps whatever value it
            // had before.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = foreground;
        }
        // Without a toolbar theme, the indicators take the same tint as the other controls.
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // An active mode later re-tints its indicator with primaryColor through
        // updateShuffleIndicator or updateRepeatIndicator.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * serviceBinding is set as soon as bindService is issued, and serviceBound once
     * onServiceConnected runs. onStop unbinds if either is set, so a bind that has not connected
     * yet is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until onServiceConnected, and every use checks it. onDestroy clears it, while
     * onServiceDisconnected only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * audioCacheService is set only once its connection arrives, and several context actions fall
     * back to intents sent to AudioCacheService while it is null. cacheServiceBound starts as
     * bindService's return value, so a bind that fails is tried again at the next onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in this order: toolbar title, inflated controls, button listeners,
        // list view, restored state, intent extras, playlist source, volume stream, ad, rotation
        // and colors. The playlist source decision relies on the flags restored just before it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272395_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the inflated controls under the stub's own id, so
            // later lookups of R.id.music_controls find the layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by setPlayingState. Every click on them lands in
        // onClick, which dispatches by view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        boolean needRefresh = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to its items do not change the view's
        // own size, so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // needRefresh becomes true when a track info dialog was showing or a metadata fetch was
        // pending. That later makes the playlist load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // TrackInfoScrollY defaults to 0, so a dialog restored without a saved offset opens at
            // the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Re-applies the saved title so the status line survives recreation.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // Three cases. The manager is idle and the list is expandable, so the saved list is
        // loaded. The manager is idle and the list is not expandable, so the list is built at once
        // from resources. Or the manager is busy, so no new request is sent and only the spinner
        // is shown while it expands.
        if (!Audio272395_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272395_track_types,
                R.array.Audio272395_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager gets 0 instead of 86400000 ms (24 hours) as the MAX_AGE_MILLISECS
                // extra when a track info dialog or its pending fetch is being restored.
                long ageMilliseconds = showingTrackInfo || needRefresh ? 0L : 86400000L;
                loadPlaylist(ageMilliseconds);
            } else {
                // Builds the list synchronously from the four parallel resource arrays, with the
                // same id expandPlaylist uses and the saved modes, and shows it right away without
                // waiting for any broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio272395/playlist_81";
                playlistExpander = playlistExpander.addTracks(this,
                    R.array.Audio272395_track_files, R.array.Audio272395_track_titles,
                    R.array.Audio272395_track_descriptions, R.array.Audio272395_track_types);
                playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander.playlistMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();

                updateAdapter();
            }
        } else {
            // On a first creation the flags are computed here; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272395_track_types,
                    R.array.Audio272395_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio272395_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tint from the toolbar theme; onToolbarSwatchReady can re-tint later.
        applyColors(-1);
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connection, the service instance is taken from the binder's serviceRef and the controls
     * are refreshed. If this list's playback is paused, the blink restarts. The two playlists are
     * then reconciled before any pending auto-play request is served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this activity's list. A service
                // already holding the same playlist has its instance adopted, so the activity,
                // adapter and service then share one object. Any other list is left playing.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // autoPlayTrack takes precedence over startFromBeginning, and both requests are
                // cleared. Here the track plays whatever the service's state, unlike in
                // updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The indicators are refreshed on every connection, after the playlist reconciliation.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Merges the shared audio_cache.dat records into this activity's cache file, makes that file
     * current, then starts a sync. The sync begins only after both calls have returned.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio272395_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheMonitor are cleared; audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is done or pending, so repeated onStart calls without an onStop
        // in between never bind twice. The START action carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection loads the cache files.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All four receivers listen on LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them. This one takes the service's state, text, position, track and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for all five playlist manager replies.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // While audioService is still null, this shows the idle state: a disabled seek bar, zero
        // times and the no_track title.
        updateControls();
    }

    /**
     * When the activity comes back from stopped and its list is expandable, the ad is refreshed
     * and the list is re-synced with the manager's last status. EXPANDED expands again, SAVED
     * reloads with a 24-hour max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public void onPause() {
        // The first fully visible row is saved at every pause, and updateAdapter scrolls back to
        // it.
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Undoes onStart. It saves an expandable list unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters all four
        // receivers, drops cached views and stops blinking.
        super.onStop();
        if (playlistExpandable && !Audio272395_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // With trackTitleView null, the next updateControls takes the title from the service
        // again. The seek bar is also looked up again there, and position updates skip it until
        // then.
        trackTitleView = null;
        seekBar = null;
        stopBlink();

        // Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch still running and drops the pending item and the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state for recreation; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The first call creates the PlaylistAdapter with this activity as its click and context-menu
     * listener; later calls only swap the playlist into it. Returns early until onCreate has found
     * the list view.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

        if (recyclerViewAdapter == null) {
            recyclerViewAdapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio272395);
            recyclerView.setAdapter(recyclerViewAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerViewAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveScrollPosition each time the list is replaced.
        restoreScrollPosition();

        // Auto-play only starts when the service is stopped, or is paused on some other
        // playlist. A service already playing this list is left alone, and the request is cleared
        // either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSameAs(oldPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSameAs(oldPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }

            }
            // startFromBeginning is cleared whenever the list and service exist, even when no
            // track was started.
            startFromBeginning = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Points the activity's list at the index, reads that item through the adapter and, with a
     * service present, hands the list over and sends the play action. Nothing is sent when the
     * adapter yields no item or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The track index travels in the intent. startPosition is reset to 0 and auto resume is
            // turned off before every explicit play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes the next updateControls take the title from the service.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used for binding, and
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Priority: saved preference, then the activity's list, then the service, then OFF.
     * loadRepeatMode already defaults a missing key to OFF, so the later fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last default and as the default for a
     * missing key.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Pushes the mode to the service and the list, redraws the indicator, and stores the enum name
     * with commit, which writes synchronously. A toast appears only for a non-empty message, so
     * the menu calls that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's list, then updates the service's list. The service's list is
     * shuffled only when there is no activity list or its order differs from the activity's, so a
     * list whose order already matches is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE &&
                (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns OFF when the key is missing, and null only when there is no preferences object.
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * Like loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE",
                Playlist.PlaylistMode.SEQUENTIAL.name());
            return Playlist.PlaylistMode.valueOf(shuffleModeName);
        }
        return null;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Reads listIndex from the activity-private preferences, 0 if it was never saved, so a first
     * visit starts at the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int savedIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example with an empty list, and that is stored as 0. When a list exists, its player state
     * name and current track index are saved alongside.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * With sharing enabled, the share item is pinned to the action bar with its icon; otherwise it
     * is removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept in a field so later spinner calls can expand or collapse it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
        // Shuffle Playlist indicator
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int optionId = getShuffleMode() ==
                    Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat Playlist indicator
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // Starts at the off entry, so a repeat mode outside the three cases checks off.
                int optionId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle selections leave handled false, so super.onOptionsItemSelected also runs for them
     * and its result is returned. Repeat selections count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter returns to the same row
                // once the expanded list arrives.
                saveScrollPosition();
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
            case R.id.share:
                // Prefers the service's track: the listening_to text for its title, unless that
                // title is the no_track placeholder, followed by the item's URI when it is a web
                // URI. Example: title T and web URI u give the listening_to text for T, a space,
                // then u. Without a service track, the activity's current item is described by
                // getListeningText.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getListeningText(playlist.getCurrentItem());
                }
                // If nothing was built, the text names the station at selectedIndex.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                        StationNames.getName(this, selectedIndex));
                }

                // The send intent is started directly rather than through a chooser. startActivity
                // throws ActivityNotFoundException if no app accepts text/plain.
                Intent iShare = new Intent(android.content.Intent.ACTION_SEND);
                iShare.setType("text/plain");

                iShare.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(iShare);

                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as a service intent and leaves the list untouched.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False when either side is missing; otherwise isSameAs decides, given the service's list,
     * which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * These flags decide which system-sound and share entries the track context menu offers, and
     * the selection handlers check them again.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Each added item carries the track index as its item id and the action as its group id, and
     * onContextItemSelected reads both back. An invalid index adds no items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            return;
        }

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item; a null item gets the generic header
            // instead.
            menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids. The group selects the action in onContextItemSelected while the item
     * id holds the track index, so the values only need to be distinct from each other.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_DOWNLOAD_THEN_PLAY = 11;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_FILE = 19;

    /**
     * Request codes for the storage permission, also stored in pendingRequestCode to record which
     * system sound to set once permission is given.
     */
    private static final int REQUEST_WRITE_EXT_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXT_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXT_STORAGE_ALARM = 3;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track index, so the selection goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackInfoItem = item;
                        // The item is stored before showDialog because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            // Each system-sound choice first needs write access to system settings. Without it the
            // user is sent to the settings screen, and onActivityResult continues with the storage
            // permission step before setSystemSound runs.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXT_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXT_STORAGE_RINGTONE, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXT_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXT_STORAGE_ALARM, index);
                    }
                }
                break;
            // Shares one track. getListeningText wraps its text in listening_to, and the
            // station-name fallback applies only when that result is empty.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent iShare = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String listeningText = getListeningText(item);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                    StationNames.getName(this, selectedIndex));
                            }
                            iShare = new Intent(android.content.Intent.ACTION_SEND);
                            iShare.setType("text/plain");

                            iShare.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (iShare != null) {
                        startActivity(iShare);
                    }
                }
                break;
            // Downloads only items that are downloadable and not live streams. It calls the cache
            // service directly when its reference is set, and otherwise sends a DOWNLOAD intent
            // with AUTOPLAY false.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the cache service reference; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletes the cached file directly when the service reference is set,
                        // otherwise through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_PLAY:
                // Play and resume both start the track through playTrack.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_RESUME:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds a PLAY intent for the service with the track index, playlist id, manager
            // action prefix, an optional title, and a pending intent that loads the saved playlist
            // JSON. It then hands that intent to the cache service, as a pending intent, as the
            // autoplay intent of the download.
            case GROUP_DOWNLOAD_THEN_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so with flags 0 a second pending
                        // intent with the same request code and an equal intent would return the
                        // first. Taking two RequestCodes.next() values keeps the load and play
                        // pending intents apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX", Audio272395_PlaylistManager.getActionPrefix());
                        // The title extra is added only when the item has a non-empty title.
                        if (!(title == null || title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio272395_PlaylistManager.createLoadIntent(this, "Audio272395_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // When no pending intent is available, a toast reports that the audio
                        // service cannot be started and no download begins.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service is playing this list and the chosen row is
                    // its current track.
                    boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis) {
                        playingThis = playlist.isCurrentIndex(index);
                    }
                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: this list, and the chosen row as its
                    // current track.
                    boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis) {
                        playingThis = playlist.isCurrentIndex(index);
                    }
                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                }
                break;
            case GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = isPlayingThisPlaylist();
                    if (isCurrentTrack) {
                        isCurrentTrack = playlist.isCurrentIndex(index);
                    }
                    boolean adapterChanged = false;
                    // Restarting the current track also rewinds playback to 0. The adapter is
                    // redrawn only if something actually changed.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                        }
                        adapterChanged = true;
                    } else {
                        // For a row that is not playing, only the cache count is reset, and only
                        // when the cache service reference is set. Without it nothing changes and
                        // no redraw happens.
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                            adapterChanged = true;
                        }
                    }
                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its guard let nothing happen.
        return true;
    }

    /**
     * Records the request before asking. If storage permission is missing, a rationale dialog may
     * come first: its OK requests the permission, and its other button or a cancel clears the
     * pending request; the answer arrives in onRequestPermissionsResult. If permission is already
     * granted, the sound is set at once for the given index and the pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPosition = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272395.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, okListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system prompt appears at once with the original
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXT_STORAGE_ALARM:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener handles the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXT_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXT_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXT_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending request, then asks for confirmation before opening the system screen that
     * manages this package's access to writing settings. The answer comes back through
     * onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPosition = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app734710"));
                        startActivityForResult(intent, Audio272395.REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, okListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so access is taken
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from fetch callbacks, possibly off the main thread, so the UI work is posted to the
     * handler. It clears the task and pending item first, then fills the trackInfo fields, resets
     * the scroll offset and sets showingTrackInfo before showDialog, so onPrepareDialog can fill
     * the views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so its next showing
                    // prepares a new fetch.
                    removeDialog(GETTING_INFO_DIALOG);
                    String divider = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, as a shared "no info" marker.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title Station and song title Tune give Station, two
                            // line separators, then Tune.
                            trackInfoTitle = item.title + divider + divider + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream info one line per fact: online or offline from a
                        // non-zero streamStatus, current and unique listeners, peak, maximum, and
                        // bitrate, with no separator after the last line.
                        trackInfoShoutcast = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + divider;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            divider;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            divider;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            divider;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above.
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. A null URI therefore never starts a
     * fetch and goes straight to the empty-info dialog.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The activity creates each dialog once per id and reuses it until removeDialog.
     * GETTING_INFO_DIALOG is removed after each fetch, so the next showDialog builds and prepares
     * it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel with a task running stops the fetch, forgets the pending item and
                // removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo on OK or cancel keeps a closed dialog from
                            // being restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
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
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (labelView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            labelView.setText(trackInfoTitle);
                        } else {
                            labelView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, separator line and text are shown or hidden together;
                    // the same pattern repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after layout has sized the content. It is applied only when a
                            // description is present.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_INFO_DIALOG:
                // Picks the fetch by item type. A live stream uses RemoteInfoTask unless its URI
                // equals lastBadHtml, an asset uses AssetInfoTask on its file descriptor, and
                // anything else uses RemoteMetadataTask. Without a pending item, an error toast is
                // posted.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            RemoteInfoTask.ShoutcastTaskCallback callback = new RemoteInfoTask.ShoutcastTaskCallback() {
                                @Override
                                public void onDoneReadingHtml(ShoutcastInfo trackInfo) {
                                    // A non-empty song title from the stream replaces the item's
                                    // title before the dialog is built.
                                    if (trackInfo.getSongTitle().length() > 0) {
                                        item.title = trackInfo.getSongTitle();
                                    }
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onUrlError(final String url) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_INFO_DIALOG);
                                                showToast(getString(R.string.error_reading_html_from_url, url));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onUnauthorized() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_INFO_DIALOG);
                                                showToast(getString(R.string.authorization_error));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onForbidden() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_INFO_DIALOG);
                                                showToast(getString(R.string.forbidden));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(int statusCode, String errorMessage) {
                                    // Unlike the other failures, this path does not post to the
                                    // handler.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_INFO_DIALOG);
                                    showToast(getString(R.string.error_getting_track_info, statusCode) +
                                        (errorMessage != null ? "\n" + errorMessage : ""));
                                }

                                // Prefers a non-empty server message, otherwise names the status
                                // code.
                                @Override
                                public void onErrorResponse(int statusCode, String errorMessage, byte[] bytes) {
                                    trackInfoTask = null;
                                    removeDialog(GETTING_INFO_DIALOG);
                                    if (errorMessage != null && !"".equals(errorMessage)) {
                                        showToast(errorMessage);
                                    } else {
                                        showToast(getString(R.string.error_getting_track_info, statusCode));
                                    }
                                }

                                @Override
                                public void onBadHtml(final String badHtml) {
                                    trackInfoTask = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_INFO_DIALOG);
                                                if (hasNewHtml(badHtml)) {
                                                    lastBadHtml = badHtml;
                                                }
                                                showToast(getString(R.string.unable_to_read_track_info));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onContentTypeError(int statusCode, String errorMessage, TrackInfo filled, String contentType, byte[] bytes) {
                                    trackInfoTask = null;
                                    removeDialog(GETTING_INFO_DIALOG);
                                    if (errorMessage != null && !"".equals(errorMessage)) {
                                        showToast(errorMessage);
                                    } else if (contentType != null && !"".equals(contentType)) {
                                        showToast(getString(R.string.error_unknown_content_type_servechat, contentType));
                                    } else {
                                        showToast(getString(R.string.error_unknown_content_type));
                                    }
                                }
                            };
                            // Stored before execute so that cancelling the progress dialog can
                            // stop it; the URI is its only argument.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A URI that equals lastBadHtml, or is null, gets the dialog straight
                            // away with empty stream info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        RemoteMetadataTask.MetadataTaskCallback callback = new RemoteMetadataTask.MetadataTaskCallback() {
                            // Each non-empty field from the metadata overwrites the item's; null
                            // or empty fields keep what the item already had.
                            @Override
                            public void onDoneReadingHtml(TrackInfo trackInfo) {
                                if (trackInfo.title != null && !trackInfo.title.equals("")) {
                                    item.title = trackInfo.title;
                                }
                                if (trackInfo.artist != null && !trackInfo.artist.equals("")) {
                                    item.artist = trackInfo.artist;
                                }
                                if (trackInfo.album != null && !trackInfo.album.equals("")) {
                                    item.album = trackInfo.album;
                                }
                                if (trackInfo.year != null && !trackInfo.year.equals("")) {
                                    item.year = trackInfo.year;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onError(final int statusCode, final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            // A non-empty debug message is shown as it is;
                                            // otherwise the status code goes into the
                                            // error_creating_media_player text.
                                            String debugMessage = trackInfo.debugMessage;
                                            if (debugMessage != null && !"".equals(debugMessage)) {
                                                showToast(debugMessage);
                                            } else {
                                                showToast(getString(R.string.error_creating_media_player, statusCode));
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read through a file descriptor. Example: folder music and URI
                        // a.mp3 open music/a.mp3; with no folder the URI is used alone. openFd
                        // throws IOException when the asset cannot be opened, and that is reported
                        // with code 0.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            showToast(getString(R.string.error_creating_media_player, 0));
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, an error with code 0 is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                                showToast(getString(R.string.error_getting_track_info, 0));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone
     * service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the list's folder and the sound type, and SetRingtoneReceiver listens for
     * its result broadcasts.
     */
    private void setSystemSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; notification and alarm sounds do not.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Builds title (artist, album, year) from the parts present, then appends the URI after a
     * space when it is a web URI. Example: title T, artist A, no album and year Y give T (A, Y).
     * With no title, the URI alone is used. The result is always wrapped in listening_to, even
     * when the text is empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a web URI is always preceded by a space.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches by view id. Play, pause and stop are sent to the service only when it is
     * connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or index 0 when there is no list.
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
            // While the service plays this list it steps the track. Otherwise only the list's own
            // cursor moves and the rows are redrawn; without a list, a toast reports that.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (getRepeatMode()) {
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
     * Asks the manager service to load the saved JSON list no older than the given age; it answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.action.LOAD", null,
            this, Audio272395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272395_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.action.SAVE", null,
            this, Audio272395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio272395_playlist.json");
        // The manager takes the list from its static current playlist, not from the intent, so the
        // list must be set before the service is started.
        Audio272395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayingState(boolean playing) {

        // Playing counts only when the service plays this list. With both buttons present, exactly
        // one is visible: pause while playing, play otherwise.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any other mode
     * reset the shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain one, both tinted primaryColor.
     * OFF and any other value show the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused through setText.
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

    private int controlsBackgroundColor;

    /**
     * The view is looked up once and cached; if it is missing, the call changes nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView totalTimeView;

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Mirrors the text last shown in the title line. It is saved in the instance state and
     * compared with the no_track text to tell a real title from the placeholder.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private SyncCacheTask syncTask;

    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starts a fresh sweep of the cache records against the files and the playback state,
     * replacing one still running.
     */
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new SyncCacheTask();
        // doInBackground reads the playlist and both services through this reference.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Raw AsyncTask whose doInBackground returns a Boolean saying whether any cache record
     * changed. onPostExecute then redraws the list unless the task was cancelled.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio272395 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean redraw = (Boolean) result;
            if (!isCancelled() && redraw && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            final Playlist playlist = activity.playlist;
            boolean redraw = false;
            // With the audio service connected, the sweep also reconciles playback states and
            // re-queues downloads; without it, only the cached flags are checked against the
            // files. Nothing changes when the list or the cache service is missing.
            if (playlist != null && activity.audioCacheService != null) {
                boolean hasNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item is compared against when the service plays another list.
                    AudioItem currentItem = AudioItem.empty();
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when its file no
                                // longer exists. Example: fileName x.mp3 missing at getCachePath
                                // gives setFlag(uri, false) and a redraw. A record without a file
                                // name also loses the flag.
                                if (cacheItem.cached) {
                                    boolean keep = false;
                                    // A kept download stays kept only while its file still exists.
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File onDisk = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        keep = onDisk.exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        redraw = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = false;
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File onDisk = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        keep = onDisk.exists();
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    redraw = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resubmitted only when NetworkState allows
                                // downloading and the item is downloadable and not a live stream.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) &&
                                    (!playingThisPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    redraw = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. In
                            // any other state this step is skipped without requesting a redraw.
                            if (playingThisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                redraw = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, a row requests a redraw only when its cached flag
                    // was cleared or a DOWNLOADED record was flagged or reset. Kept files and all
                    // other states move on to the next row.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keep = false;
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File onDisk = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        keep = onDisk.exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setFlag(uri, false);
                                    } else {
                                        // A flagged record whose file still exists needs nothing
                                        // and is skipped.
                                        continue;
                                    }
                                } else {
                                    boolean keep = cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED;
                                    if (!keep) {
                                        // Records that are neither flagged nor DOWNLOADED are
                                        // skipped.
                                        continue;
                                    }
                                    keep = false;
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File onDisk = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        keep = onDisk.exists();
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                redraw = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return redraw;
        }
    }

    /**
     * Drops every broadcast unless the service plays this list, which includes every broadcast
     * before the service first connects.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(name);
                // Paused shows play and starts the blink. Stopped zeroes the seek bar and time,
                // shows play, stops the blink and blanks a real title. Preparing shows the
                // now-playing text with the pause button and zeroed progress. Playing refreshes
                // all controls.
                switch (newState) {
                    case Paused:
                        setPlayingState(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingState(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        setPlayingState(true);
                        stopBlink();
                        break;
                }
                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache records follow the new playback state.
                startCacheSync();
            } else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updateControls has found the seek bar again
                // after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // real title already showing is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line.
                String message = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks up the seek bar afresh on each call. If this list is playing, it enables the bar,
     * fills duration, position, times and title from the service, starts the once-a-second updater
     * while playing, and installs the seek listener. Otherwise it resets everything to zero, shows
     * the no_track text and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playingThis = audioService != null &&
                isPlayingThisPlaylist();
            if (playingThis) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none has been set, the
                    // placeholder is showing, or the cached title view was dropped.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00.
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
                        // progressUpdater reposts itself every second for as long as the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only while this list is still playing
                        // at that moment; the elapsed label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayingState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Stops the blinking and leaves the elapsed time shown. */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the service position every second. A position of -1 goes to setProgress, which
     * ProgressBar clamps to 0, and the label shows 0:00. The chain ends when the service stops
     * playing or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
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
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label and flips blinkVisible, which makes the
     * label blink. It is started when playback of this list is paused and stopped through
     * stopBlink.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to ActivityHelper with the material feature key.
        return featureChecker.isReachable(this, "material");
    }

    private static ActivityHelper featureChecker = new ActivityHelper();
    private static boolean defaultEnabled = true;

    /**
     * Any cache status broadcast redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
