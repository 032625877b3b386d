/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch in onHandleIntent by the intent action and reporting each outcome as a local
 * broadcast that carries the file name, the playlist id or the status name. Every status change
 * goes through setStatus, which keeps it in a volatile field and also writes it to private shared
 * preferences, where the static getStatus helpers read it. The loaded or expanded playlist is kept
 * in the static currentPlaylist, so expand and save requests depend on an earlier load or expand
 * having set it. A cancel intent is acted on in onStartCommand on the calling thread, before it is
 * queued; it marks the active loader and expander cancelled and stops the service.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272392_PlaylistManager extends IntentService {
	/**
	 * Last value set through setStatus; volatile because onDestroy and onStartCommand run on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so once set, later loads and
	 * expands in this service instance report a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the current load or save; loadPlaylist and savePlaylist each replace it, and
	 * onDestroy and onStartCommand read it to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance between intents; set after a successful
	 * load or expand and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist;
	
	// Actions and Extras
	private static final String actionPrefix = "com.mivorio.dev661033.app734710.Audio272392.PlaylistManager.";
	/**
	 * All action names start with actionPrefix; saveStatus and getStatus use the same prefix,
	 * minus its trailing dot, as the preferences file name.
	 */
	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	private static final String extraFilename = "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAge = "com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResId = "com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extras used only on outgoing broadcasts: the playlist id, and the status as text from
	 * status.name().
	 */
	private static final String extraPlaylistId = "com.mivorio.dev661033.app734710.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraStatus = "com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS";
	
	// Broadcasts
	private static final String broadcastNamePrefix = actionPrefix + "broadcast.";
	private static final String broadcastPlaylistLoaded = broadcastNamePrefix + "PLAYLIST_LOADED";
	private static final String broadcastPlaylistNotLoaded = broadcastNamePrefix + "PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistExpanded = broadcastNamePrefix + "PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistSaved = broadcastNamePrefix + "PLAYLIST_SAVED";
	private static final String broadcastError = broadcastNamePrefix + "ERROR";

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio272392_PlaylistManager() {
		super("Audio272392_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every branch of onHandleIntent may send
		// a broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// The status check keeps the loader running while status is SAVING; otherwise a loader
		// that is loading or saving gets its state set to CANCELLED.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) // Do not cancel a file save on shutdown
			loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can mark a loader or expander
		// that the worker thread is still running; the intent is still passed to super and reaches
		// the empty cancel branch in onHandleIntent.
		if (intent != null && actionCancel.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, in the order the intents arrived.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (actionLoad.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(extraFilename);
			// Defaults to one day when the extra is absent; createLoadIntent sets 0, which turns
			// off the age check in loadPlaylist.
			long maxAge = intent.getLongExtra(extraMaxAge, DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// A cancel takes priority over a result: if any cancel was seen, a loaded playlist
				// is dropped and an error broadcast with CANCELLED_LOADING is sent.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(broadcastPlaylistLoaded);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored and handed to AudioService before the broadcast
						// goes out, so receivers can already read it through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
						intentBroadcast.putExtra(extraFilename, fileName);
						intentBroadcast.putExtra(extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				} else {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(broadcastPlaylistNotLoaded);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status reached in loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					intentBroadcast.putExtra(extraStatus, status.name());
					intentBroadcast.putExtra(extraFilename, fileName);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
		} else if (actionExpand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion starts from the playlist stored by an earlier load or expand; with none,
			// the request ends with ERROR_EXPANDING and an error broadcast without an id.
			Playlist original = currentPlaylist; 
			if (original != null) {
				String playlistId = original.id;
				// Each of these extras is an array resource id and defaults to 0 when absent.
				int filesResId = intent.getIntExtra(extraFilesResId, 0);
				int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				String fileName = intent.getStringExtra(extraFilename);
				// Saving requires the flag and a name that is not the empty string; a null name
				// passes this test but then makes savePlaylist report ERROR_SAVING.
				boolean save = (!"".equals(fileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the original's id, name, path and track fields, then
						// expand receives the four resource arrays and build produces the new
						// playlist.
						expandTask = new Playlist.PlaylistExpander(original.id, original.name);
						if (expandTask != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							expandTask.path = original.path;
							expandTask.title = original.title;
							expandTask.description = original.description;
							expandTask.trackType = original.trackType;
							expandTask.className = original.className;
							playlist = expandTask.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Checked after expansion, so a cancel that arrived while it ran discards the
				// result.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the original, and the expanded playlist then replaces
					// it as currentPlaylist.
					AudioService.onPlaylistExpanded(original);
					if (playlist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(broadcastPlaylistExpanded);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						intentBroadcast.putExtra(extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					// The save runs after the expanded broadcast, so receivers get the expanded
					// notice first and a separate saved or error broadcast later.
					if (save)
						savePlaylist(playlist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (actionSave.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
		} else if (actionCancel.equals(action)) {
			// Do nothing
		}
	}

	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the file passes
	 * the age check; otherwise it returns null and the status records why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// began; for example, maxAge 86400000 with lastModified 90000000 ms before now
				// gives an age over maxAge, so status becomes STALE and nothing is read.
				long now = System.currentTimeMillis();
				loadTask.load(this, fileName);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.lastModified;
					// A negative age means the modification time is after now, which is also
					// treated as stale; a maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast; a
	 * successful save gives SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wrapping the playlist replaces loadTask, so onDestroy and a cancel intent
		// act on this save.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null)
			return;
		try {
			loadTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Keeping the in-memory and stored values in step lets other components calling getStatus
		// see the same status the service broadcasts.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; the stored text came from name(), so valueOf
	 * maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs !=  null && prefs.contains(key))
			status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(actionLoad, null, context, Audio272392_PlaylistManager.class);
		intent.putExtra(extraFilename, fileName);
		// A max age of 0 means the loaded file is used however old it is.
		intent.putExtra(extraMaxAge, 0L);
		return intent;
	}

	private void broadcastSaved(String fileName) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(broadcastPlaylistSaved);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(extraFilename, fileName);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(broadcastError);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell error, cancel and stale cases apart; the
		// file name and id are added only when not null.
		intentBroadcast.putExtra(extraStatus, status.name());
		if (fileName != null)
			intentBroadcast.putExtra(extraFilename, fileName);
		if (playlistId != null)
			intentBroadcast.putExtra(extraPlaylistId, playlistId);
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
	/**
	 * Every action and broadcast name used by this service begins with this prefix.
	 */
	public static String getActionPrefix() {
		return Audio272392_PlaylistManager.actionPrefix;
	}

}
