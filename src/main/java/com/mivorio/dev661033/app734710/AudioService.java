package com.mivorio.dev661033.app734710;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mivorio.dev661033.app734710.Playlist.AdvanceReason;
import com.mivorio.dev661033.app734710.Playlist.PlaylistMode;
import com.mivorio.dev661033.app734710.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with the platform's MediaPlayer: asset tracks from the playlist's
 * asset folder, remote files and live streams by URL (a remote file the cache holds from its cached
 * copy). The audio screens bind it with
 * audio.action.START and read its state through the ServiceBinder; they command it by starting it
 * with the play, pause, stop, next and previous actions. It reports on itself with local
 * broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR)
 * and shows a notification with the controls while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private static final String PREFIX = "com.mivorio.dev661033.app734710.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The PlaylistManager extra that names the playlist a LOADED broadcast is about. */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The playlist a PlaylistManager loaded last. The managers hand it over here from their worker
     * thread; a PLAY that waits for its playlist takes it when the manager's PLAYLIST_LOADED
     * broadcast names its id.
     */
    private static volatile Playlist loadedPlaylist;

    /** The player's state; its name() travels in the STATE extra and the screens' preferences. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Called by a PlaylistManager on its worker thread with a playlist it has just read from its
     * saved file. It is kept for a PLAY that waits for that playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a PlaylistManager on its worker thread with the playlist it expanded (the one from
     * before the expansion); the expanded playlist becomes the manager's current one right after.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * Where the next track starts, in milliseconds; used once when that track is prepared.
     */
    public int startPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private boolean foreground;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private PlaylistLoadReceiver playlistLoadReceiver;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        resumeIfAutoResume();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True, so a later bind calls onRebind and may auto resume again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        resumeIfAutoResume();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    reloadAndPlay(index, intent);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterPlaylistLoadReceiver();
        releasePlayer();
        if (foreground) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index. With index -1 it plays the playlist's current track. A
     * paused current track is resumed rather than started again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (state == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Opens the playlist's track at index in a new MediaPlayer and prepares it; it starts when
     * prepared. A track that cannot be opened stops playback and sends ERROR.
     */
    private void playTrack(int index) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = !item.isAsset();
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                // A remote file that the cache holds plays from its cached copy.
                String cached = AudioCacheService.getCachedFile(item.uri);
                mediaPlayer.setDataSource(cached != null ? cached : item.uri);
            }
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException error) {
            fail(getString(R.string.playback_error_unable_to_play, nowPlayingText));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        unregisterPlaylistLoadReceiver();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves on when a track has ended, in the playlist's play order and as its repeat mode says
     * (Playlist.next with COMPLETED); stops when the playlist has no next track.
     */
    private void playNextAfterEnd() {
        playlist.next(AdvanceReason.COMPLETED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Asks the track's PlaylistManager to load the saved playlist through the PendingIntent that
     * came with PLAY, and plays the track at index once the manager reports it loaded.
     */
    private void reloadAndPlay(int index, Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || managerPrefix == null) {
            fail(getString(R.string.playback_error_playlist_not_loaded));
            return;
        }
        releasePlayer();
        unregisterPlaylistLoadReceiver();
        currentItem = null;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        setNowPlayingText(title != null ? title : "");
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadReceiver = new PlaylistLoadReceiver();
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        setState(PlaybackState.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException error) {
            unregisterPlaylistLoadReceiver();
            fail(getString(R.string.playback_error_playlist_not_loaded));
        }
    }

    private void unregisterPlaylistLoadReceiver() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    /**
     * Hears the PlaylistManager of a PLAY that waits for its playlist.
     */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.endsWith("broadcast.PLAYLIST_LOADED")) {
                // The broadcast names the playlist that its manager handed to onPlaylistLoaded.
                Playlist loaded = loadedPlaylist;
                if (loaded == null || !TextUtils.equals(loaded.id, intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    return;
                }
                int index = pendingTrackIndex;
                unregisterPlaylistLoadReceiver();
                setPlaylist(loaded);
                play(index);
            } else {
                unregisterPlaylistLoadReceiver();
                fail(getString(R.string.playback_error_playlist_not_loaded));
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        playNextAfterEnd();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(getString(R.string.playback_error_player, nowPlayingText, what, extra));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        sendLocalBroadcast(intent);
    }

    /**
     * Stops playback and sends ERROR with the message. STATE_CHANGED goes first, so a screen that
     * clears its title on Stopped still shows the message.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the controls while a track is preparing, playing or paused, in the foreground except
     * when paused; removes them when stopped. A tap opens the playlist's screen.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            notificationManager.cancel(R.id.audio_playback_notification);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.playback_notification)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (playlist != null && playlist.className != null) {
            Intent screen = new Intent().setClassName(this, playlist.className);
            screen.putExtra("fromNotification", true);
            screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        builder.addAction(R.drawable.playback_previous, getString(R.string.playback_previous), controlIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(R.drawable.playback_play, getString(R.string.playback_play), controlIntent(ACTION_PLAY));
        } else {
            builder.addAction(R.drawable.playback_pause, getString(R.string.playback_pause), controlIntent(ACTION_PAUSE));
        }
        builder.addAction(R.drawable.playback_next, getString(R.string.playback_next), controlIntent(ACTION_NEXT));
        builder.addAction(R.drawable.playback_stop, getString(R.string.playback_stop), controlIntent(ACTION_STOP));
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
            foreground = true;
        }
    }

    private PendingIntent controlIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    /**
     * With auto resume on, a client binding again restarts the playlist's current track when
     * nothing is playing.
     */
    private void resumeIfAutoResume() {
        if (autoResume && playlist != null && state != PlaybackState.Playing && state != PlaybackState.Preparing
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @return The track opened last, or null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The position in the current track in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return The current track's length in milliseconds, or -1 when no track is prepared or the
     * length is unknown (a live stream).
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * @return True while a track is preparing, playing or paused.
     */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return True when the current track comes over the network (a remote file or a live stream)
     * rather than from the app's assets.
     */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : PlaylistMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Sets whether a client binding again restarts the current track (see resumeIfAutoResume).
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
