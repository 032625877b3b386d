/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and persists a status name in private shared
 * preferences, which readStatus and its helpers read back. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE then read, so those actions only have a
 * playlist after a load or a call to setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets the volatile cancelled flag and marks the
 * active loader and expander cancelled; the worker checks these marks after loading or expanding.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272396_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME";
    /**
     * LOAD reads this with a default of 86400000 ms (24 hours) when it is absent; loadPlaylist
     * treats zero or a negative value as "accept any age".
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev661033.app734710.Audio272396.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The preference file holds only the last status, under KEY_STATUS; setStatus writes it and
     * the static readStatus reads it, so the status can be checked without a service instance.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev661033.app734710.Audio272396.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * These are volatile because the worker thread replaces them in loadPlaylist, savePlaylist and
     * EXPAND, while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by CANCEL; nothing in this class clears it, so it lasts for the life
     * of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; the next EXPAND or SAVE uses whatever is left here.
     */
    private static Playlist currentPlaylist;

    public Audio272396_PlaylistManager() {
        super("Audio272396_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio272396_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent runs, and used by every broadcast this service sends.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so destroying the service does not
        // mark a running save cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                // Stop the pending load or save.
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because onHandleIntent takes intents one at a
        // time and a queued cancel would only run after the work it is meant to stop. The intent
        // is still passed to super, so it is also queued and reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing or empty name is reported as ERROR_LOADING; a null name is left out of
                // the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns and covers the global
                    // flag and both workers; if any of them is set, the result becomes
                    // CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                result.putExtra(EXTRA_FILENAME, fileName);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(result);
                            }
                        } else {
                            // A null playlist without cancellation leaves the status that
                            // loadPlaylist set: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
                            // when the loader failed. Its name goes out as EXTRA_STATUS so
                            // receivers can tell these apart.
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist; if nothing was loaded, the else
                // branch reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not the empty string. A
                    // null filename passes this test but is then turned down inside savePlaylist,
                    // which reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is read once here; a cancellation that arrives during expansion is
                    // seen afterwards through playlistExpander.isCancelled instead.
                    final boolean cancelledAtStart = cancelled;
                    if (cancelledAtStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Each request gets a new expander, which copies the original's id and
                            // name plus the five settings below. The expander then expands the
                            // four parallel string arrays from resources and builds the result.
                            playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.baseUrl = original.baseUrl;
                                playlistExpander.userAgent = original.userAgent;
                                playlistExpander.cacheDir = original.cacheDir;
                                playlistExpander.charset = original.charset;
                                playlistExpander.className = original.className;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcomes are checked in this order: cancelled at start, cancelled during
                    // expansion, success, and otherwise ERROR_EXPANDING.
                    if (cancelledAtStart) {
                        // Already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while currentPlaylist and
                        // the broadcast id come from the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves to
                        // SAVING and on to SAVED or ERROR_SAVING, and receivers get a second
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist or a
                // null or empty name ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A new loader for each call replaces playlistStore, so a cancel from onStartCommand
        // reaches the loader that is actually in use.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // now is taken before load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        long age = now - playlistStore.lastModified;
                        // With maxAge 86400000, a file modified 1 hour earlier has age 3600000 and
                        // is read as FRESH; a file 25 hours old, or one whose lastModified lies in
                        // the future (negative age), is STALE and returns null. A cancelled or
                        // failed loader skips both branches, so the status stays LOADING.
                        if (maxAgeMilliSecs <= 0 || (age > -1 && (age > -1 && age <= maxAgeMilliSecs))) {
                            playlist = playlistStore.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        // A null playlist or a null or empty name skips the save entirely and falls through to
        // ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                // SAVED and its broadcast happen only when save returns without an IOException;
                // otherwise saved stays false.
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set before persisting so that broadcastError reads the new value; commit writes
     * the preferences synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    /**
     * Starts as UNKNOWN for each new service instance. onDestroy and the broadcasts use this
     * in-memory copy, while the static readers use the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // The stored name is turned back into the enum with valueOf; a missing file or key
            // gives UNKNOWN.
            return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers reflect the last persisted status, so they stay true if the service ends
     * mid-work, until a new status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio272396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age for loads started through
        // this intent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure happened; filename and id are
        // added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
