/*
 * Runs playlist work for the app on the IntentService worker thread: it loads a playlist from a
 * file, expands the current playlist with tracks listed in string-array resources, and saves a
 * playlist to a file. Intents queue into onHandleIntent one at a time. A CANCEL intent is acted on
 * at once in onStartCommand on the main thread, which is why the cancel flag, loader, expander and
 * status fields are volatile. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so other components can poll it through the static readers. Results go out as
 * local broadcasts, and the static currentPlaylist holds the latest loaded or expanded playlist.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app734710.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app734710.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272395_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any single service instance and is read by the static
	 * accessors without a running service.
	 */
	static private Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistBuilder = null;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later operation handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Constructor
	 */
	public Audio272395_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio272395_PlaylistManager");
	}

	/**
	 * Set the given playlist as the current playlist.
	 * @param playlist Playlist to set as current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current playlist.
	 * @return Current playlist, or null if no playlist is available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error broadcast goes through this manager, so only receivers inside
		// this app process get them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so destroying the service does not mark a save that is
		// still running as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = PlaylistLoader.State.CANCELLED;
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
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while a long load or expand is still running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				//  Flag the operation as cancelled.
				cancelled = true;
				//  Cancel the loading if the loader is available.
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				//  Cancel the expansion if the expander is available.
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are still passed on and queued, and they reach the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted at once so isLoadingOrExpanding returns true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 is 86,400,000 ms, which is one day.
				// createLoadIntent passes 0 instead, which accepts data of any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					//  Don't go on if the playlist load was cancelled.
					if ((!cancelled) && (playlistLoader == null || (!playlistLoader.isCancelled())) && (playlistBuilder == null || (!playlistBuilder.isCancelled()))) {
						// A null result covers stale data, a missing file, an I/O error, a failed
						// or cancelled load, or a null read. The status loadPlaylist left (for
						// example STALE or NOT_FOUND) is what tells receivers which case it was.
						if (playlist != null) {
							//  Broadcast that the playlist has been loaded, and set it as the current playlist.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before AudioService and the
								// receivers are told, so anything they read through
								// getCurrentPlaylist is already the new one.
								setCurrentPlaylist(playlist);
								AudioService.onPlaylistLoaded(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							//  Broadcast that loading the playlist failed.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						//  The playlist load was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError sends the status that was just set, so receivers see
						// CANCELLED_LOADING.
						broadcastError(filename, null);
					}
				}
				else {
					//  Can't read a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a setCurrentPlaylist call during the expansion cannot
				// change which playlist is expanded or reported.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// The resource ids default to 0, so callers must supply all four. The arrays
					// are fetched unconditionally with getStringArray.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a name that is not empty. savePlaylist also
					// rejects a null name, and then reports ERROR_SAVING.
					final boolean writeOutputFile = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					//  Don't start a new operation if we've been cancelled.
					if (cancelled) {
						//  Broadcast the playlist expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					else {
						//  Expand the specified playlist.
						if (originalPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								//  Build the new, expanded playlist.
								final String playlistId = originalPlaylist.id;
								final String name = originalPlaylist.name;
								// Stored in the field, rather than a local, so that onStartCommand
								// and onDestroy can cancel it from the main thread while expand
								// runs.
								playlistBuilder = new PlaylistExpander(playlistId, name);
								if (playlistBuilder != null) {
									// The four arrays are read and passed together to expand, so
									// they are expected to line up entry by entry.
									final String[] files = resources.getStringArray(filesArrayResId);
									final String[] titles = resources.getStringArray(titlesArrayResId);
									final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
									final String[] types = resources.getStringArray(typesArrayResId);
									playlistBuilder.folder = originalPlaylist.folder;
									playlistBuilder.sourceFile = originalPlaylist.sourceFile;
									playlistBuilder.sourceName = originalPlaylist.sourceName;
									playlistBuilder.expandItems = originalPlaylist.items;
									playlistBuilder.className = originalPlaylist.className;
									playlist = playlistBuilder.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					//  If the operation was cancelled, broadcast something to this effect.
					//  Make sure we haven't been cancelled again before we get here.
					if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
						//  Broadcast that the playlist expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else {
						if (playlist != null) {
							//  Broadcast that the playlist expansion succeeded.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, and this happens before
							// currentPlaylist is replaced with the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							//  Save the expanded playlist if applicable.
							if (writeOutputFile) {
								// Saving happens after the EXPANDED broadcast. A save failure
								// sends a separate ERROR broadcast, but the expansion still counts
								// as done.
								savePlaylist(playlist, filename);
							}
						}
						else {
							//  Broadcast that the playlist expansion failed.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
				else {
					//  There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no playlist, so the error carries neither a filename nor a playlist
					// id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist so onDestroy sees SAVING and leaves the save alone.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING with this filename.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Load given Playlist.
	 * @param filename File containing Playlist to load.
	 * @param maxAgeMillisecs Playlist data older than this value is treated as stale and not returned. Pass 0 to accept data of any age.
	 * @return Playlist that was loaded, or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				//  Don't go on if the loading was cancelled / interrupted.
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					// For example, a file last modified 2 hours before the start has an age of
					// 7,200,000 ms, within the default of one day, so it is read and marked FRESH.
					// At 25 hours old it is STALE.
					final long age = currentTimeMillis - playlistLoader.lastModified;
					// A negative age, from a lastModified later than the start time, counts as
					// stale unless maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						//  Yes, it's the playlist data that's stale, not the operation status.
						//  From the point of view of the caller everything is OK.
						//  It's just that there's no new data.
						setStatus(PlaylistStatus.STALE);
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
	
	/**
	 * Save given Playlist to given filename.
	 * @param playlist Playlist to be saved.
	 * @param filename Name of file to save Playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Every path that does not return early, whether a null playlist, a null or empty name, or
		// an IOException, ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, so a CANCEL arriving now sets the saving loader's state.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes to both memory and preferences. broadcastError reads the in-memory field, while
	 * readStatus in other components reads the preference.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatusPreference("STATUS", playlistStatus);
	}
	
	private void saveStatusPreference(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(P_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(P_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(s);
		}
		return value;
	}
	
	/**
	 * This and the next two helpers reflect the last persisted status, not whether the service is
	 * actually running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check entirely.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272395_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers tell the causes apart by the status name. The filename and playlist id extras are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static public String getActionPrefix() {
		return "com.mivorio.dev661033.app734710.Audio272395.PlaylistManager.";
	}
	
	/**
	 * The name of the SharedPreferences file that holds the persisted status under the key
	 * "STATUS".
	 */
	private static final String P_FILENAME = "com.mivorio.dev661033.app734710.Audio272395.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS";

	/**
	 * Action strings are the shared prefix plus a suffix. The extras use a separate, fixed prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
