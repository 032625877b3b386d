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
 * Runs as an IntentService, so LOAD, EXPAND and SAVE requests are handled one at a time on a
 * worker thread, in the order they arrive. Results go out only as local broadcasts, and the status
 * is also written to shared preferences.
 */
public class Audio479565_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app734710.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFS_FILENAME = "com.mivorio.dev661033.app734710.Audio479565.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// The most recently loaded or expanded playlist, shared with other classes.
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio479565_PlaylistManager() {
		super("Audio479565_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Here, we're being stopped.
		// We should stop anything we're doing.
		// Are we loading?
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Am I expanding?
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Interrupt our current task.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop this service.
				stopSelf();
			}
		}
		// Every intent, including the cancel request, still goes to the superclass, so each one is
		// queued; the queued cancel reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set our status to LOADING now.
				setStatus(PlaylistStatus.LOADING);
				// Load the name of the file to load.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Load the maximum age of the playlist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				// If we don't have a filename, we can't load anything.
				if (filename != null && !"".equals(filename)) {
					// Load, build and return the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Depending on how it went, we may or may not have interrupted this process.
					// Did it complete?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// We were cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast the error.
						sendErrorBroadcast(filename, null);
						// The cancel check comes before the null check, because a cancelled load
						// also returns null and must be reported as cancelled, not as not loaded.
						return;
					} else if (playlist == null) {
						// Broadcast an intent to say that our playlist was not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here comes from loadPlaylist, for example NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell the reasons apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					} else if (playlist != null) {
						// Save the playlist for others to use.
						Audio479565_PlaylistManager.setCurrentPlaylist(playlist);
						// Let AudioService know.
						AudioService.onPlaylistLoaded(playlist);
						// Broadcast an intent to say that our playlist has been loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// We were given an invalid filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast the error.
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set our status to EXPANDING now.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the currently loaded playlist.
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The id is read before the expansion, so error broadcasts can still name the
					// source playlist even if the expander fails.
					String originalPlaylistId = loadedPlaylist.id;
					// Get the inflation resource IDs.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the saved filename for later.
					String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string check. In that case savePlaylist
					// still rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedPlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Our built playlist.
					Playlist newPlaylist = null;
					// Run the expander.
					if (cancelled) {
						// Our request to load was cancelled. Therefore, our request to expand must also be
						// cancelled.
						// Set our status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error.
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						// If our playlist is valid, expand it.
						// Get our resources to extract the arrays with.
						Resources resources = getResources();
						if (resources != null) {
							// Create our expander.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								// Inflate our arrays.
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// Add them to the expander.
								expander.files = loadedPlaylist.sourceFiles;
								expander.titles = loadedPlaylist.sourceTitles;
								expander.descriptions = loadedPlaylist.sourceDescriptions;
								expander.types = loadedPlaylist.sourceTypes;
								expander.className = loadedPlaylist.className;
								// Call the expander.
								newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Cancellation is checked before the result, because a cancelled expander can
					// still return a partly built playlist.
					if (expander != null && expander.isCancelled()) {
						// The expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error.
						sendErrorBroadcast(null, originalPlaylistId);
						return;
					} else if (newPlaylist != null) {
						// Set our status.
						setStatus(PlaylistStatus.EXPANDED);
						// Let AudioService know.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						// Share the playlist.
						if (newPlaylist != null) {
							// Save the playlist for others to use.
							Audio479565_PlaylistManager.setCurrentPlaylist(newPlaylist);
							// Broadcast an intent to say that our playlist has been expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Do we need to save this now?
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, savedPlaylistFilename);
						}
						return;
					} else {
						// The playlist couldn't be expanded for some reason.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast the error.
						sendErrorBroadcast(null, originalPlaylistId);
						return;
					}
				} else {
					// There is no loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast the error.
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set our status.
				setStatus(PlaylistStatus.SAVING);
				// Use the currently loaded/expanded playlist and save it to the given filename.
				Playlist playlistToSave = getCurrentPlaylist();
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(playlistToSave, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. This is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the given playlist and ensures that it is recent enough for use. Unlike other response-handling
	 * methods, this does not broadcast response messages.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create a loader for our playlist.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// We have a loader! Load the playlist.
			try {
				// Remember our current time.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Was the load cancelled or did it fail?
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// How long ago was that?
				long playlistAge = now - loader.lastModified;
				// Are we allowed to use the age?
				if (maxAgeMillis > 0) {
					// Is the playlist more recent and less out-of-date than we want?
					if (playlistAge < 0 || playlistAge > maxAgeMillis) {
						// Return null. We can't use the playlist we've loaded.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// We've loaded the playlist.
				// We'll use the loader to build our playlist.
				Playlist playlist = loader.read(this);
				// Set our status.
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (FileNotFoundException e) {
				// Set our status.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				// Set our status. We'll also print some debug information.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Saves the given playlist to the given filename, sending out appropriate broadcasts.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		// We only want to save the playlist if we actually have one.
		if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {
			// We need to make sure we don't try and do any other processing at this point.
			setStatus(PlaylistStatus.SAVING);
			// Stick the playlist into a loader and save it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			// We need a loader!
			if (loader == null) {
				return;
			}
			// We have a loader. Write to the file.
			try {
				// Save the playlist.
				loader.save(this, filenameToSave);
				// Set our status.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast an intent to say that our playlist has been saved.
				sendSavedBroadcast(filenameToSave);
				return;
			} catch (IOException e) {
				// Print some information to the console.
				e.printStackTrace();
			}
		}
		// Set our status and broadcast an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filenameToSave, null);
	}

	/**
	 * Sets and saves the current PlaylistManager status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Save the new status in a field in this object.
		status = newStatus;
		// Save it to preferences.
		saveStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Saves a status to preferences.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// Save the new status to preferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// The write is synchronous, so another component calling loadStatus right after
				// sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Loads the current PlaylistManager status from the preferences file.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		// Load the status from preferences.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String savedStatusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant.
			savedStatus = PlaylistStatus.valueOf(savedStatusString);
		}
		return savedStatus;
	}

	/**
	 * Returns whether the PlaylistManager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an Intent to load a given filename without a maximum age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio479565_PlaylistManager.class);
		intent.putExtra(Audio479565_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(Audio479565_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends a broadcast to other activities that the playlist has been saved.
	 */
	private void sendSavedBroadcast(String filenameToSave) {
		// Broadcast an intent to say that our playlist has been saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSave);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends a broadcast to other activities that an error has occured while loading/expanding
	 * or saving.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Broadcast an intent to say that an error has occurred.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add as much information as we currently have.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
