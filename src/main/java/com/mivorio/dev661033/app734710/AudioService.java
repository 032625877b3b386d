package com.mivorio.dev661033.app734710;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. This first version holds only what the PlaylistManagers and the playlist
 * model need: the player states and the static hooks the managers call when a playlist has been
 * loaded or expanded. The playback itself comes with its own issue.
 */
public class AudioService extends Service {

    /** The player's state; its name() travels in the STATE extra and the screens' preferences. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Called by a PlaylistManager on its worker thread with a playlist it has just read from its
     * saved file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by a PlaylistManager on its worker thread with the playlist it expanded (the one from
     * before the expansion); the expanded playlist becomes the manager's current one right after.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
