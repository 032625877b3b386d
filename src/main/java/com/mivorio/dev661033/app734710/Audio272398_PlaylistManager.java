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
 * An {@link IntentService} that loads and expands playlists and saves them
 * to files. Requests are queued and processed one at a time on the
 * service's worker thread, and results are reported through local
 * broadcasts. A load or expand in progress can be cancelled with
 * {@link #ACTION_CANCEL}.
 */
public class Audio272398_PlaylistManager extends IntentService {

	/**
	 * Get the prefix shared by the actions and broadcasts of this service.
	 *
	 * @return The prefix string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app734710.Audio272398.PlaylistManager.";
	}

	/**
	 * Extra keys use a different prefix from actions and preferences, so senders must build keys
	 * from these constants rather than from getActionPrefix().
	 */
	private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev661033.app734710.PlaylistManager.extra.";
	/**
	 * Name of the shared preferences file that holds the status, so getStatus() can read it from
	 * any ContextWrapper without a running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app734710.Audio272398.PlaylistManager";

	/** Action to load a playlist. Must also pass a filename through
	 *  the {@link #EXTRA_FILENAME} extra. The maximum acceptable age of a
	 *  saved playlist in milliseconds can also be passed in the
	 *  {@link #EXTRA_MAX_AGE_MILLISECS} extra. Any saved playlist older than
	 *  this amount will be deemed stale and not considered loaded.
	 *  Defaults to 1 day if not provided.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Action to expand the loaded playlist. Must also pass the resource IDs
	 *  of the files, titles, descriptions and track types arrays via the
	 *  {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
	 *  {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}
	 *  extras. To save the expanded playlist afterwards, pass the filename
	 *  via the {@link #EXTRA_FILENAME} extra and set the
	 *  {@link #EXTRA_SAVE_AFTER_EXPANDING} extra to true.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Action to save the loaded playlist to a file. Must also pass a filename
	 *  through the {@link #EXTRA_FILENAME} extra. */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Action to cancel an in-progress load or expand operation. */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Broadcast when a playlist is successfully loaded. Will have the
	 *  {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras set. */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast when no playlist could be loaded. Will have the
	 *  {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} extras set. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast when a playlist is successfully saved to file.
	 *  Will have the {@link #EXTRA_FILENAME} extra set. */
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Broadcast when a playlist is successfully expanded.
	 *  Will have the {@link #EXTRA_PLAYLIST_ID} extra set. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast when an error occurs or an operation is cancelled. Will have
	 *  the {@link #EXTRA_STATUS} extra set, and depending on the context, the
	 *  {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras may also
	 *  be set. */
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/** Extra holding the resource ID of the playlist files string array.
	 *  Used with {@link #ACTION_EXPAND}. */
	public static final String EXTRA_FILES_RES_ID =
			INTENT_EXTRA_PREFIX + "FILES_RES_ID";

	/** Extra holding the resource ID of the titles string array.
	 *  Used with {@link #ACTION_EXPAND}. */
	public static final String EXTRA_TITLES_RES_ID =
			INTENT_EXTRA_PREFIX + "TITLES_RES_ID";

	/** Extra holding the resource ID of the descriptions string array.
	 *  Used with {@link #ACTION_EXPAND}. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Extra holding the resource ID of the track types string array.
	 *  Used with {@link #ACTION_EXPAND}. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Extra to indicate that the expanded playlist should be saved
	 *  immediately after it is expanded. Used with {@link #ACTION_EXPAND}.
	 *  Defaults to false if not used. The filename is passed via the
	 *  {@link #EXTRA_FILENAME} extra. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Extra holding the filename to save or load a playlist from. */
	public static final String EXTRA_FILENAME =
			INTENT_EXTRA_PREFIX + "FILENAME";

	/** Extra holding the maximum age in milliseconds that a saved playlist
	 *  can reach before it is no longer valid. Defaults to 1 day if not
	 *  provided. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Extra holding the ID of the playlist a broadcast refers to. */
	public static final String EXTRA_PLAYLIST_ID =
			INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

	/** Extra holding the service status in the broadcasts sent
	 *  by the service. */
	public static final String EXTRA_STATUS =
			INTENT_EXTRA_PREFIX + "STATUS";

	// Set when a playlist is loaded or expanded.
	private static Playlist loadedPlaylist;

	// Internal fields
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and cancel this
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the life of this service instance, so every later load or
	 * expand reports a cancellation until the service is recreated.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written to preferences; error broadcasts read it, so set it before
	 * sending one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio272398_PlaylistManager() {
		// The worker thread's name, which makes it visible in thread dumps.
		super("Audio272398_PlaylistManager");
	}

	/*package*/
	static void setLoadedPlaylist(Playlist playlist) {
		// Static so that later LOAD, EXPAND and SAVE intents, and other instances of this service,
		// share one playlist.
		loadedPlaylist = playlist;
	}

	/* package */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During SAVING the loader is the writer created in savePlaylist(), so only a loader that is
	 * reading or parsing is cancelled here.
	 */
	@Override
	public void onDestroy() {
		// Stop a load that is still going on
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;

		// Similarly for expanding
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		// Called after the cancellations so any worker still running sees the CANCELLED state.
		super.onDestroy();
	}

	/**
	 * Called every time something uses {@link Context#startService(Intent)} on this
	 * service. As only one intent at a time gets handed to
	 * {@link #onHandleIntent(Intent)}, a cancel request is handled here so
	 * that a load or expand operation currently underway can be stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel must be caught here because onHandleIntent() would only see it after the
		// running load or expand has finished.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Set before the loader and expander are touched, so the worker sees the request even
			// if neither exists yet.
			cancelRequested = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;

			if (expander != null)
				expander.cancel();

			// Stops the service after the current intent, so intents still queued may not run.
			stopSelf();
		}

		// Always passed on, so a CANCEL intent still reaches onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle the load, expand, and save playlist actions passed in {@link Intent}.
	 *
	 * @param intent An intent containing one of the supported actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Playlist needs to be loaded
			if (ACTION_LOAD.equals(action)) {
				// Written to preferences first, so isLoadingOrExpanding() reports the load while
				// it runs.
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86400000 ms is one day; a value of 0 or less turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename is an error, and the broadcast carries the filename as
				// given, possibly null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);

				// A cancelled load reports a cancellation instead of a result
				if (!cancelRequested
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {

					// Only a successful load replaces the shared loaded playlist; a failed or
					// stale load leaves the previous one in place.
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							AudioService.onPlaylistLoaded(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status may be STALE or NOT_FOUND rather
						// than an actual error
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status at this point is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist().
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A load that finishes after a cancel is still thrown away, even if it
					// succeeded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is the statically held loaded one
				// rather than one passed in the intent.
				Playlist playlistToExpand = loadedPlaylist;
				String playlistId = null;
				if (playlistToExpand != null) {
					// Kept separately so error broadcasts after expanding still name the playlist
					// that was expanded.
					playlistId = playlistToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// A missing resource ID defaults to 0, which getStringArray() rejects by throwing
				// Resources.NotFoundException.
				int fileArrayResourceID = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesArrayResourceID = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResourceID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResourceID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a null filename is passed on and then
				// rejected by savePlaylist().
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// A cancel made before expanding starts skips the expander, so no expander
					// result is broadcast.
					sendErrorBroadcast(null, playlistToExpand.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Created before the arrays are read so that a cancel arriving during the
						// expansion can reach it.
						expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray(fileArrayResourceID);
							String[] titles = resources.getStringArray(titlesArrayResourceID);
							String[] descriptions = resources.getStringArray(descriptionsArrayResourceID);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResourceID);
							// Metadata is copied over from the loaded playlist so the expanded
							// playlist keeps its description, artwork, author and category.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.artwork = playlistToExpand.artwork;
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.className = playlistToExpand.className;
							playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Checked before the result is used so a cancelled expansion never replaces the
				// loaded playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Called with the playlist as it was before expanding, not with the expanded
					// result.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs only after the EXPANDED broadcast, so listeners hear of the expansion
					// before any SAVED or error broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; if it is null, savePlaylist() sends an
				// ERROR_SAVING broadcast.
				setStatus(PlaylistStatus.SAVING);
				// Save the statically held loaded playlist
				Playlist playlist = loadedPlaylist;
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

				// Cancelling an in-progress operation is handled directly
				// in the onStartCommand method.
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Load a saved playlist.
	 *
	 * @param filename         Filename of the playlist.
	 * @param maxAgeMillisecs  Maximum age in milliseconds that the saved
	 *                         playlist can reach to be considered fresh;
	 *                         0 or less disables the check. An older
	 *                         playlist sets the status to
	 *                         {@link PlaylistStatus#STALE} and is not
	 *                         returned.
	 * @return The loaded Playlist, if loaded successfully, otherwise null.
	 * The status will be set regardless.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field so that onStartCommand() and onDestroy() can cancel this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before reading so the time spent reading is not counted in the age.
				long nowTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {

					// Handling of potentially stale playlists
					long ageMilliseconds =
							nowTimestamp - loader.lastModified;
					// A timestamp in the future counts as stale too. Example: with a maximum of
					// 86400000, an age of 90000000 is stale, and so is an age of -5.
					if (maxAgeMillisecs > 0
							&& (ageMilliseconds < 0
							|| ageMilliseconds > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						// The playlist is built only once it has passed the age check, so a stale
						// file never reaches AudioService.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file gives NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save a playlist to a file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The filename to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the error broadcast below.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel in onStartCommand() during the save marks
			// this writer as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returns so the error status and broadcast below are skipped after a successful
				// write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Sets the status of the service and stores it in the shared
	 * preferences.
	 *
	 * @param status The status of this PlaylistManager service.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast reads the new value even if the write to
		// preferences fails.
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key,
							  PlaylistStatus status) {
		SharedPreferences sp =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously, so other components reading the preferences see
				// the status at once.
				ed.commit();
			}
		}
	}

	/**
	 * Get the last status of this service, as stored in the shared
	 * preferences.
	 *
	 * @param context A context wrapper used to access shared prefs.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				context.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		// valueOf() throws if the stored name no longer matches a PlaylistStatus constant.
		if (sp != null
				&& sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Check whether this service is currently expanding a playlist.
	 *
	 * @param context A Context wrapper from which to access preferences.
	 * @return true if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads preferences, so after a crash during an expand this can go on returning true until
		// a new status is written.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether this service is currently loading or expanding
	 * a playlist.
	 *
	 * @param context A Context wrapper from which to access preferences.
	 * @return true if a load or expand is currently underway.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether this service is currently saving or expanding
	 * a playlist.
	 *
	 * @param context A Context wrapper from which to access preferences.
	 * @return true if a save or expand is currently underway.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructs an intent to launch this service and load a
	 * playlist file.
	 *
	 * @param context  A Context from which the intent can directly access
	 *                 the service.
	 * @param filename The filename of the playlist.
	 * @return An intent that should be passed to startService.
	 */
	/*package*/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null,
						context, Audio272398_PlaylistManager.class);
		// A maximum age of 0 disables the staleness check
		intent.putExtra(
				EXTRA_FILENAME, filename);
		// Loads made through this helper accept a saved playlist of any age.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast reports the current
		// value.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
