/*
 * AudioService under Robolectric: its ShadowMediaPlayer stands in for the device's audio, with each
 * shipped track registered as a data source of a given length.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app734710.AudioService.PlaybackState;
import com.mivorio.dev661033.app734710.Playlist.RepeatMode;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test gets a fresh instance, so setUp runs every time and leaves a receiver recording the
 * service's broadcasts, the shipped playlist with each track known to ShadowMediaPlayer, and a
 * service already holding that playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the tests build, so P + "broadcast.ERROR"
     * is the full name of the error broadcast.
     */
    private static final String P = "com.mivorio.dev661033.app734710.";
    /**
     * Length given to every track in ShadowMediaPlayer; endOfTrackFollowsRepeatMode idles the
     * looper for TRACK_MS + 100 = 5100 ms so that a track started just before has surely
     * completed.
     */
    private static final int TRACK_MS = 5000;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order; count and lastState scan it, and the
     * error test reads its last element.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // An asset's data source is known by its place in the package, which the service's own
        // descriptor of the same asset shares.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the five names listed here are recorded, so a broadcast left out would count as
        // zero in count.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A broadcast carrying the default category matches only if the filter lists that category
        // too, so without this line it would go unrecorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio272391/playlist_79";
        expander.className = "com.mivorio.dev661033.app734710.Audio272391";
        playlist = expander.addTracks(context, R.array.Audio272391_track_files, R.array.Audio272391_track_titles,
                R.array.Audio272391_track_descriptions, R.array.Audio272391_track_types).build();
        // Registering each track's source with a MediaInfo of TRACK_MS and zero preparation delay
        // lets the shadow open it and prepare it at once, then complete after 5000 ms of looper
        // time.
        for (AudioItem item : playlist.items) {
            ShadowMediaPlayer.addMediaInfo(dataSource(playlist, item), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        }

        // The service is created through Robolectric, bound with the START action, and its
        // instance taken back from the binder's serviceRef, so the tests call that same object
        // directly.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(P + "audio.action.START", null, context, AudioService.class));
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
    }

    /**
     * Builds the same key the shadow sees when the service opens a track: non-asset items key on
     * their uri, assets on a descriptor of folder + "/" + uri whose offset the setUp transform
     * turns into the key; try-with-resources closes the descriptor once the key is made.
     */
    private DataSource dataSource(Playlist list, AudioItem item) throws IOException {
        if (!item.isAsset()) {
            return DataSource.toDataSource(item.uri);
        }
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(list.folder + "/" + item.uri)) {
            return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }

    private void send(Intent intent) {
        // onStartCommand is called directly with flags 0 and start id 1, and the main looper is
        // idled so posted work and local broadcasts finish before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    /**
     * Matches on the full action name, so count("TRACK_CHANGED") counts intents whose action is P
     * + "broadcast.TRACK_CHANGED".
     */
    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the STATE extra of the most recent STATE_CHANGED broadcast, or null if none arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void controlsDrivePlayback() {
        play(1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, count("TRACK_CHANGED"));
        // In the foreground with its controls: previous, pause, next, stop.
        assertEquals(4, shadowOf(service).getLastForegroundNotification().actions.length);

        send(service.getPauseAction());
        assertEquals(PlaybackState.Paused, service.getState());
        // Play on the paused track resumes it: no new track.
        play(1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1, count("TRACK_CHANGED"));

        send(service.getNextAction());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        send(service.getPreviousAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Next and previous each change the track once, so the count goes from 1 to 3.
        assertEquals(3, count("TRACK_CHANGED"));
        assertEquals(PlaybackState.Playing, service.getState());

        send(service.getStopAction());
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
        // A stopped service reports position -1 rather than where the track was.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // With ONE_TRACK, track 0 ends after 5100 ms and starts again on the same item, which is
        // the second TRACK_CHANGED.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(2, count("TRACK_CHANGED"));

        // With ALL_TRACKS, the end of the last track wraps to item 0 and playback continues.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        play(playlist.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        // With OFF, the end of the last track leaves the service Stopped.
        playlist.repeatMode = RepeatMode.OFF;
        play(playlist.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playOfAnotherPlaylistReloadsItFirst() throws Exception {
        // The playlist is saved as JSON and removed from the service, so the PLAY below can only
        // get it by loading.
        Playlist saved = playlist;
        new Playlist.PlaylistLoader(saved).save(context, "Audio272391_playlist.json");
        service.setPlaylist(null);

        Intent load = Audio272391_PlaylistManager.createLoadIntent(context, "Audio272391_playlist.json");
        // The PLAY intent names the playlist id, the manager's action prefix and a PendingIntent
        // for the manager's LOAD, and the service waits in Preparing until the playlist arrives.
        send(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio272391_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, 0)));
        assertEquals(PlaybackState.Preparing, service.getState());

        // The PendingIntent started the manager's LOAD; the manager runs it.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // The started intent is handled by building the IntentService and calling handleIntent
        // directly; idling then lets the loaded playlist reach the service.
        Robolectric.buildIntentService(Audio272391_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.getPlaylist());
        assertEquals(saved.id, service.getPlaylist().id);
        // The uri is compared rather than the item, because the service now holds items from the
        // reloaded playlist.
        assertEquals(saved.getItem(2).uri, service.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackThatCannotBeOpenedSendsError() throws IOException {
        // Opening track 0's source now throws an IOException.
        ShadowMediaPlayer.addException(dataSource(playlist, playlist.getItem(0)), new IOException("unreadable"));
        play(0);
        // The failure leaves the service Stopped with one ERROR broadcast, the last one sent,
        // whose message is formatted with the now-playing text.
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(1, count("ERROR"));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(context.getString(R.string.playback_error_unable_to_play, service.getNowPlayingText()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
