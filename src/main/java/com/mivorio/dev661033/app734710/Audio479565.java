/*
 * Runs a playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService and tracks their download state through a bound AudioCacheService. onCreate either
 * builds the playlist from resource arrays or asks Audio479565_PlaylistManager to load or expand
 * it. The manager, the player and the cache then report back through local broadcasts, which the
 * inner receivers turn into view updates. The fields playlist, audioService and audioCacheService
 * are shared by many methods and may each be null until the matching service connects or broadcast
 * arrives, so most paths check them first. onStart binds the services and registers the receivers,
 * and onStop saves, cancels the sync task, unbinds and unregisters, so the receivers exist only
 * between those two calls.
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

/**
 * The activity is its own click, row-selection and row context-menu listener, which is why
 * refreshPlaylistView passes this three times to the adapter.
 */
public class Audio479565 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Walks the playlist on a background thread and brings each track's cache record in line with
	 * the files on external storage and, when the player is bound, with the playback state. It
	 * returns true if any record changed, so onPostExecute redraws the rows. It reads the screen's
	 * fields through activity, so that field must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute; every step of the sweep reads the screen's
		 * playlist and services through it.
		 */
		Audio479565 activity;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The playlist reference is captured once, so a list swapped in on the main thread
			// during the sweep does not change which list is walked; the services are still read
			// live from activity at each step.
			final Playlist playlist = activity.playlist;
			boolean itemsChanged = false;
			
			if (playlist != null && activity.audioCacheService != null)
			{
				// Storage state and the download check are sampled once per sweep rather than once
				// per track.
				boolean haveExternalStorage = isExternalStorageReady();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					// When the screen's list is the one loaded in the player, the player's current
					// item marks the one row allowed to keep a playing, streaming or paused state;
					// otherwise the empty item from AudioItem.empty() is compared, and the
					// !isCurrentPlaylist test below clears those states anyway.
					boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();

					for (int index = 0; index < count; index += 1)
					{
						// cancel(true) from startCacheSync or onStop is noticed here between
						// tracks, so a replaced or stopped sweep stops writing records part way
						// through.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(index);

						if (item == null) continue;

						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);

						// Only records the cache service reports as ready are reconciled; the
						// playback-state step after this block runs for the current track either
						// way.
						if (activity.audioCacheService.isReady(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.cached)
							{
								// A record flagged cached loses its flag when storage is not
								// mounted or the file is gone. For example, a cached record with a
								// file name while storage reports unmounted gets setFlag(uri,
								// false) and marks the sweep as changed.
								if (!(haveExternalStorage && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(uri, false);

									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download not yet flagged is promoted to cached when
								// its file exists, and reset to NONE otherwise; both outcomes
								// change the row.
								if (haveExternalStorage && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								itemsChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued tracks are handed to the download queue only while downloads
							// are allowed, and never for live streams or items that are not
							// downloadable.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED)
									&& (!isCurrentPlaylist || !isCurrentItem))
							{
								// A playing, streaming or paused state left on a row that is not
								// the player's current track on this list is reset to STOPPED, for
								// example after the player moved on to the next track.
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

								itemsChanged = true;
							}
						}

						// The current track's record then follows the live player: STREAMING or
						// PLAYING decided by isStreaming, PAUSED when paused; a stopped player
						// leaves the record as it is and does not mark a change.
						if (isCurrentPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}

								itemsChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);

								itemsChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run: queued tracks are not
					// enqueued and playback states are left untouched.
					int count = playlist.size();

					for (int index = 0; index < count; index += 1)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(index);

						if (item == null) continue;

						String uri = item.uri;

						if (activity.audioCacheService.isReady(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.cached)
							{
								if (haveExternalStorage && activity.cacheFileExists(cacheItem.fileName))
								{
									// A cached record whose file still exists needs nothing, so
									// the loop moves on without marking a change.
									continue;
								}
								else
								{
									activity.audioCacheService.setFlag(uri, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (haveExternalStorage && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								// Records that are neither cached nor downloaded are left alone
								// and do not count as changed.
								continue;
							}

							// Reached only after one of the setFlag or setState calls above.
							itemsChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected void onPostExecute(Boolean itemsChanged)
		{
			// Runs on the main thread, so the adapter may be notified here; a cancelled sweep or
			// one with no changes skips the redraw.
			if (!isCancelled() && itemsChanged.booleanValue()
					&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}

	/**
	 * Starts a fresh sweep of the cache records against the files and the playback state,
	 * replacing one still running.
	 */
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}

		// A new task is made each time because an AsyncTask instance can be executed only once.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private static boolean initialAutoPlay = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

	/**
	 * True when the track arrays describe a list that the playlist manager must expand; it decides
	 * between load or expand and building in place, and is kept in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean retainingConfig;

	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It is consumed once, by
	 * onServiceConnected or refreshPlaylistView, whichever runs with both playlist and service
	 * present, and then reset to -1 so it plays only once.
	 */
	private int autoPlayIndex = -1;

	private int displayRotation = -1;
	/**
	 * The list the rows show; after onServiceConnected adopts the player's matching list it is the
	 * same object the player uses.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder on connect and cleared in onDestroy; null until then, so each use
	 * checks it.
	 */
	private AudioService audioService;
	/**
	 * Taken from the cache binder; its lookups depend on the cache files named in cacheConnection.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set from bindService's return in onStart and again on connect; cleared in onStop and on
	 * disconnect.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private CacheMonitor cacheMonitor;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBinding marks a bind requested but not yet connected, so onStart does not bind twice;
	 * it is not cleared on connect, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and their handlers in
	 * onContextItemSelected, so an action runs only while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Tint for the main controls and times; applyToolbarColors replaces the initial value with the
	 * toolbar theme's text colour or the swatch text colour.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
	 * from accentColor.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted by
	 * showTrackInfo and the lookup paths run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips blinkVisible and shows or hides the current time, making it blink while
	 * playback is paused; stopBlink stops the timer and forces the view visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the player is playing, so it ends on its own
	 * after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Returns without rescheduling once the service reference is gone.
			if (audioService == null)
			{
				return;
			}

			// seekBar is nulled in onStop, which also ends this loop until updatePlaybackUi starts
			// it again.
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();

				// The player reports -1 when it has no position, which shows as 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through serviceRef; the null checks below cover a
			// get() that returns null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;

			// The controls are refreshed first, before the playlist is reconciled with the player.
			updatePlaybackUi();

			// Resumes the blinking time when the player is paused on this screen's list.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null) blinkHelper.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();

				// An empty player takes this screen's list; a player already holding the same list
				// by isSameAs is adopted instead, so the rows and the player share one Playlist
				// object and index changes show in both.
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(p))
				{
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

        			// The adapter is pointed at the adopted object too, or it would keep drawing
        			// the old one.
        			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        			if (adapter != null)
        			{
                        adapter.setPlaylist(p);
        			}
				}

				// Auto-play waits here when the intent arrived before the service connected; an
				// explicit index takes priority over the pending flag, and both are cleared so a
				// reconnect does not replay. Unlike refreshPlaylistView, this path plays without
				// checking the player's state.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);

					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);

					autoPlayPending = false;
				}
			}

			// Indicators are redrawn once the service exists, since the mode getters can fall back
			// to the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the reference it had.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Both cache file names must be set before the service is used for lookups. Without
			// them, isReady and getCacheItem have no backing data for this screen.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCurrentCache("Audio479565_cache.dat");

			// The sweep starts only after the cache files are set, since it reads every record
			// through the service.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			// The connection is gone, so cacheMonitor is dropped with it.
			cacheMonitor = null;
		}
	};

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's result
	 * broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded list replaces the screen's list while
	 * keeping the current shuffle and repeat choices, a not-loaded result starts an expansion, and
	 * an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();			

			if ("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced, by comparing the player's list with the old
				// screen list; a player with no list counts as in sync, and with no service bound
				// it stays false.
				boolean syncService = false;

				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();

					if (p != null)
					{
						syncService = p.isSameAs(playlist);
					}
					else
					{
						syncService = true;
					}
				}

				// Modes are read before the swap so the new list takes the modes in effect on this
				// screen.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode mode = getShuffleMode();

				Playlist p = Audio479565_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeat;
					playlist.playlistMode = mode;

					// The player is reconciled first so its current track position carries over
					// into the new list.
					syncServicePlaylist(playlist);
					
        			refreshPlaylistView();

        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());

        			// Saving right after loading writes the list with the modes just applied and
        			// publishes it as the manager's current list.
        			savePlaylist();

					// audioService is non-null here, since syncService can only become true inside
					// the audioService check above.
					if (syncService)
					{
	        			audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

                    updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null) blinkHelper.start();
					}
				}
			}
			else if ("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A not-loaded result falls back to expansion, which also saves because
				// expandPlaylist sets SAVE_AFTER_EXPANDING.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as the loaded case, without the save, since expandPlaylist already
				// asked the manager to save.
				boolean syncService = false;

				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();

					if (p != null)
					{
						syncService = p.isSameAs(playlist);
					}
					else
					{
						syncService = true;
					}
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode mode = getShuffleMode();

				Playlist p = Audio479565_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeat;
					playlist.playlistMode = mode;

					syncServicePlaylist(playlist);
					
        			refreshPlaylistView();

        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.STATUS");

				// A missing status is ignored; valueOf throws for a name that is not a
				// PlaylistStatus constant.
				if (s == null) return;

				PlaylistStatus status = PlaylistStatus.valueOf(s);

				// Only expansion errors change the screen, by stopping the spinner; load and save
				// errors return quietly.
				switch (status)
				{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						return;
					case ERROR_SAVING:
						return;
					default:
						break;
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a list other than this screen's are ignored, so the controls only
			// follow this screen's playback.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or is not a constant name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button, stops the blink and resets progress to
					// 0:00 with the new now-playing title.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);
						stopBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					case Stopped:
                        if (seekBar == null)
                        {
                            // seekBar may have been cleared in onStop, so it is looked up again
                            // before being reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						setPlayPauseVisible(false);
						stopBlink();

						// The title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					case Playing:
						// updatePlaybackUi sets the bar's maximum and restarts progressUpdater for
						// the new track.
						updatePlaybackUi();

						setPlayPauseVisible(true);

						stopBlink();
						break;
					case Paused:
						// Paused shows the play button and starts the blinking time.
						setPlayPauseVisible(false);
						if (blinkHelper != null) blinkHelper.start();
						break;
					default:
						break;
				}

    			// Every state change redraws all rows, and the sweep below then brings the cache
    			// records in line with it.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();

    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}

				// The cache records follow the new playback state.
				startCacheSync();
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the bar's maximum, set from getDuration
					// in updatePlaybackUi.
					int position = intent.getIntExtra("com.mivorio.dev661033.app734710.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track label; while the player is stopped and a title
				// other than that label shows, the text is blanked instead, matching the Stopped
				// case above.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTitleText(nowPlaying);
			}
			else if ("com.mivorio.dev661033.app734710.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title as it was.
				String msg = intent.getStringExtra("com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE");

				if (msg != null)
				{
					setTitleText(msg);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the cache service's status-change
	 * broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache state changed, so the rows show it again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Background of the controls, taken from the toolbar swatch once it is ready.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTitleText, kept even when the view is missing and stored in instance
	 * state; several checks compare it with the no-track string.
	 */
	private String statusText;
	/**
	 * Looked up lazily; cleared in onStop and playTrackAt so the next lookup finds it again, and
	 * its null value lets updatePlaybackUi refresh the title.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up again on every updatePlaybackUi; null after onStop, which also ends
	 * progressUpdater's loop.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio479565_activity_title);
	}

	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio479565_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, so
			// onToolbarSwatchReady can find the controls through it.
			stub.setInflatedId(ViewStub.NO_ID);
			View content = stub.inflate();

			if (content == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Found after the stub is inflated; setPlayPauseVisible repeats the lookup while these are
		// still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The rows do not change the list's size, so the view skips relayout when items change.
		recyclerView.setHasFixedSize(true);
		
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// True when a track info dialog was showing or still being prepared
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The track info fields and pendingItem are restored so onPrepareDialog can refill the
			// info dialog or restart a lookup for pendingItem.
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title is shown again before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			
			// These flags let the refresh spinner and refresh action come back with the menu.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the extra is absent, which means no auto-play.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit index auto-plays from this screen's own intent.
		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so only the flags and spinner are set; otherwise the list is loaded, expanded or built
		// here.
		if (!Audio479565_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable lists are first loaded from the saved file with a maximum age of 86400000
			// ms, 24 hours, on a fresh open, and 0 while a track info dialog is being restored.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio479565_track_types, R.array.Audio479565_track_files);
			
			if (playlistExpandable)
			{
				// Keeps the refresh action in the options menu.
				needRefreshAction = true;
				
    			loadPlaylist((!showingTrackInfo && !trackInfoPending
    					? 86400000L : 0L));
			}
			else
			{
				// A list that needs no expansion is built here synchronously from the four track
				// arrays and shown at once, without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio479565/playlist_85";

				Playlist.PlaylistExpander expander = builder.addTracks(this,
		    				R.array.Audio479565_track_files,
		    				R.array.Audio479565_track_titles,
		    				R.array.Audio479565_track_descriptions,
		    				R.array.Audio479565_track_types);

				// The builder takes the stored shuffle and repeat choices so the new list matches
				// the indicators.
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name names the owner. isSameAs compares the ids set above, which
				// must match the id built in expandPlaylist.
				expander.className = getClass().getName();

				// Built before the view refresh, which hands it to the adapter.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Without saved state the flags come from the resources; with saved state they were
			// restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio479565_track_types, R.array.Audio479565_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The spinner start is remembered until the menu exists if refreshItem is still null.
			if (Audio479565_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdManager.loadAd(this, layout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			// The rotation is recorded once per creation.
			displayRotation = display.getRotation();
		}
		
		// -1 asks for theme colours until a swatch arrives through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no swatch background; the text colour is applied either way.
		if (backgroundColor != -1)
		{
			swatchColor = backgroundColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

			if (ll != null) ll.setBackgroundColor(swatchColor);
		}
		
		applyToolbarColors(textColor);
	}
	
	/**
	 * With textColor -1 the accent comes from the toolbar theme's text colour, and stays as it was
	 * if the theme attribute resolves to 0. secondaryColor is then derived from the accent through
	 * the theme, or equals it. Play, pause, title, times and skip buttons take the accent; shuffle
	 * and repeat take the secondary colour.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
		{
			accentColor = textColor;
		}
		
		secondaryColor = accentColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) title.setTextColor(accentColor);

		TextView cur = (TextView)findViewById(R.id.time_current);
		if (cur != null) cur.setTextColor(accentColor);
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) total.setTextColor(accentColor);
	}
	
	private static String getEventKey()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read again on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart during the pending bind does not bind
			// again.
			serviceBinding = true;

			Intent intent;

			intent = new Intent("com.mivorio.dev661033.app734710.audio.action.START",
				null,
				this,
				AudioService.class);

			intent.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent,
				playerConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way; its connection sets the cache files.
		if (!cacheBound)
		{
			// bindService returns false when binding fails, which leaves cacheBound false so the
			// next onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev661033.app734710.AudioCache.action.START",
				null,
				this,
				AudioCacheService.class),
				cacheConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared it, so no receiver is
		// registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev661033.app734710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app734710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app734710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app734710.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev661033.app734710.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
	
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
	
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app734710.AudioCache.broadcast.STATUS_CHANGE");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// The seek bar and controls are refreshed after onStop cleared the view references.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back from a stop, an expandable list is refreshed from the manager's last status:
		// EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour limit, and
		// other statuses leave the list.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio479565_PlaylistManager.loadStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row and the list's player state are stored for the next
		// loadListPosition.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdManager.loadAd(this, layout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so no second
		// request is sent.
		if (playlistExpandable && !Audio479565_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sweep is cancelled before the cache service it uses is unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// An established or pending binding is released. The flags are reset so that onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}

		// Dropping the references makes the next lookups find fresh views; a null seekBar also
		// ends the progress loop.
		titleView = null;

		seekBar = null;

		stopBlink();

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A track info lookup still running is cancelled so its callback does not touch this
		// screen.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here must match those read in onCreate.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);

			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes a playlist built without tracks, with the same id, modes and class name as
	 * onCreate, as the manager's current list, then starts the manager's EXPAND action with the
	 * four track arrays. The manager answers with PLAYLIST_EXPANDED or an error, which the
	 * playlist receiver handles.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio479565_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio479565/playlist_85";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio479565_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILES_RES_ID",
		        R.array.Audio479565_track_files);

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TITLES_RES_ID",
		        R.array.Audio479565_track_titles);

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		        R.array.Audio479565_track_descriptions);

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		        R.array.Audio479565_track_types);

		// The same file name is used by loadPlaylist and savePlaylist.
		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio479565_playlist.json");

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Stopped by the expanded or error broadcast, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and re-points it afterwards, then restores the saved
	 * scroll position. Pending auto-play starts only when the player is stopped, or paused on a
	 * different list, so an active session on this list is not interrupted; either way the pending
	 * index is consumed.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist, R.layout.audio_list_row_audio479565));
		}
		else
		{
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        	if (adapter != null)
        	{
        		adapter.setPlaylist(playlist);
        	}
		}

		loadListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !sameList))
				{
					playTrackAt(autoPlayIndex);
				}

				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	// Brings the service in line with a freshly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();

		// When the player already holds a list, its position and state are carried into the new
		// one.
		if (servicePlaylist != null)
		{
			Playlist.prepare();

			// Compared with the field, not the argument; both callers assign the field first and
			// then pass it. Matching lists keep their index as is.
			if (!servicePlaylist.matches(playlist))
			{
				// A different playlist in the player is left alone and not replaced.
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				// The player's own index is kept only if it still points at the player's current
				// item. Otherwise the item is searched in the new list, first as an item and then
				// by uri; for example a player index of -1 with its current item found at 5 sets
				// the new list to 5.
				int oldIndex = servicePlaylist.getCurrentIndex();

				if (oldIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						oldIndex = newPlaylist.indexOf(currentItem);

						if (oldIndex == -1)
						{
							oldIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						oldIndex = -1;
					}
				}

				// An index of -1 or one outside the new list leaves its current index unchanged.
				if (newPlaylist.isValidIndex(oldIndex))
				{
					newPlaylist.setCurrentIndex(oldIndex);
				}
			}

			// The player's state is copied so the list reports the same state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Each entry uses the row index as its item id and a group constant as its group id, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		
		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Setting a ringtone also requires a telephony radio.
		if (ringtoneAllowed && hasCellularPhone())
		{
			menu.add(SET_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(SET_NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(SET_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(SHARE_TRACK_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telManager == null)
		{
			return true;
		}
		else if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0) return;

		playTrackAt(index);
		
		String category = getEventKey();
		String action = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list's current index, then, if the adapter yields an item at that index and the
	 * player is known, hands the player this list and starts its play action with the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent play = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			play.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);

			startService(play);

			// Cleared so updatePlaybackUi sees a null view and refreshes the title for the new
			// track.
			titleView = null;

			// If the connection is gone, the play intent is also used to bind again, and the UI
			// update waits for onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;

				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);

				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * The modes live in this named preferences file, while the list position uses getPreferences,
	 * which belongs to this activity alone.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app734710.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the player, the list and the indicator, then stores it under REPEAT_MODE
	 * with a synchronous commit; getRepeatMode reads that stored value first, so it takes priority
	 * over the list's own mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeat, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newRepeat;
		}

		updateRepeatIndicator(newRepeat);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeat.name());

				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * Shuffles this list when turning shuffle on, then applies the mode to the player's list and
	 * reshuffles it only when there is no screen list or hasSameOrder reports a different order
	 * from it.
	 */
	private void setShuffleMode(Playlist.PlaylistMode newMode, String msg)
	{
		if (playlist != null)
		{
			playlist.playlistMode = newMode;

			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p = null;

		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}

		if (p != null)
		{
			p.playlistMode = newMode;

			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				if (playlist == null || !p.hasSameOrder(playlist))
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());

				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * The stored value comes first; loadRepeatMode returns null only when getPrefs does, since a
	 * missing key yields OFF. After that the list, the player and finally OFF are tried.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode: stored value, list, player, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = loadShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			// valueOf throws if the stored string is not a constant name.
			mode = Playlist.RepeatMode.valueOf(s);
		}

		return mode;
	}

	private Playlist.PlaylistMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode mode = null;

		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name());

			mode = Playlist.PlaylistMode.valueOf(s);
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to 0 when none was saved.
	 */
	private void loadListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
	            layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
        	int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, when no row is fully visible, is saved as 0.
			if (first == RecyclerView.NO_POSITION) first = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", first);
					
					if (playlist != null)
					{
						// The list's player state and current index are stored with the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share appears as an action when allowed and is removed from the menu otherwise.
		if (shareMenuAllowed)
		{
			MenuItem share = menu.findItem(R.id.share);
			
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Kept so startRefreshAnimation can expand it; a spinner requested before the menu
			// existed starts now.
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked entries always match the stored modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu sub = item.getSubMenu();

			if (sub != null)
			{
				MenuItem check;
				
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					check = sub.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					check = sub.findItem(R.id.shuffle_mode_on);
				}

				if (check != null) check.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu sub = item.getSubMenu();

			if (sub != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;

				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the OFF entry.
				switch (repeat)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem i = sub.findItem(id);

				if (i != null)
				{
					i.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by the expansion.
				saveListPosition();

				expandPlaylist();

				String category = getEventKey();
				String action = getActivityTitleForAnalytics();
				
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.share:
				String trackName = "";
				
				// Share text comes from the player's now-playing text plus its web uri when it has
				// a track, otherwise from the list's current item, and if both give nothing, from
				// the station name at lastSelectedIndex.
				if (audioService != null
						&& audioService.hasTrack())
				{
					String s = audioService.getNowPlayingText();

					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
					{
						trackName = getString(R.string.listening_to, s);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.hasWebUri())
					{
						if (trackName.length() > 0) trackName += " ";
						
						trackName += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackName = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackName.length() == 0)
				{
					trackName = getString(R.string.listening_to,
							StationNames.getName(this, lastSelectedIndex));
				}
				
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(i);

				handled = true;
				break;

			// The shuffle entries leave handled false, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat entries are handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if (!handled) return super.onOptionsItemSelected(item);

		return true;
	}

	private boolean isPlayingPlaylist()
	{
		// Many UI paths use this to ignore a player that is busy with another list.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set in onCreateItemContextMenu; -1 goes to the superclass.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean handled = true;
		int group = item.getGroupId();
		
		switch (group)
		{
			// Builds a play intent for the player and a load intent for the saved list, wraps both
			// in PendingIntents, and asks the cache to download with autoplay, through the bound
			// service if present or a DOWNLOAD intent otherwise. Each PendingIntent gets its own
			// code from RequestCodes.next(), so one does not replace the other.
			case CACHE_AND_PLAY_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream())
						{
							int reqCode = RequestCodes.next();
							Playlist queue = playlist;
				            
				            PendingIntent playIntent = null;
				            String title = audioItem.title;
							Intent playItem = new Intent("com.mivorio.dev661033.app734710.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							
							playItem.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", index);
							playItem.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);

							if (queue != null)
							{
								playItem.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_ID",
										queue.id);
							}

							playItem.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_MANAGER_PREFIX",
									Audio479565_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playItem.putExtra("com.mivorio.dev661033.app734710.extra.TITLE", title);
							}

							Intent loadPlaylist =
									Audio479565_PlaylistManager.createLoadIntent(this, "Audio479565_playlist.json");
							
							playItem.putExtra("com.mivorio.dev661033.app734710.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											RequestCodes.next(),
											loadPlaylist,
											0));
							
							playIntent = PendingIntent.getService(
									this,
									reqCode,
									playItem,
									0);
													
							// Without a PendingIntent the download is not started and an error is
							// shown.
							if (playIntent == null)
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							else
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
	
							        downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
	
							        downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", true);
	
			                        downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY_INTENT",
			                        		playIntent); 
									
				                    startService(downloadIntent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			// Queues the download without autoplay, through the bound service or a DOWNLOAD
			// intent.
			case CACHE_TRACK_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

						        downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);

						        downloadIntent.putExtra("com.mivorio.dev661033.app734710.extra.AUTOPLAY", false);

			                    startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound service; without it nothing happens.
			case CANCEL_CACHE_GROUP:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PLAY_GROUP:
				playTrackAt(index);

				getEventKey();
				getActivityTitleForAnalytics();

				break;
			case RESUME_GROUP:
				playTrackAt(index);

				getEventKey();
				getActivityTitleForAnalytics();

				break;
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case DELETE_FROM_STORAGE_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev661033.app734710.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
	
					        deleteIntent.putExtra("com.mivorio.dev661033.app734710.extra.FROM_URI", audioItem.uri);
	
		                    startService(deleteIntent);
						}
					}
				}
				break;
			case PAUSE_GROUP:
				// Pause and stop act only when the row is the current track of the list the player
				// holds.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent pause = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(pause);
				}
				break;
			case STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent stop = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stop);
				}
				break;
			// For the current track on the player's list it seeks to 0 and zeroes its count; for
			// any other track it zeroes the count only when the cache service is bound. The rows
			// redraw when either happened.
			case RESTART_GROUP:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(index), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setCount(playlist.getUri(index), 0);

						changed = true;
					}

					if (changed)
					{
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();

				        if (adapter != null)
				        {
							adapter.notifyDataSetChanged();
				        }
					}
				}
				break;	
			// pendingItem is set first because showDialog runs onPrepareDialog, which starts the
			// lookup for it.
			case TRACK_INFO_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}

				break;
			// Each sound type goes through the write-settings step first, then the storage
			// permission, then startSetRingtone.
			case SET_ALARM_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(SET_ALARM_GROUP, index);
					} else {
						requestWriteSettingsThenSet(SET_ALARM_GROUP, index);
					}
				}
				break;
			case SET_NOTIFICATION_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(SET_NOTIFICATION_GROUP, index);
					} else {
						requestWriteSettingsThenSet(SET_NOTIFICATION_GROUP, index);
					}
				}
				break;
			case SET_RINGTONE_GROUP:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(SET_RINGTONE_GROUP, index);
					} else {
						requestWriteSettingsThenSet(SET_RINGTONE_GROUP, index);
					}
				}
				break;
			// Shares text built from the selected row rather than from the player.
			case SHARE_TRACK_GROUP:
				if (shareAllowed)
				{
					Intent send = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							String trackName = buildNowPlayingText(selectedItem);

							if (trackName.length() == 0)
							{	
								trackName = getString(R.string.listening_to,
										StationNames.getName(this, lastSelectedIndex));
							}
							
							send = new Intent(android.content.Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_TEXT, trackName);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (send != null) startActivity(send);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (handled) return true;

		return super.onContextItemSelected(item);
	}

	/**
	 * The three set groups double as permission request codes, so onRequestPermissionsResult
	 * switches on the same constants.
	 */
	private static final int TRACK_INFO_GROUP = 6;

	private static final int SET_RINGTONE_GROUP = 1;
	private static final int SET_NOTIFICATION_GROUP = 2;
	private static final int SET_ALARM_GROUP = 3;
	private static final int SHARE_TRACK_GROUP = 4;

	private static final int RESTART_GROUP = 18;
	private static final int STOP_GROUP = 17;
	private static final int PAUSE_GROUP = 16;

	private static final int CANCEL_CACHE_GROUP = 13;
	private static final int RESUME_GROUP = 15;

	private static final int CACHE_TRACK_GROUP = 12;
	private static final int DELETE_FROM_STORAGE_GROUP = 19;

	private static final int CACHE_AND_PLAY_GROUP = 11;
	private static final int PLAY_GROUP = 14;

	/**
	 * Records the pending action, then sets the sound at once if writing to storage is granted,
	 * and otherwise asks for the permission, first through an explanation dialog when the system
	 * says one should be shown. The request code is the group, read back in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermissionThenSet(int setGroup, int index)
	{
		pendingPermissionType = setGroup;
		pendingTrackIndex = index;

		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio479565.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the pending action so onActivityResult cannot
							// resume it.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setGroup);
			}
		}
		else
		{
			switch (setGroup)
			{
			case SET_ALARM_GROUP:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			case SET_NOTIFICATION_GROUP:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_RINGTONE_GROUP:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			default:
				break;
			}

			// Cleared after running directly, since no result callback follows.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Denied or empty results do nothing; the pending fields are cleared in every case,
		// including codes passed to the superclass.
		switch (requestCode) {
			case SET_RINGTONE_GROUP: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SET_NOTIFICATION_GROUP: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SET_ALARM_GROUP: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult's case 50 then continues to the storage step with the pending group and
	 * index.
	 */
	private void requestWriteSettingsThenSet(final int setGroup, int index)
	{
		pendingPermissionType = setGroup;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev661033.app734710"));
						startActivityForResult(permissionIntent, 50);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime settings permission, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Clears the pending lookup and posts the UI work to the main-thread handler, so it can be
	 * called from a lookup callback on any thread. The posted step removes the progress dialog,
	 * fills the track info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem pItem,
			final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler == null) return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_INFO);

				// ShoutcastInfo.empty() is compared by reference and means no station data; then
				// only the item title shows and the station section is hidden because its text is
				// empty.
				if (info != null && info != ShoutcastInfo.empty())
				{
			        String lineSeparator = System.getProperty("line.separator");

					if (info.getSongTitle().length() > 0)
					{
						// Title, a blank line, then the song title from the station.
						trackInfoTitle = pItem.title + lineSeparator + lineSeparator + info.getSongTitle();
					}
					else
					{
						trackInfoTitle = pItem.title;
					}

					// Five lines: online or offline by a nonzero streamStatus, current and unique
					// listeners, peak listeners, maximum listeners and bitrate.
					trackInfoShoutcast =
						getString(info.streamStatus != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline)
							+ lineSeparator +
						getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))
							+ lineSeparator +
						getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)) +
						lineSeparator +
						getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)) +
						lineSeparator +
						getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
					}
				else
				{
					trackInfoTitle = pItem.title;
					trackInfoShoutcast = "";
				}
			
				// Emptied so onPrepareDialog hides their sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = pItem.description;
				// New info opens at the top of the scroll view.
				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);
				
				isDifferentFromLastBad(pItem.uri);
			}
		});		
	}

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched and the task doing it; the progress dialog's cancel
	 * listener cancels the task.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Declared volatile, so a write from any thread is seen by isDifferentFromLastBad.
	 */
	volatile String lastBadHtml;

	/**
	 * The lookup is over once its result arrives, so a later cancel has nothing to act on.
	 */
	void hideTrackInfoProgress()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * New track info opens at its top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier track info, so showDialog builds it again for the new
	 * fields.
	 */
	void refreshTrackInfoState()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	private boolean isDifferentFromLastBad(String uri)
	{
		// A null uri counts as not different, which sends the item straight to empty info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);

				// Inflated without a parent because the dialog provides the container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog d = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear the flag so a recreated activity does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

				return d;

			case DIALOG_GETTING_INFO:
				ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				// Cancelling with a lookup running stops the task and removes the dialog so the
				// next showDialog builds a fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);

							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});

				return pd;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView tv;

		// Runs on every showDialog: the info dialog fills its sections, and the progress dialog
		// starts the lookup for pendingItem.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section's heading, rule and text are shown together when its text is
				// non-empty and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (tv != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollview =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollview != null)
							{
								// Posted so the saved offset is applied after layout, once the
								// text has its height; it only runs when a description is present.
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}

				break;

			case DIALOG_GETTING_INFO:
				AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams fetch station data by uri, unless the uri equals lastBadHtml,
					// in which case empty info is shown at once.
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							pendingItem = item;

							AudioItemCallback audioItemCallback = new AudioItemCallback(this, item);
							RemoteInfoTask t = new RemoteInfoTask(audioItemCallback);
							pendingTask = t;

							t.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						AudioInfoCallback audioInfoCallback = new AudioInfoCallback(this, item);

						// Bundled tracks are opened from the app's assets under the list's folder
						// when one is set; folder "music" and uri "a.mp3" give "music/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask t = new AssetInfoTask(audioInfoCallback);
							pendingTask = t;

							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String file;

								if (folder == null || "".equals(folder))
								{
									file = uri;
								}
								else
								{
									file = folder + "/" + uri;
								}

								t.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending lookup is cleared and
								// the item is shown through a posted runnable instead.
								e.printStackTrace();
	
								pendingTask = null;
								pendingItem = null;
	
								if (handler != null)
								{
									ShowAudioItemRunnable r = 
											new ShowAudioItemRunnable(this, item);
									handler.post(r);
								}
								
								return;
							}
						}
						else
						{
							RemoteMetadataTask t = new RemoteMetadataTask(audioInfoCallback);
							pendingTask = t;

							t.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example after state was lost, an error is shown on
					// the main thread.
					if (handler != null) handler.post(new ShowTrackInfoErrorRunnable(this));
				}
				
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// The pending group and index must both still be set to continue to the
					// storage step.
					if (pendingPermissionType != -1
							&& pendingTrackIndex != -1)
					{
						requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// The superclass sees every result, including case 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
	 * for the ringtone type; only then is SetRingtoneService started with the item, the list's
	 * folder and the type. Each failure shows a toast naming the sound type.
	 */
	private void startSetRingtone(int index, int type)
	{
		if (!isExternalStorageReady())
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasCellularPhone()
							&& type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app734710.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
	}

	/**
	 * Throws for any other type; callers in this class only pass the three constants.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageReady()
	{
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount is not ready.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}

		return false;
	}

	private boolean cacheFileExists(String path)
	{
		// Resolves the record's file name to a path through the cache service; false without the
		// service or with a null or empty name.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * With a title, details follow in brackets in artist, album, year order, so title "Intro",
	 * artist "Band" and album "Live" give "Intro (Band, Live)", then a web uri after a space.
	 * Without a title the uri alone is used. Non-empty text is wrapped in the listening_to string,
	 * and an empty result stays empty.
	 */
	private String buildNowPlayingText(AudioItem current)
	{
		String trackName = "";
		
		if (current != null)
		{
			String title = current.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = current.artist;
				String album = current.album;
				String year = current.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					trackName = title + " (";
					
					if (haveArtist)
					{
						trackName += artist;
						
						if (haveAlbum)
						{
							trackName += ", " + album;
							
							if (haveYear)
							{
								trackName += ", " + year;
							}
						}
						else if (haveYear)
						{
							trackName += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						trackName += album;
						
						if (haveYear)
						{
							trackName += ", " + year;
						}
					}
					else if (haveYear)
					{
						trackName += year;
					}

					trackName += ")";
				}
				else
				{
					trackName = title;
				}
				
				if (current.hasWebUri())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}

					trackName += current.uri;
				}
			}
			else
			{
				String path = current.uri;
				
				if (path != null && path.length() > 0)
				{
					trackName = current.uri;
				}
			}
		}
		
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : ""; 
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		final int id = v.getId();

		if (id == R.id.play)
		{
			// Play hands the player this list and plays its current index, or 0 without a list,
			// even when the player held another list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent resume = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
	
				resume.putExtra("com.mivorio.dev661033.app734710.extra.TRACK_INDEX", ((playlist != null)
						? playlist.getCurrentIndex() : 0));
	
				resume.putExtra("com.mivorio.dev661033.app734710.extra.PLAYER_TYPE", 0);
	
				startService(resume);

				String category = getEventKey();
				String action = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pause = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
	
				startService(pause);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stop = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(stop);
			}
		}
		else if (id == R.id.prev)
		{
			// A player on this list moves by intent; otherwise only the list's index moves and the
			// rows redraw, and nothing plays.
			if (isPlayingPlaylist())
			{
				Intent prev = new Intent(audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());

				startService(prev);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
	
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	
		        	if (adapter != null)
		        	{
						adapter.notifyDataSetChanged();
		        	}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent next = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());

				startService(next);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
	
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	
		        	if (adapter != null)
		        	{
						adapter.notifyDataSetChanged();
		        	}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}		
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes and shows the new state as a toast.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = getRepeatMode();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeat)
			{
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
	 * Before the menu exists refreshItem is null, so the request is remembered in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem == null)
		{
			startProgressWhenReady = true;

			return;
		}

		MenuItemCompat.expandActionView(refreshItem);
		
		startProgressWhenReady = false;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on each call because onStop clears it. When the player is not on
	 * this list the controls are disabled and reset to the no-track state; otherwise the bar's
	 * maximum is the duration, position and times are shown, and progressUpdater starts while
	 * playing.
	 */
	private void updatePlaybackUi()
	{
        seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) return;

		if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayPauseVisible(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTitleText(getString(R.string.no_track));

			stopBlink();

	        RecyclerView.Adapter adapter = recyclerView.getAdapter();

	        if (adapter != null)
	        {
				adapter.notifyDataSetChanged();
	        }

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			int duration = audioService.getDuration();

			seekBar.setMax(duration);

			// The title is refreshed only when no view is held yet or it shows nothing or the
			// no-track text, so an error message stays.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTitleText(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);

				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);

				setCurrentTimeText("0:00");
			}

			// The duration is read again; -1 from the player shows as 0:00.
			duration = audioService.getDuration();

			if (duration != -1)
			{
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// The listener is set again on each call; it seeks only on user moves, and only while the
		// player is on this list.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser || audioService == null)
				{
					// We're not interested in programmatically generated changes
					// to the progress bar's position.
					return;
				}

				if (isPlayingPlaylist())
				{
					audioService.seekTo(progress);
				}

				setCurrentTimeText(TimeFormatter.format(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		setPlayPauseVisible(audioService.isPlaying());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the playlist receiver
	 * handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.action.LOAD",
				null,
				this,
				Audio479565_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio479565_playlist.json");

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app734710.Audio479565.PlaylistManager.action.SAVE",
				null,
				this,
				Audio479565_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app734710.PlaylistManager.extra.FILENAME", "Audio479565_playlist.json");

		// The intent carries only the file name; the list reaches the manager through
		// setCurrentPlaylist.
		Audio479565_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setPlayPauseVisible(boolean visible)
	{
		// Visible means playing: pause shows and play hides, and it is forced off when the player
		// is on another list.
		visible = visible && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.PlaylistMode newMode)
	{
		ImageButton button =
				(ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			// Shuffle on keeps the current icon with the accent tint; off or any other mode resets
			// the icon with the secondary tint.
			switch (newMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeat)
	{
		ImageView indicator =
				(ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end with the
			// accent tint, and OFF and other modes use the secondary tint.
			switch (newRepeat)
			{
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text == null || text.length() == 0) return;

		// One Toast is reused, so a new message replaces the shown text instead of queueing
		// another toast.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTitleText(String text)
	{
		// Stored even when the view is missing, so later checks and instance state see the latest
		// text.
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void stopBlink()
	{
		// The stop is skipped until currentTimeView has been looked up.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Toast toast = null;
	private boolean blinkVisible = false;
	/**
	 * Used by the share paths to name a station when no track text is available; -1 until set.
	 */
	int lastSelectedIndex = -1;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * -1 means no pending set action; set by the permission steps and cleared when they finish or
	 * are declined.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private MenuItem refreshItem;
	/**
	 * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; stored in instance state.
	 */
	private boolean needRefreshAction;
}
