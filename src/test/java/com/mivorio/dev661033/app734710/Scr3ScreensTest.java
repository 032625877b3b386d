/*
 * The screens Audio614940 and Audio614959 as the launcher opens them, with AudioService and
 * AudioCacheService bound as the system would bind them, the services they start run,
 * ShadowMediaPlayer standing in for the device's audio and the stand-in AudioStreamServer on
 * loopback for the remote tracks.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Scr3ScreensTest {
    private static final String P = "com.mivorio.dev661033.app734710.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private AudioService audio;
    private AudioStreamServer server;

    @Before
    public void setUp() throws Exception {
        // The server's port may be held for a while by another test run on the same machine.
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200)) {
            try {
                server = AudioStreamServer.start(app);
            } catch (java.net.BindException e) {
                assertTrue("port busy", System.currentTimeMillis() < end);
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audio = (AudioService) bind(AudioService.class, P + "audio.action.START");
        bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        AudioStreamServer.stop();
    }

    /** Creates the service and hands its binder to the screens' bindService, as the system does. */
    private Service bind(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> c = Robolectric.buildService(type).create();
        running.put(type.getName(), c);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), c.get().onBind(intent));
        return c.get();
    }

    /** Runs the services the app starts, one instance a class, and the main looper until done. */
    private void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> c = running.get(name);
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    running.put(name, c);
                }
                c.withIntent(i).startCommand(0, running.size());
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Opens the screen from the launcher, waits for its track list and for the track that the
     * screen starts on a fresh launch, lets the list lay out its rows again and taps the given row.
     */
    private Activity openAndTap(String screen, int row) throws Exception {
        Activity a = AppStart.open(screen);
        RecyclerView list = a.findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getChildCount() > row);
        String[] titles = a.getResources().getStringArray(a.getResources().getIdentifier(screen + "_track_titles", "array", a.getPackageName()));
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_row_title)).getText().toString());
        }
        runUntil(() -> audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getChildAt(row).performClick();
        runUntil(() -> audio.isPlaying() && titles[row].equals(audio.getCurrentItem().title));
        assertEquals(titles[row], ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        return a;
    }

    @Test
    public void audio614940ListsItsTracksAndPlaysTheTappedRemoteOne() throws Exception {
        openAndTap("Audio614940", 1);
        assertEquals(server.url("/tracks/lagoon_evening.mp3"), audio.getCurrentItem().uri);
    }

    @Test
    public void audio614959ListsItsTracksAndPlaysTheTappedLiveStream() throws Exception {
        openAndTap("Audio614959", 2);
        assertEquals(server.url("/stream"), audio.getCurrentItem().uri);
    }

    /** Audio614940 used to blank the artist, album and year that its metadata task had read. */
    @Test
    public void audio614940TrackInfoShowsTheRemoteFilesTags() throws Exception {
        DataSource source = DataSource.toDataSource(server.url("/tracks/lagoon_evening.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagoon Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity a = AppStart.open("Audio614940");
        RecyclerView list = a.findViewById(R.id.recycler);
        runUntil(() -> list.getChildCount() > 1);

        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        runUntil(() -> shadowOf(a).getDialogById(2) != null && shadowOf(a).getDialogById(2).isShowing());
        Dialog info = shadowOf(a).getDialogById(2);
        assertEquals("Lagoon Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tides", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
    }
}
