/*
 * Audio272396 and Audio272398 as the launcher opens them (AppStart binds AudioService and
 * AudioCacheService), with the services they start run, ShadowMediaPlayer standing in
 * for the device's audio and the stand-in AudioStreamServer on loopback for the remote tracks.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Scr2ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AudioStreamServer.start(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void tearDown() {
        AudioStreamServer.stop();
    }

    /** Runs the services the app starts and the main looper until done. */
    private static void runUntil(BooleanSupplier done) throws Exception {
        assertTrue("timed out", AppStart.runServices(done, 10000));
    }

    /** Opens the screen from the launcher and waits for its track list and its cache file. */
    private Activity open(String screen) throws Exception {
        Activity a = AppStart.open(screen);
        audio = (AudioService) AppStart.services.get(AudioService.class.getName());
        cache = (AudioCacheService) AppStart.services.get(AudioCacheService.class.getName());
        RecyclerView list = a.findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0
                && AudioCacheService.getCacheMap(screen + "_cache.dat") != null);
        return a;
    }

    /** Opens the screen, checks it lists its tracks, taps one and waits for AudioService to play it. */
    private Activity listAndPlay(String screen, int index) throws Exception {
        Activity a = open(screen);
        RecyclerView list = a.findViewById(R.id.recycler);
        String[] titles = a.getResources().getStringArray(a.getResources().getIdentifier(screen + "_track_titles", "array", a.getPackageName()));
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_row_title)).getText().toString());
        }
        list.getChildAt(index).performClick();
        runUntil(() -> audio.isPlaying() && a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(titles[index], audio.getCurrentItem().title);
        assertEquals(titles[index], ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        return a;
    }

    @Test
    public void audio272396ListsItsTracksAndPlaysTheTappedRemoteTrack() throws Exception {
        listAndPlay("Audio272396", 1);
        assertEquals(AudioItem.TrackType.REMOTE, audio.getCurrentItem().type);
    }

    @Test
    public void audio272398ListsItsTracksAndPlaysTheTappedAsset() throws Exception {
        listAndPlay("Audio272398", 0);
    }

    @Test
    public void audio272398SharesATrackAsTitleArtistAlbumYear() throws Exception {
        Activity a = open("Audio272398");
        RecyclerView list = a.findViewById(R.id.recycler);
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.artist = "Canyon Band";
        item.album = "Red Walls";
        item.year = "1999";
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        a.onContextItemSelected(share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.listening_to, item.title + " (Canyon Band, Red Walls, 1999)"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio272398RestartsAQueuedDownloadOnAnUnmeteredNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        Activity a = open("Audio272398");
        String remote = a.getResources().getStringArray(R.array.Audio272398_track_files)[1];
        cache.setState(remote, CacheItem.CacheState.QUEUED);
        // A change of playback state runs the screen's cache sync, which restarts queued downloads;
        // waiting for the file leaves no download running into the next test.
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
        runUntil(() -> cache.getCacheItem(remote).state == CacheItem.CacheState.DOWNLOADED);
    }
}
