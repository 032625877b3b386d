/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome through local broadcasts, and keeps the latest playlist in a static field that other
 * classes read and set. onHandleIntent dispatches by action: loads go through loadPlaylist with a
 * PlaylistLoader and an age check, expansion builds a new playlist from four string-array
 * resources through a PlaylistExpander, and saves go through savePlaylist. Each phase change
 * passes through setStatus, which records it in a volatile field and in private SharedPreferences,
 * so readStatus and the is… helpers can query it from other components. A cancel intent is caught
 * in onStartCommand on the main thread, so it can flag the running loader or expander before the
 * queued work reaches it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio272390_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty; a successful load or expand replaces it, and save and expand read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread replaces it on each load or save, while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared afterwards, so any later load or expand handled
     * by the same instance also reports itself cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.action.EXPAND";

    /**
     * Every action and broadcast string in this class starts with this prefix, so a receiver can
     * match them all by prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio272390_PlaylistManager() {
        super("Audio272390_PlaylistManager");
        
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every send method uses this broadcaster, and onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so a save still writing is not marked
        // cancelled; a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the current job; the intent still goes to
        // super, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the loader and the expander, then stop
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load a playlist from a file
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is 86400000 ms, one day; createLoadIntent passes
                // 0, which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name ends in ERROR_LOADING without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after loading returns, so a cancel that arrives mid-load is caught
                    // here; an expander left from an earlier expand in this instance also counts
                    // if it was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before AudioService is told and
                            // before the broadcast, so a receiver calling getCurrentPlaylist sees
                            // the new one; status stays FRESH as loadPlaylist set it.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            loadedIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist from string array resources
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playListId = playlist.id;
                // All four extras must name existing string-array resources;
                // Resources.getStringArray throws NotFoundException for an id such as the default
                // 0.
                final int fileNamesResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off, but a missing one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander replaces the field for each request, so a cancel from
                        // onStartCommand reaches the one now running; the metadata copied below
                        // carries over to the built playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] fileNames = res.getStringArray(fileNamesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.className = playlist.className;
                            expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Also catches a cancel from onStartCommand that arrived while expand was
                // running.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playListId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist as it was before expansion, while
                    // currentPlaylist and the broadcast id come from the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs in the same worker call, so status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING, and the saved or error broadcast follows the
                    // expanded one.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playListId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save the current playlist to a file
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; a null playlist or a null or empty
                // file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME"));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the file, then reads it only if it is fresh enough. Example: with maxAge 86400000 and
     * a file last modified 90000000 ms before now, age exceeds maxAge, so status becomes STALE and
     * null is returned without reading. A negative age, a modification time after now, is also
     * stale, and a maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, null is returned and
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.lastModified;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each failure (null playlist, null or empty file name, or IOException) falls through to
     * ERROR_SAVING and an error broadcast; only success returns early. The new loader replaces the
     * field, so a cancel during the save targets it unless onDestroy sees SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        sendSavedBroadcast(fileName);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The field feeds the STATUS extra of sendErrorBroadcast, and the preference lets readStatus
     * see the same value from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the last value setStatus
     * wrote, which persists after the service is gone.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This helper and the two below read the stored status, so they answer even while the service
     * is not running, reflecting the last status written.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the maximum age to 0, so loads started from this intent skip the staleness check.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio272390_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The STATUS extra comes from the current field, so setStatus must run first; the file name
     * and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String fileName, String playListId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev661033.app734710.Audio272390.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            i.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", fileName);
        if (playListId != null)
            i.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID", playListId);
        broadcaster.sendBroadcast(i);
    }
}
