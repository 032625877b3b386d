/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through in-process local broadcasts. Callers send intents carrying an action and extras.
 * IntentService hands them one at a time to onHandleIntent on a worker thread, while a CANCEL
 * intent is caught earlier in onStartCommand on the main thread so it can flag the job already
 * running. Each job records its progress with setStatus, which writes the status name to shared
 * preferences so readStatus and the is... helpers can query it from any context. A successful load
 * or expand replaces the static current playlist and hands a playlist to AudioService before the
 * broadcast goes out.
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

public class Audio614940_PlaylistManager extends IntentService {

	// =====================================================================
	// Constants
	// =====================================================================

	// The start of actions specific to this service.
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager.";
	}

	// Actions for communicating with other application components.
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager."
			+ "action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager."
			+ "action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager."
			+ "action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager."
			+ "action.CANCEL";

	// Broadcasts for replying to an activity or fragment.
	public static final String BROADCAST_BASE = "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager."
			+ "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+ "PLAYLIST_SAVED";

	// Extra data on intents sent by the application.
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "FILENAME";
	/**
	 * A LOAD intent without this extra gets 24*60*60*1000 = 86,400,000 ms (one day); zero or a
	 * negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "MAX_AGE_MILLISECS";
	/**
	 * The four _RES_ID extras name string-array resources read by EXPAND; a missing extra yields
	 * id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string, as worked out in the EXPAND
	 * branch.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "SAVE_AFTER_EXPANDING";

	// Extra data on intents sent to the application by the PlaylistManager
	// service.
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app734710.PlaylistManager.extra."
			+ "STATUS";

	/**
	 * The same file name is used by storeStatus for writing and by readStatus for reading, so both
	 * sides must keep it identical.
	 */
	private static final String PREF_FILE_NAME = "com.mivorio.dev661033.app734710.Audio614940.PlaylistManager";

	private static final String PREF_STATUS_NAME = "STATUS";

	// =====================================================================
	// Fields
	// =====================================================================

	// Local broadcast manager used to send results back to the listeners.
	private LocalBroadcastManager localBroadcastManager;

	// The current status of the playlist loading or expanding task. It is saved
	// directly into the shared preferences by calling setStatus.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a cancel action has been received.
	private volatile boolean cancelled;

	// The current loader and expander tasks, kept so that they can be cancelled.
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// =====================================================================
	// Static variables
	// =====================================================================

	// The most recently loaded or expanded playlist, shared by all
	// activities.
	private static Playlist loadedPlaylist;

	// =====================================================================
	// Static methods
	// =====================================================================

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		// Called from onHandleIntent on the worker thread after a successful load or expand; being
		// static, the value outlives this service instance.
		loadedPlaylist = playlist;
	}

	// Returns the current playlist, or null if none has been set.
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	// =====================================================================
	// Construction and initialisation
	// =====================================================================

	public Audio614940_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio614940_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast below goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is skipped, so stopping the service does not mark its
		// loader cancelled; loading and a pending or running expander are cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here because onStartCommand runs on the main thread at once, while
			// intents queued for the worker wait behind the running job. Once set, cancelled stays
			// true for this instance, so later LOAD and EXPAND intents it handles report
			// cancellation.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so clients polling isLoadingOrExpanding can see the job
				// while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sends 0 here, which disables the staleness check in
				// loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// && binds tighter than ||, so this is true when the cancel flag is set or
					// either worker reports cancelled; the expander may be one left over from an
					// earlier EXPAND in this instance.
					if (cancelled || playlistLoader != null
							&& playlistLoader.isCancelled() || playlistExpander != null
							&& (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Notify the status and the filename that could not
						// be loaded
						Intent broadcast = new Intent();
						// The status sent is whatever loadPlaylist last set, such as STALE or
						// NOT_FOUND; it stays LOADING if the loader failed without throwing.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the playlist from the last successful load or expand; with
				// none, an error is broadcast with neither filename nor id.
				final Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = existingPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false; a null filename still reads the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field before use so onStartCommand and onDestroy can cancel
						// it from another thread.
						playlistExpander = new Playlist.PlaylistExpander(
								existingPlaylist.id, existingPlaylist.name);
						if (playlistExpander != null) {
							final String[] trackFiles = resources
									.getStringArray(filesResId);
							final String[] trackTitles = resources
									.getStringArray(titlesResId);
							final String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander expander = playlistExpander;
							expander.fileLocation = existingPlaylist.filesLocation;
							expander.descriptionLocation = existingPlaylist.descriptionsLocation;
							expander.titleLocation = existingPlaylist.titlesLocation;
							expander.trackTypeLocation = existingPlaylist.trackTypesLocation;
							expander.className = existingPlaylist.className;
							playlist = expander
									.expand(trackFiles, trackTitles,
											trackDescriptions, trackTypes)
									.build();
						}
					}
				}
				// Cancellation is checked after expand returns, so a cancel during expansion
				// discards the result even when build produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					// Order here is status, AudioService, broadcast, then the optional save; a
					// save overwrites status with SAVED or ERROR_SAVING and sends its own
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the unexpanded playlist to the audio service.
					AudioService.onPlaylistExpanded(existingPlaylist);

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}

					// If saving after expanding, store the playlist into the
					// file 'filename'.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current; with none, savePlaylist falls through
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - this is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the loader succeeds and the file is fresh enough; every other
	 * path returns null and leaves the reason in status. The loader goes into the field before
	 * load so a cancel can reach it during the read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before the load, so time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example with a limit of 86,400,000: a file modified 90,000,000 ms ago has
					// age above the limit, so STALE and no read; a negative age, from a
					// modification time after now, is also STALE.
					final long age = now - playlistLoader.lastModified;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the EXPAND path reaches this method without passing the SAVE
			// branch, and onDestroy checks SAVING to leave a save running.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load in this instance, so a cancel now targets
			// the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcasts and the stored copy feeds readStatus, so both are updated
	 * together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS_NAME, newStatus);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit blocks the worker thread until the value is written, instead of writing
				// in the background as apply would.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf rebuilds the enum from
	 * the stored name and throws IllegalArgumentException if it matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper client) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = client.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_NAME)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_NAME,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read only the persisted status, so any ContextWrapper in the app can call them
	 * without a running service.
	 */
	static boolean isExpanding(ContextWrapper client) {
		return readStatus(client) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper client) {
		PlaylistStatus status = readStatus(client);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper client) {
		PlaylistStatus status = readStatus(client);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The explicit class targets this service; max age 0 means the file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio614940_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
