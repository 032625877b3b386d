/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand, so they can flag the loader and expander
 * already in use. Each step records progress through setStatus, which updates the volatile status
 * field and a copy in private shared preferences; readStatus and the is... helpers read that copy
 * from other components without a service instance. Results go out as local broadcasts whose
 * actions all start with getActionPrefix(). A loaded or expanded playlist is also kept in the
 * static current playlist, which expand and save requests read, so those need an earlier
 * successful load or a setCurrentPlaylist call.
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
 * Allows main UI thread to quickly return from loading and expanding playlists by implementing loading and expanding in a background
 * service.  Interacts with clients by local broadcast intents and a status value kept in shared preferences.
 */
public class Audio272391_PlaylistManager extends IntentService {
    /**
     * The default age out for playlists in milliseconds (i.e. 24 hours).  Playlists must be newer than this to be loaded.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it is shared by every instance and static caller and outlives the service object;
     * it is written after a successful load or expand and read as the source for expansion and
     * saving.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call; cancel and onDestroy stop it only by
     * writing its state field, and no thread is interrupted.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each expand request and null until the first one.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a cancel request and never cleared within this instance, so loads and expands still
     * queued behind the cancel report cancellation instead of results.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio272391_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio272391_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio272391_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load still in progress (but not a save) and stop a running expansion
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // The full action is the shared prefix plus "action.CANCEL", the same string
            // onHandleIntent later matches and ignores.
            if ((action != null) && getActionPrefix().concat("action.CANCEL").equals(action)) {
                cancelled = true;
                // Cancel requests arrive here rather than in onHandleIntent() so they can stop work already running on the worker thread
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf is requested only after both workers are flagged; the cancel intent is
                // still queued by the super call below.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (getActionPrefix().concat("action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get the extra data for the action
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME");
                // A missing extra means 24 hours (86,400,000 ms); createLoadIntent sends 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails at once; with a null name the error broadcast carries
                // no filename extra.
                if ((filename == null) || (filename.equals(""))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist both returns the playlist and leaves the status at FRESH,
                    // STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // don't send a completion message if we've cancelled the loading process
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        // Notify about the loaded (but not yet expanded) playlist
                        if (playlist != null) {
                            Intent intentResponse = new Intent();
                            intentResponse.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before AudioService is told and before
                            // the broadcast goes out, so receivers calling getCurrentPlaylist see
                            // the new one.
                            setCurrentPlaylist(playlist);
                            AudioService.onPlaylistLoaded(playlist);
                            intentResponse.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", filename);
                            intentResponse.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentResponse);
                        } else {
                            Intent intentResponse = new Intent();
                            intentResponse.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is whatever loadPlaylist left, for example
                            // STALE or NOT_FOUND, telling receivers why no playlist came back.
                            intentResponse.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS", status.name());
                            intentResponse.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intentResponse);
                        }
                    } else {
                        // A cancel from either the service flag or a worker's own state discards
                        // any loaded result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = Audio272391_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // The four resource ids name string arrays that are read below and handed to
                    // the expander in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME");
                    // savePlaylist itself turns a null name into ERROR_SAVING, so only the empty
                    // name is screened here.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A cancel that arrived before expansion starts ends the request here without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final android.content.res.Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the base playlist's id and name, and the
                            // lines below copy the rest of its metadata so the expanded playlist
                            // matches the base.
                            playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistBuilder != null) {
                                final String[] expandedFiles = resources.getStringArray(filesResId);
                                final String[] expandedTitles = resources.getStringArray(titlesResId);
                                final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = basePlaylist.description;
                                playlistBuilder.category = basePlaylist.category;
                                playlistBuilder.author = basePlaylist.author;
                                playlistBuilder.artwork = basePlaylist.artwork;
                                playlistBuilder.className = basePlaylist.className;

                                // A null result from build falls through to ERROR_EXPANDING below.
                                playlist = playlistBuilder.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }

                    // Don't send completed notification if cancelled
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // A cancellation wins over any result the expander produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the base playlist, while the expanded one replaces
                        // the current playlist below.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        // Notify about the expanded playlist.
                        if (playlist != null) {
                            Intent intentResponse = new Intent();
                            intentResponse.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intentResponse.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentResponse);
                        }
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to the requested file
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Otherwise, error expanding, send out generic error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (getActionPrefix().concat("action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the requested file
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing name ends in an ERROR_SAVING broadcast from
                // savePlaylist.
                savePlaylist(Audio272391_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
                // Nothing to do, cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Builds a fresh loader, loads the file and checks its age before reading it. Age is now minus
     * the loader's lastModified, with now taken before the load. Example: with the 24-hour limit
     * (86,400,000 ms), a file modified 25 hours earlier has age 90,000,000, which is over the
     * limit, so the status becomes STALE and null is returned. A negative age, from a timestamp
     * later than now, is also STALE unless the check is off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A load that was cancelled or failed without throwing returns null from the end
                // of the method and leaves the status at LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.lastModified;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        Playlist playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException filenotfound) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader and saves it to the file. On success it sets SAVED and
     * sends PLAYLIST_SAVED; a null playlist, a null or empty name, or a caught IOException all end
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel can reach it, while onDestroy leaves it alone as
            // long as the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error tail below.
                return;
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so other components see the same status
     * as this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new value is visible to readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the constant name
     * that saveStatusPreference wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev661033.app734710.Audio272391.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * These helpers read the stored preference rather than the field, so any component with a
     * context can ask without reaching the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(getActionPrefix().concat("action.LOAD"), null,
                context, Audio272391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check, so the file loads whatever its age.
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the field, so callers set the status before calling; filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix().concat("broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build their strings the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app734710.Audio272391.PlaylistManager.";
    }
}
