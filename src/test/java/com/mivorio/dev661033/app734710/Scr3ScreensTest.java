/*
 * The screens Audio614940 and Audio614959 as the launcher opens them (AppStart binds and runs the
 * services they use), ShadowMediaPlayer standing in for the device's audio and the stand-in
 * AudioStreamServer on loopback for the remote tracks.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test opens a screen through AppStart and waits on conditions with runUntil; remote URIs are
 * checked against the URLs of the server started in setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class Scr3ScreensTest {
    /**
     * Kept so the tests can build the server's URLs, which must equal the tracks' URIs.
     */
    private AudioStreamServer server;

    @Before
    public void setUp() throws Exception {
        // The server's port may be held for a while by another test run on the same machine.
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200)) {
            try {
                // The loop ends once this returns a server; a BindException sends it round again
                // after 200 ms.
                server = AudioStreamServer.start(RuntimeEnvironment.getApplication());
            } catch (java.net.BindException e) {
                // After 120000 ms (two minutes) of busy port, the test fails as "port busy".
                assertTrue("port busy", System.currentTimeMillis() < end);
            }
        }
        // Turns an asset's file descriptor into an "asset@<offset>" data source, so assets can be
        // told apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports 65000 ms of audio and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void tearDown() {
        AudioStreamServer.stop();
    }

    private static void runUntil(BooleanSupplier done) throws Exception {
        // runServices returns false when the limit of 10000 passes, failing the test as "timed
        // out".
        assertTrue("timed out", AppStart.runServices(done, 10000));
    }

    private static AudioService audio() {
        // AudioService as AppStart recorded it, keyed by class name.
        return (AudioService) AppStart.services.get(AudioService.class.getName());
    }

    /** Opens the screen from the launcher and waits for its track rows. */
    private static Activity open(String screen, int rows) throws Exception {
        Activity a = AppStart.open(screen);
        RecyclerView list = a.findViewById(R.id.recycler);
        // Counts laid-out child rows, not adapter items, because later steps tap and read rows by
        // position.
        runUntil(() -> list.getAdapter() != null && list.getChildCount() >= rows);
        return a;
    }

    /**
     * Checks the rows against the screen's track titles, waits for the track that the screen
     * starts on a fresh launch, lets the list lay out its rows again and taps the given row.
     */
    private static void listsAndPlaysTheTapped(String screen, int row) throws Exception {
        // Waits for row + 1 rows, so the row to tap is there.
        Activity a = open(screen, row + 1);
        RecyclerView list = a.findViewById(R.id.recycler);
        String[] titles = a.getResources().getStringArray(a.getResources().getIdentifier(screen + "_track_titles", "array", a.getPackageName()));
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_row_title)).getText().toString());
        }
        // Waits for the track the screen starts on its own, so it cannot take over after the tap.
        runUntil(() -> audio().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getChildAt(row).performClick();
        // The tapped row is checked by title, so the track playing from the fresh launch does not
        // satisfy this.
        runUntil(() -> audio().isPlaying() && titles[row].equals(audio().getCurrentItem().title));
        assertEquals(titles[row], ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void audio614940ListsItsTracksAndPlaysTheTappedRemoteOne() throws Exception {
        listsAndPlaysTheTapped("Audio614940", 1);
        // Row 1 of Audio614940 plays the file straight from the server.
        assertEquals(server.url("/tracks/lagoon_evening.mp3"), audio().getCurrentItem().uri);
    }

    @Test
    public void audio614959ListsItsTracksAndPlaysTheTappedLiveStream() throws Exception {
        listsAndPlaysTheTapped("Audio614959", 2);
        // Row 2 of Audio614959 plays the server's live stream path.
        assertEquals(server.url("/stream"), audio().getCurrentItem().uri);
    }

    /** Audio614940 used to blank the artist, album and year that its metadata task had read. */
    @Test
    public void audio614940TrackInfoShowsTheRemoteFilesTags() throws Exception {
        // The tags are keyed by the URL, which is the URI of row 1's track, so the retriever
        // returns them for that track.
        DataSource source = DataSource.toDataSource(server.url("/tracks/lagoon_evening.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagoon Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Waits for two rows, so row 1 exists.
        Activity a = open("Audio614940", 2);

        // Item id 1 with group 6 asks for the track info of row 1.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        runUntil(() -> shadowOf(a).getDialogById(2) != null && shadowOf(a).getDialogById(2).isShowing());
        Dialog info = shadowOf(a).getDialogById(2);
        assertEquals("Lagoon Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tides", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The year must be shown as well as filled in.
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
    }

    /** Set as ringtone asks for storage access first, then sets the track through SetRingtoneService. */
    @Test
    public void audio614940SetsATrackAsRingtoneOnceStorageIsAllowed() throws Exception {
        // Storage is reported as mounted, so the ringtone path reaches the permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity a = open("Audio614940", 1);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(1);
        a.onContextItemSelected(item);
        // Idled so the permission request is made before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded before the result is delivered, and the result carries the
        // request's own code and permission list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Done once a default ringtone URI has been set.
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null);
    }
}
