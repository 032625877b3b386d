/*
 * The offline cache through AudioCacheService's binder and intents, with the stand-in
 * AudioStreamServer on loopback: the services it starts (FileDownloader, AudioCacheLoader, Saver,
 * Updater) are run as the system would, one instance per class, and every other started intent is
 * kept for the checks.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test gets its own loopback AudioStreamServer, a freshly bound AudioCacheService and a fresh
 * local broadcast manager. The intents the cache starts are drained only in runUntil, so every
 * wait on cache work goes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's class, action and extra names; runUntil also uses it to tell the app's
     * services from other started intents.
     */
    private static final String P = "com.mivorio.dev661033.app734710.";
    private Application app;
    private AudioStreamServer server;
    private AudioCacheService cache;
    /**
     * Controllers by service class name, so each class is created once and later start intents
     * reach the same instance, as on a device; bindCache registers the cache here so its own start
     * intents are not given a second instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Started intents that runUntil does not run: those with no component, those for classes
     * outside the package, and AudioService's, which the autoplay test inspects and runs itself.
     */
    private final List<Intent> otherIntents = new ArrayList<>();
    /**
     * Cache broadcasts in arrival order; broadcast() returns the first of an action, so a repeat
     * of the same action is not told apart.
     */
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    /**
     * Counts up over the whole test, so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric leaves the support library's LocalBroadcastManager to the next test, with the
        // receivers and senders of the services before; each test starts with its own.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private and static; nulling it makes the next getInstance build a new
        // manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // Started before the receiver and the binding, so server.url answers from the first
        // download on.
        server = AudioStreamServer.start(app);
        IntentFilter filter = new IntentFilter();
        // Only these five cache actions are recorded; any other broadcast the cache sends is
        // ignored by the checks.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheBroadcasts.add(intent);
            }
        }, filter);
        // The cache is bound before any test code, so each test can call the service directly from
        // its first line.
        cache = bindCache();
    }

    @After
    public void tearDown() {
        AudioStreamServer.stop();
    }

    /** Creates AudioCacheService and binds it as a screen does. */
    private AudioCacheService bindCache() {
        // Only created, never started here; a later start intent for the cache finds this
        // controller in running and reaches the same instance.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), c);
        // The binder is the app's ServiceBinder, and its serviceRef yields the service object, so
        // the tests call the cache's methods instead of sending intents.
        return (AudioCacheService) ((ServiceBinder) c.get().onBind(new Intent())).serviceRef.get();
    }

    /** Runs started services and the main looper until the condition holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Polls for up to ten seconds, sleeping 20 ms a round so the download threads and the
        // loopback server can make progress between checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // An intent with no component gets "", which fails the prefix test below and is
                // kept rather than run.
                String name = i.getComponent() != null ? i.getComponent().getClassName() : "";
                // AudioService is kept unrun so a test can read the play intent the cache fires
                // after a download without starting playback.
                if (!name.startsWith(P) || name.equals(P + "AudioService")) {
                    otherIntents.add(i);
                    continue;
                }
                ServiceController<? extends Service> c = running.get(name);
                if (c == null) {
                    // The first intent of a class is given to the controller at creation; later
                    // ones come through withIntent below.
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    running.put(name, c);
                }
                c.withIntent(i).startCommand(0, ++startId);
            }
            // Idling the main looper delivers local broadcasts and main-thread results before the
            // condition is checked, so conditions on broadcasts or state can turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        // Reached only when the condition never held within the ten seconds.
        fail("timed out");
    }

    private CacheItem.CacheState state(String uri) {
        return cache.getCacheItem(uri).state;
    }

    private Intent broadcast(String action) {
        for (Intent i : cacheBroadcasts) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) return i;
        }
        return null;
    }

    private String download(String path) throws Exception {
        String uri = server.url(path);
        assertTrue(cache.enqueueDownload(uri));
        // Returns once the item reaches DOWNLOADED, which happens after the whole file is written,
        // as the length check that follows relies on.
        runUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndMarksIt() throws Exception {
        String uri = download("/tracks/one.mp3");
        assertTrue(cache.isCached(uri));
        // The cached file's size must equal every byte the server sends for a track, so a partial
        // write fails here.
        assertEquals(server.trackBytes, new File(cache.getPath(uri)).length());
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, it is already in the cache: no second download, and the service stays out
        // of the foreground.
        assertTrue(cache.enqueueDownload(uri));
        // A second request for a cached URI ends in ALREADY_IN_CACHE and leaves the item READY
        // rather than DOWNLOADED.
        runUntil(() -> broadcast("ALREADY_IN_CACHE") != null);
        assertEquals(CacheItem.CacheState.READY, state(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceDownloadedAndPlaysTheCachedFile() throws Exception {
        // A cache file is chosen first, as the screens do before they download.
        cache.setCurrentCache("AudioCacheTest_cache.dat");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.TRACK_INDEX", 1);
        // The pending intent the cache fires after downloading; as it targets AudioService,
        // runUntil keeps it in otherIntents instead of running it.
        PendingIntent autoPlay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio272391/playlist_79";
        // The same resource arrays the Audio272391 screen uses, so track 1's URI is the one the
        // screen would download.
        Playlist playlist = expander.addTracks(app, R.array.Audio272391_track_files, R.array.Audio272391_track_titles,
                R.array.Audio272391_track_descriptions, R.array.Audio272391_track_types).build();
        String uri = playlist.getUri(1);
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
        app.startService(request);
        // The first kept intent is the fired autoplay intent.
        runUntil(() -> !otherIntents.isEmpty());
        assertTrue(cache.isCached(uri));
        assertEquals(P + "audio.action.PLAY", otherIntents.get(0).getAction());
        assertEquals(1, otherIntents.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));

        // The service plays the downloaded track from its cached copy.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        // A separate AudioService, not one from running, so the play intent is handled once and by
        // a service the test fed the playlist.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(playlist);
        audio.onStartCommand(otherIntents.get(0), 0, 1);
        // The player must have been given the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), played.get(0));
    }

    @Test
    public void cancelStopsARunningDownloadAndOnlyThatOne() throws Exception {
        // A 30 ms pause between pieces keeps the download running long enough for the cancel to
        // arrive while it is DOWNLOADING.
        server.pieceDelayMillis = 30;
        String uri = server.url("/tracks/long.mp3");
        cache.enqueueDownload(uri);
        runUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        runUntil(() -> state(uri) == CacheItem.CacheState.CANCELLED);
        // The pause and one more round let any late result from the cancelled download thread
        // arrive, so the checks below see the final state.
        Thread.sleep(200);
        runUntil(() -> true);
        assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
        // A cancel must not be reported as an error broadcast.
        assertEquals(null, broadcast("ERROR"));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());

        // A later download is not cancelled by the earlier cancel.
        server.pieceDelayMillis = 0;
        // The same path downloads to completion with no delay, so the cancel did not stick to this
        // URI.
        download("/tracks/long.mp3");
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception {
        String uri = download("/tracks/three.mp3");
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means the device is offline when the delete runs.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(cache.deleteCache(uri));
        runUntil(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After deletion the item is back to READY, the state of a track not in the cache.
        assertEquals(CacheItem.CacheState.READY, state(uri));
    }

    @Test
    public void theCacheIsSavedAndLoadedOnTheNextStart() throws Exception {
        String name = "AudioCacheTest_cache.dat";
        cache.setCurrentCache(name);
        String uri = download("/tracks/four.mp3");
        runUntil(() -> broadcast("SAVED") != null);
        // Removed from running so bindCache registers the new instance under the class name.
        running.remove(AudioCacheService.class.getName()).destroy();
        // Clears the in-memory map kept under this name, so the new service has to read the
        // entries from the saved file.
        AudioCacheService.putCacheMap(name, null);

        cache = bindCache();
        cache.setCurrentCache(name);
        // The load happens in started services, so the test waits for the entry to reappear.
        runUntil(() -> cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        assertTrue(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void aTrackCachedBeforeTheCacheFileIsChosenStaysCached() throws Exception {
        String uri = download("/tracks/early.mp3");
        String name = "AudioCacheTest_new.dat";
        // The new name starts with no in-memory entries, so any cached state must survive
        // switching to it.
        AudioCacheService.putCacheMap(name, null);
        cache.setCurrentCache(name);
        assertTrue(cache.isCached(uri));
        // Gives a save or load set off by the switch time to finish before the second check.
        Thread.sleep(200);
        runUntil(() -> true);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void aTrackAnsweredWithHtmlIsRefusedWithAnError() throws Exception {
        String uri = server.url(AudioStreamServer.HTML_TRACK_PATH);
        cache.enqueueDownload(uri);
        runUntil(() -> state(uri) == CacheItem.CacheState.ERROR);
        Intent error = broadcast("ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The error text names the HTML content type that caused the refusal.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }
}
