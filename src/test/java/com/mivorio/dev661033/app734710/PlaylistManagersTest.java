/*
 * Drives each audio screen's playlist manager service through EXPAND, SAVE, LOAD and CANCEL
 * intents, then checks the local broadcasts it sends and the status it records in shared
 * preferences. A receiver registered before each test collects the broadcasts into a list, and
 * received() drains that list into a short string. Managers are built through Robolectric, and
 * intents go straight to onHandleIntent by reflection, so they are handled on the test thread;
 * CANCEL alone goes through onStartCommand. Each manager's static current playlist is set and read
 * by reflection, using accessor names from MANAGERS, and it persists between calls within a test.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The PlaylistManagers driven by the intents the audio screens send them, on their own
 * onHandleIntent (as their worker thread would) and onStartCommand (where CANCEL is handled).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package name with a trailing dot, so class names, actions, extras and preference names can
     * all be built from a manager id.
     */
    private static final String P = "com.mivorio.dev661033.app734710.";
    /**
     * Every extra key, including STATUS in received broadcasts, sits under this prefix.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /** Manager id, the screen whose track arrays it expands, and its current-playlist accessors. */
    private static final String[][] MANAGERS = {
            {"272390", "272391", "CurrentPlaylist"}, {"272391", "272391", "CurrentPlaylist"},
            {"272392", "272392", "CurrentPlaylist"}, {"272395", "272395", "CurrentPlaylist"},
            {"272396", "272396", "CurrentPlaylist"}, {"272398", "272398", "LoadedPlaylist"},
            {"476713", "476713", "CurrentPlaylist"}, {"479565", "479565", "CurrentPlaylist"},
            {"614940", "614940", "CurrentPlaylist"}, {"614959", "614959", "CurrentPlaylist"}};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; only received() empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcast names for every manager, so a single receiver hears
        // each of them; names use the manager id m[0], even where the tracks come from another
        // screen.
        for (String[] m : MANAGERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + "Audio" + m[0] + ".PlaylistManager.broadcast." + b);
            }
        }
        // An intent carrying a category the filter lacks would not match, so the default category
        // is listed in case a manager's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Drops the registration made in listen(), so this test's receiver collects nothing after
        // the test ends.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsTheScreensTracks() throws Exception {
        Resources res = context.getResources();
        for (String[] m : MANAGERS) {
            // The file is named after the manager id, e.g. "Audio272390_playlist.json", while the
            // skeleton and the track arrays use the screen id m[1], here 272391.
            String file = "Audio" + m[0] + "_playlist.json";
            IntentService manager = manager(m[0]);
            // The screen's skeleton list, as its expandPlaylist() hands it over.
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
            skeleton.id = "Audio" + m[1] + "/playlist";
            skeleton.className = P + "Audio" + m[1];
            // EXPAND expands the manager's current playlist, so the skeleton has to be installed
            // first.
            setPlaylist(m, skeleton.build());
            Intent expand = intent(m[0], "EXPAND").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // Builds the array name from the extra kind: "FILES" gives
                // "Audio272391_track_files", while "TRACK_TYPES" lowercases to "track_types",
                // loses its "track_" and gives "Audio272391_track_types".
                String array = "Audio" + m[1] + "_track_" + kind.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + kind + "_RES_ID", res.getIdentifier(array, "array", context.getPackageName()));
            }
            // SAVE_AFTER_EXPANDING makes this one intent produce two broadcasts, expected in the
            // order below.
            handle(manager, expand);
            assertEquals(m[0], "PLAYLIST_EXPANDED,PLAYLIST_SAVED", received());
            assertEquals(PlaylistStatus.SAVED, status(m[0]));
            Playlist expanded = getPlaylist(m);
            String[] files = res.getStringArray(res.getIdentifier("Audio" + m[1] + "_track_files", "array", context.getPackageName()));
            String[] types = res.getStringArray(res.getIdentifier("Audio" + m[1] + "_track_types", "array", context.getPackageName()));
            // The expanded list must match the screen's arrays position by position: same count,
            // the same URI per track and the type parsed from its name.
            assertEquals(m[0], files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                assertEquals(files[i], expanded.getUri(i));
                assertEquals(AudioItem.TrackType.fromName(types[i]), expanded.getItem(i).type);
            }
            assertEquals("Audio" + m[1] + "/playlist", expanded.folder);
            assertEquals(P + "Audio" + m[1], expanded.className);

            // These changes are made on the manager's own current playlist object, so the SAVE
            // that follows, which carries no playlist, writes them to the file.
            expanded.setCurrentIndex(2);
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            handle(manager, intent(m[0], "SAVE").putExtra(EXTRA + "FILENAME", file));
            assertEquals("PLAYLIST_SAVED", received());

            // 86400000 ms is 24 hours, so the file saved a moment ago counts as FRESH.
            handle(manager, intent(m[0], "LOAD").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals("PLAYLIST_LOADED", received());
            assertEquals(PlaylistStatus.FRESH, status(m[0]));
            Playlist loaded = getPlaylist(m);
            // LOAD must install a newly read playlist rather than keep the object it replaced.
            assertNotSame(expanded, loaded);
            assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            // Compares track 3's title, so each screen needs at least four tracks.
            assertEquals(expanded.getItem(3).title, loaded.getItem(3).title);
            assertEquals(P + "Audio" + m[1], loaded.className);
            assertEquals(expanded.folder, loaded.folder);
        }
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        String[] m = MANAGERS[1];
        IntentService manager = manager(m[0]);
        // Builds a one-track playlist on this manager's folder to write a file whose age can then
        // be changed.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio272391/playlist", null);
        Playlist old = expander.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(old).save(context, "old.json");
        File saved = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moves savedAt 2 × 86400000 = 172800000 ms into the past, twice the default one-day
        // limit, so the next LOAD reports STALE.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // A day is the default age limit.
        handle(manager, intent(m[0], "LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received());
        assertEquals(PlaylistStatus.STALE, status(m[0]));

        // A file that does not exist gives NOT_FOUND rather than an error broadcast.
        handle(manager, intent(m[0], "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", received());
        assertEquals(PlaylistStatus.NOT_FOUND, status(m[0]));

        // A fresh file that holds no playlist.
        Files.write(saved.toPath(), ("{\"savedAt\": " + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
        // savedAt is current, so the age check passes and the load fails afterwards, on the
        // missing playlist.
        handle(manager, intent(m[0], "LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", received());
        assertEquals(PlaylistStatus.ERROR_LOADING, status(m[0]));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        String[] m = MANAGERS[1];
        // An empty playlist saved under the manager's own file name, so the LOAD would succeed if
        // it were not cancelled.
        Playlist current = new Playlist.PlaylistExpander("Audio272391/playlist", null).build();
        new Playlist.PlaylistLoader(current).save(context, "Audio272391_playlist.json");
        // Installed as the current playlist, so the assertSame below can show that the cancelled
        // load left it in place.
        setPlaylist(m, current);
        IntentService manager = manager(m[0]);
        // CANCEL goes through onStartCommand (flags 0, start id 1), where it is handled, and not
        // through onHandleIntent.
        manager.onStartCommand(intent(m[0], "CANCEL"), 0, 1);
        handle(manager, intent(m[0], "LOAD").putExtra(EXTRA + "FILENAME", "Audio272391_playlist.json"));
        assertEquals("ERROR:CANCELLED_LOADING", received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m[0]));
        // The cancelled load leaves the very same object as the current playlist.
        assertSame(current, getPlaylist(m));

        // An expand after the cancel is cancelled too, and says so once.
        handle(manager, intent(m[0], "EXPAND").putExtra(EXTRA + "FILENAME", "Audio272391_playlist.json"));
        assertEquals("ERROR:CANCELLED_EXPANDING", received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m[0]));
    }

    private IntentService manager(String id) throws Exception {
        Class<?> type = Class.forName(P + "Audio" + id + "_PlaylistManager");
        // create() runs onCreate only; no start command is sent.
        return (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
    }

    private static Intent intent(String id, String action) {
        // For example, P + "Audio272391.PlaylistManager.action.LOAD".
        return new Intent(P + "Audio" + id + ".PlaylistManager.action." + action);
    }

    /** Runs the intent through the manager's own onHandleIntent, as its worker thread does. */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the concrete class, so each manager must declare
        // onHandleIntent itself or this throws NoSuchMethodException.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so it has to be made accessible before invoke.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private static void setPlaylist(String[] m, Playlist playlist) throws Exception {
        // Invoked with a null receiver, so the accessor must be static; for 272398 this calls
        // setLoadedPlaylist.
        Class.forName(P + "Audio" + m[0] + "_PlaylistManager").getDeclaredMethod("set" + m[2], Playlist.class).invoke(null, playlist);
    }

    private static Playlist getPlaylist(String[] m) throws Exception {
        return (Playlist) Class.forName(P + "Audio" + m[0] + "_PlaylistManager").getDeclaredMethod("get" + m[2]).invoke(null);
    }

    private PlaylistStatus status(String id) {
        // Reads STATUS from the manager's own preferences file; a missing value makes valueOf
        // throw, and so does a name that is not a PlaylistStatus constant.
        return PlaylistStatus.valueOf(context.getSharedPreferences(P + "Audio" + id + ".PlaylistManager", 0).getString("STATUS", null));
    }

    /** The broadcasts since the last call, as NAME or NAME:STATUS, comma-separated. */
    private String received() {
        // Local broadcasts are delivered on the main looper, so it is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent b : broadcasts) {
            String action = b.getAction();
            // Keeps the text after the last dot, e.g. "...broadcast.PLAYLIST_NOT_LOADED" becomes
            // "PLAYLIST_NOT_LOADED".
            text.append(text.length() > 0 ? "," : "").append(action.substring(action.lastIndexOf('.') + 1));
            // The success names are left bare, and the rest get their STATUS extra, e.g.
            // "PLAYLIST_NOT_LOADED:STALE"; "PLAYLIST_NOT_LOADED" does not end with
            // "PLAYLIST_LOADED", so it still gets its status.
            if (!action.endsWith("PLAYLIST_LOADED") && !action.endsWith("SAVED") && !action.endsWith("EXPANDED")) {
                text.append(':').append(b.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Emptied so the next call reports only later broadcasts.
        broadcasts.clear();
        return text.toString();
    }
}
