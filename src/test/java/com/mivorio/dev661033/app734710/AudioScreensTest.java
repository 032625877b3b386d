/*
 * The audio screens as the launcher opens them (AppStart binds AudioService and AudioCacheService),
 * with the services they start run, ShadowMediaPlayer standing in for the device's audio and the
 * stand-in AudioStreamServer on loopback for the remote tracks and stream.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test starts the loopback server, fixes every media duration at 65000 ms and gets a fresh
 * broadcast manager; screens are opened through AppStart, which also makes the bound services that
 * the tests reach through AppStart.services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private static final String P = "com.mivorio.dev661033.app734710.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioStreamServer server;

    @Before
    public void setUp() throws Exception {
        // Stopped in tearDown, so each test has its own server and port.
        server = AudioStreamServer.start(app);
        // An asset is known by its place in the package, which every descriptor of it shares.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports 65000 ms; TimeFormatter gives 65000 / 1000 = 65 s, that is 65 / 60
        // = 1 and 65 % 60 = 5, so "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Done in setUp so the first screen of a test starts without the previous test's
        // receivers.
        newBroadcastManager();
    }

    /**
     * Robolectric leaves the support library's LocalBroadcastManager to the next test, with the
     * receivers of the screens and services before; each test (and screen) starts with its own.
     */
    private static void newBroadcastManager() throws Exception {
        // The singleton is held in this private static field; nulling it makes getInstance build a
        // new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Makes the given network type (for example TYPE_WIFI or TYPE_MOBILE) the connected active
     * network.
     */
    private void connect(int networkType) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        AudioStreamServer.stop();
    }

    /** Runs the services the app starts and the main looper until done. */
    private static void runUntil(BooleanSupplier done) throws Exception {
        // Fails the test with "timed out" if the condition does not hold within ten seconds.
        assertTrue("timed out", AppStart.runServices(done, 10000));
    }

    /** Opens the screen from the launcher and waits for its track list. */
    private Activity open(String screen) throws Exception {
        Activity a = AppStart.open(screen);
        // Read after open, since open rebinds and so replaces the services held in
        // AppStart.services.
        audio = (AudioService) AppStart.services.get(AudioService.class.getName());
        RecyclerView list = a.findViewById(R.id.recycler);
        // Waits for rows to be laid out as well, since the tests reach rows through getChildAt,
        // which is empty until then.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Gives the asset track tags, as its file would hold them. */
    private void tag(String path, String artist, String album) throws Exception {
        // The transform set in setUp keys a descriptor's source on its start offset, so tags added
        // under this descriptor match the one the screen opens later.
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        }
    }

    /** Picks "track info" in the row's context menu and waits for the info dialog's text. */
    private Dialog trackInfo(Activity a, int index, int textId) throws Exception {
        // Context-menu group 6 on the row; the wait then requires dialog 2 showing with the given
        // text view visible, which only holds once the task's result has filled it.
        pick(a, 6, index);
        runUntil(() -> shadowOf(a).getDialogById(2) != null && shadowOf(a).getDialogById(2).isShowing()
                && shadowOf(a).getDialogById(2).findViewById(textId).getVisibility() == View.VISIBLE);
        return shadowOf(a).getDialogById(2);
    }

    /** Opens the screen, checks its first row and plays the tapped track. */
    private Activity openAndPlay(String screen, int titlesId) throws Exception {
        // The first row must carry the first title of the screen's title array before it is
        // tapped.
        Activity a = open(screen);
        RecyclerView list = a.findViewById(R.id.recycler);
        String title = a.getResources().getStringArray(titlesId)[0];
        assertEquals(title, text(list.getChildAt(0), R.id.list_row_title));
        list.getChildAt(0).performClick();
        // Waits for playback and for the pause button, so the screen has taken in the service's
        // new state.
        runUntil(() -> audio.isPlaying() && a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(title, text(a.getWindow().getDecorView(), R.id.track_title));
        return a;
    }

    @Test
    public void listsItsTracksPlaysTheTappedOneAndSharesIt() throws Exception {
        Activity a = openAndPlay("Audio272391", R.array.Audio272391_track_titles);
        String[] titles = a.getResources().getStringArray(R.array.Audio272391_track_titles);
        // One row per title in the resource array.
        assertEquals(titles.length, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], audio.getCurrentItem().title);
        // The play button is hidden while playing, the pause button being shown instead.
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // The total time shown is the 65000 ms duration from setUp, formatted as "1:05".
        assertEquals("1:05", text(a.getWindow().getDecorView(), R.id.time_total));
        assertTrue(a.findViewById(R.id.seekbar).isEnabled());

        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string filled with the playing title.
        assertEquals(a.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatMenusSetTheModesIndicatorAndPreference() throws Exception {
        Activity a = open("Audio272391");
        // The screens keep their modes in a preferences file named by the package prefix plus
        // AudioActivity.
        SharedPreferences prefs = a.getSharedPreferences(P + "AudioActivity", 0);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylist().playlistMode);
        // The mode is stored under its enum name.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        // Repeat mode is checked on both the service and its playlist, which hold it separately.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // The repeat indicator shows the single-track repeat icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsAnAssetsOrARemoteFilesTagsAStreamsStatusOrTellsWhyNot() throws Exception {
        tag("Audio272391/playlist_79/harbour_bell.wav", "Harbour Band", "Quay Songs");
        Activity a = open("Audio272391");
        // Row 0 is the asset track tagged above, read through the asset's descriptor.
        Dialog info = trackInfo(a, 0, R.id.artist_text);
        assertEquals("Harbour Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Quay Songs", text(info.getWindow().getDecorView(), R.id.album_text));

        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on
        // every show.
        a.removeDialog(2);
        // Row 1 is a remote file; its tags are keyed by its URL with an empty header map, as the
        // metadata task would open it.
        String remote = a.getResources().getStringArray(R.array.Audio272391_track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        info = trackInfo(a, 1, R.id.year_text);
        assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));

        a.removeDialog(2);
        // Row 2 is the live stream; its dialog shows the loopback server's status page instead of
        // tags.
        info = trackInfo(a, 2, R.id.shoutcast_text);
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).endsWith(server.songTitle));
        // The status text begins with the online message when the server reports the stream up.
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));

        // The progress dialog brought back with no track to look up.
        a.showDialog(3);
        // Runs the dialog's preparation, which, with no track chosen, ends in the toast checked
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /** Picks an item of the row's context menu. */
    private static void pick(Activity a, int group, int index) {
        // A fake menu item carrying the row index as its id and the group that selects the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // Delivered straight to the activity, as if chosen from a row's context menu.
        a.onContextItemSelected(item);
    }

    @Test
    public void downloadAndDeleteFromTheTracksMenuGoThroughTheBoundCache() throws Exception {
        // Connected, so downloads may run.
        connect(ConnectivityManager.TYPE_WIFI);
        Activity a = open("Audio272391");
        // The cache the screen bound, so the test checks the same instance the screen uses.
        AudioCacheService cache = cache();
        String uri = a.getResources().getStringArray(R.array.Audio272391_track_files)[1];
        TextView state = ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).findViewById(R.id.list_row_state);
        // Picks group 12 on row 1; the wait below requires the row to read downloaded.
        pick(a, 12, 1);
        runUntil(() -> state.getText().toString().equals(a.getString(R.string.audio_cache_state_downloaded)));
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists() && cache.isCached(uri));

        // Group 19 on the same row; the wait requires the item back in READY, the state of a track
        // not cached.
        pick(a, 19, 1);
        runUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.READY);
        assertTrue(!file.exists() && !cache.isCached(uri));
    }

    /**
     * The AudioCacheService that AppStart bound for the last open.
     */
    private static AudioCacheService cache() {
        return (AudioCacheService) AppStart.services.get(AudioCacheService.class.getName());
    }

    /** Has the host's media player record each source it is given. */
    private static List<DataSource> recordPlayed() {
        List<DataSource> played = new ArrayList<>();
        // Replaces the setUp provider, keeping the 65000 ms duration while recording each source
        // in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(65000, 0);
        });
        return played;
    }

    private static String rowState(Activity a, int row) {
        return text(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row), R.id.list_row_state);
    }

    /** Waits until the row shows the cache state's text ("" for none). */
    private static void showsState(Activity a, int row, int state) throws Exception {
        // A state of 0 stands for none, expected as empty text.
        String expected = state != 0 ? a.getString(state) : "";
        runUntil(() -> expected.equals(rowState(a, row)));
    }

    @Test
    public void sixScreensShowATracksCacheStateAsItChanges() throws Exception {
        // Mounted external storage, which these screens' downloads may need.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity a = null;
        for (String screen : new String[] {"Audio272395", "Audio272396", "Audio272398", "Audio614940", "Audio614959", "Audio272392"}) {
            // A downloaded track stays in use on mobile data too.
            connect(ConnectivityManager.TYPE_MOBILE);
            // Each screen gets a new manager so the previous screen's receivers do not receive its
            // broadcasts.
            newBroadcastManager();
            a = open(screen);
            // Group 12 on row 1, followed by a wait for the downloaded text.
            pick(a, 12, 1);
            showsState(a, 1, R.string.audio_cache_state_downloaded);
            // The cache sync that a change of playback runs keeps the download.
            ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
            runUntil(() -> audio.isPlaying());
            // Lets delayed main-thread work after the change of playback run for a second of
            // looper time before the state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(a.getString(R.string.audio_cache_state_downloaded), rowState(a, 1));
            pick(a, 19, 1);
            // Group 19 then clears the row's state text.
            showsState(a, 1, 0);

            // With the server stopped the next download cannot connect, and the row must show the
            // error state.
            AudioStreamServer.stop();
            pick(a, 12, 1);
            showsState(a, 1, R.string.audio_cache_state_error);
            // Restarted for the next screen; the field is updated because the new server may have
            // another port.
            server = AudioStreamServer.start(app);
        }
        // Audio272392, on mobile data, plays a downloaded track from its cached file.
        pick(a, 12, 1);
        showsState(a, 1, R.string.audio_cache_state_downloaded);
        List<DataSource> played = recordPlayed();
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runUntil(() -> !played.isEmpty());
        // The played source must be the cached path of the downloaded track, not its remote URL.
        assertEquals(DataSource.toDataSource(cache().getPath(server.url("/tracks/meadow_evening.mp3"))), played.get(0));
    }

    @Test
    public void aSavedPlaylistFileThatHoldsNoPlaylistEndsItsLoadAndTheScreenListsItsTracks() throws Exception {
        // A file cut off mid-write.
        try (OutputStream out = app.openFileOutput("Audio614940_playlist.json", 0)) {
            // Valid JSON cut short inside a string, so the saved file holds no readable playlist.
            out.write("{\"savedAt\": 1, \"items\": [{\"uri\": \"lagoon".getBytes());
        }
        // Services are bound first so the manager's work finds them, as it would with the screen
        // open.
        AppStart.bindServices();
        app.startService(new Intent(P + "Audio614940.PlaylistManager.action.LOAD", null, app, Audio614940_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio614940_playlist.json"));
        // The manager records ERROR_LOADING for the unreadable file.
        runUntil(() -> Audio614940_PlaylistManager.readStatus(app) == PlaylistStatus.ERROR_LOADING);
        Activity a = open("Audio614940");
        // The screen still lists its four tracks even though loading the saved file failed.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void thePlaybackNotificationOpensTheScreenThatPlays() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            // Only screens whose names begin with Audio play audio and post a notification.
            if (!screen.startsWith("Audio")) {
                continue;
            }
            newBroadcastManager();
            Activity a = open(screen);
            RecyclerView list = a.findViewById(R.id.recycler);
            // Audio272395 starts playback through download-and-play instead of a tap.
            if (screen.equals("Audio272395")) {
                // Download and play names the screen's list, which the service already holds, and
                // plays the cached file.
                runUntil(() -> audio.getPlaylist() != null);
                // Held so the check can show the service kept this playlist rather than building a
                // new one.
                Playlist held = audio.getPlaylist();
                List<DataSource> played = recordPlayed();
                // Group 11 on row 1, then a wait until track 1 of the held list plays.
                pick(a, 11, 1);
                runUntil(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals(held.getUri(1)));
                assertSame(held, audio.getPlaylist());
                // The last source given to the player is the cached file of track 1.
                assertEquals(DataSource.toDataSource(cache().getPath(held.getUri(1))), played.get(played.size() - 1));
            } else {
                list.getChildAt(0).performClick();
                runUntil(() -> audio.isPlaying());
            }
            // The saved intent of the foreground notification's content intent is what a tap would
            // start.
            Intent tap = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertTrue(tap.getBooleanExtra("fromNotification", false));
            // Started as the system would from that intent, it must resolve to the screen that is
            // playing.
            assertEquals(screen, AppStart.start(tap).getClass().getSimpleName());
        }
    }

    @Test
    public void audio479565PlaysAndShowsTagsThroughItsNamedCallbacks() throws Exception {
        tag("Audio479565/playlist_85/prairie_bell.wav", "Prairie Band", "Field Songs");
        // Plays the first track, then shows the tags through the screen's track-info dialog.
        Activity a = openAndPlay("Audio479565", R.array.Audio479565_track_titles);
        Dialog info = trackInfo(a, 0, R.id.artist_text);
        assertEquals("Prairie Band", text(info.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void audio476713PlaysAndShowsTrackInfoThroughItsFourCallbacks() throws Exception {
        tag("Audio476713/playlist_85/glacier_bell.wav", "Glacier Band", "Ice Songs");
        Activity a = openAndPlay("Audio476713", R.array.Audio476713_track_titles);
        Dialog info = trackInfo(a, 0, R.id.artist_text);
        assertEquals("Glacier Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Ice Songs", text(info.getWindow().getDecorView(), R.id.album_text));

        a.removeDialog(2);
        // Row 2 is the stream; its title text ends with the server's song title.
        info = trackInfo(a, 2, R.id.shoutcast_text);
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).endsWith(server.songTitle));

        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // With no track chosen this screen toasts unable_to_get_track_info, not the message the
        // Audio272391 screen gives.
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
