/*
 * Audio272392 and Audio272395 as the launcher (or an auto-play intent) opens them, with AudioService
 * and AudioCacheService bound and the services they start run by AppStart, as the system would,
 * ShadowMediaPlayer standing in for the device's audio and the stand-in AudioStreamServer on
 * loopback for the remote tracks and the stream.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test opens a screen through AppStart and then calls runUntil, which keeps running the
 * started services and the main looper until a condition on the views or on AudioService holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Scr1ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by listed() and read inside the runUntil conditions.
     */
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        AudioStreamServer.start(app);
        // Turns an asset's file descriptor into an "asset@<offset>" data source, so audio assets
        // can be told apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports 65000 ms of audio and no preparation delay, so playback starts at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void tearDown() {
        AudioStreamServer.stop();
    }

    /** Runs the services the app starts and the main looper until done. */
    private static void runUntil(BooleanSupplier done) throws Exception {
        // runServices returns false when the limit of 10000 passes before the condition holds,
        // which fails the test as "timed out".
        assertTrue("timed out", AppStart.runServices(done, 10000));
    }

    /** Waits for the screen's track list, with the AudioService it bound. */
    private Activity listed(Activity a) throws Exception {
        audio = (AudioService) AppStart.services.get(AudioService.class.getName());
        RecyclerView list = a.findViewById(R.id.recycler);
        // Waits for laid-out rows as well as adapter items, because the tests read rows with
        // getChildAt.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return a;
    }

    /** Picks "track info" (group 6) for the track, as its context menu would. */
    private static void trackInfo(Activity a, int index) {
        // The menu item id carries the track index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    private static boolean showing(Activity a, int dialogId) {
        Dialog d = shadowOf(a).getDialogById(dialogId);
        // A dialog that was never created counts as not showing.
        return d != null && d.isShowing();
    }

    /** The elapsed time's visibilities over three blink intervals. */
    private static Set<Integer> timeVisibilities(Activity a) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each step moves one blink interval, so a blinking view shows both VISIBLE and
            // INVISIBLE across the three samples, and a steady one shows only VISIBLE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
            seen.add(a.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void eachScreenListsItsTracksAndPlaysTheTappedRemoteTrack() throws Exception {
        for (String screen : new String[]{"Audio272392", "Audio272395"}) {
            Activity a = listed(AppStart.open(screen));
            RecyclerView list = a.findViewById(R.id.recycler);
            String[] titles = a.getResources().getStringArray(
                    a.getResources().getIdentifier(screen + "_track_titles", "array", a.getPackageName()));
            assertEquals(titles.length, list.getAdapter().getItemCount());
            assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.list_row_title)).getText().toString());

            list.getChildAt(1).performClick();
            // Runs until AudioService plays the tapped row's title, not merely any track.
            runUntil(() -> audio.isPlaying() && titles[1].equals(audio.getCurrentItem().title));
            // The tapped remote track plays through the stream server's URL.
            assertTrue(audio.getCurrentItem().uri.startsWith(a.getString(R.string.audio_stream_server_url)));
            runUntil(() -> a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void audio272395AutoPlaysOnAStoppedServiceAndBlinksTheTimeOnlyWhilePaused() throws Exception {
        // Binds the services before the screen starts, so it finds AudioService already there but
        // not playing.
        AppStart.bindServices();
        Activity a = listed(AppStart.start(new Intent(app, Audio272395.class).putExtra("AutoPlayTrack", 3)));
        String[] titles = a.getResources().getStringArray(R.array.Audio272395_track_titles);
        runUntil(() -> audio.isPlaying() && a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(titles[3], audio.getCurrentItem().title);
        // While playing, the elapsed time stays visible.
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(a));

        a.findViewById(R.id.pause).performClick();
        runUntil(() -> audio.isPaused());
        assertTrue(timeVisibilities(a).contains(View.INVISIBLE));
    }

    @Test
    public void audio272395TrackInfoShowsAnAssetsTagsAndTakesDownItsProgressOnErrors() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio272395/playlist_81/lighthouse_bell.wav")) {
            // The tags are keyed by the asset's descriptor and offset, so only the retriever
            // reading this asset sees the artist.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Keeper Band");
        }
        Activity a = listed(AppStart.open("Audio272395"));
        trackInfo(a, 0);
        // Dialog 2 is the track-info dialog.
        runUntil(() -> showing(a, 2));
        assertEquals("Keeper Band", ((TextView) shadowOf(a).getDialogById(2).findViewById(R.id.artist_text)).getText().toString());
        shadowOf(a).getDialogById(2).dismiss();

        // The stream's server is gone: a toast, and the progress dialog comes down.
        AudioStreamServer.stop();
        // With the server stopped, the lookup for track 2 fails.
        trackInfo(a, 2);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error 0"));
        // Dialog 3 is the progress dialog, and it must be gone once the error is reported.
        assertFalse(showing(a, 3));

        // The progress dialog brought back with no track to look up.
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the progress dialog with no lookup pending produces the error toast with code 0
        // and dismisses the dialog.
        assertEquals(a.getString(R.string.error_getting_track_info, 0), ShadowToast.getTextOfLatestToast());
        assertFalse(showing(a, 3));
    }
}
