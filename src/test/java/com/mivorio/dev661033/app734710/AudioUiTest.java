/*
 * The audio screens' shared parts: the track-info tasks (a stream's status page, a file's tags and
 * the failure), setting a track as the ringtone, and the playlist rows' context menu groups.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Each task test runs a task, waits on get, idles the main looper so its callback runs, and reads
 * what the callback put into result.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioUiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Slot 0 receives a callback's result and slot 1 its error code or message; the metadata test
     * clears slot 0 before its second task so the first task's info can't pass for a result.
     */
    private final Object[] result = new Object[2];

    /** Runs the task to its end and its result onto the main thread. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get();
        // get only waits for the background work; the callback is posted to the main looper, so
        // without idle the result slots stay unset.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteInfoTaskReadsTheStreamServersStatusPage() throws Exception {
        // The local stream server is started here and stopped in finally, so a failed assertion
        // still shuts it down.
        AudioStreamServer server = AudioStreamServer.start(context);
        try {
            // The title holds a hyphen and a comma, and the exact-string assertion shows it comes
            // through the status page unchanged.
            server.songTitle = "Band - Song, Live";
            RemoteInfoTask task = new RemoteInfoTask(new ShoutcastTaskListener() {
                @Override
                public void onPostExecute(ShoutcastInfo info) {
                    result[0] = info;
                }
            });
            task.execute(server.url("/stream"));
            finish(task);
            ShoutcastInfo info = (ShoutcastInfo) result[0];
            assertEquals(1, info.streamStatus);
            assertEquals(128, info.bitrate);
            assertEquals(100, info.maxListeners);
            assertEquals("Band - Song, Live", info.getSongTitle());

            // An address that is none: the error, then the empty result.
            RemoteInfoTask missing = new RemoteInfoTask(new RemoteInfoTask.ResultCallback() {
                @Override
                public void onResult(ShoutcastInfo info) {
                    result[0] = info;
                }

                @Override
                public void onError(String text, int code) {
                    result[1] = code;
                }
            });
            // "no address" is no URL: onError gets URL_ERROR, and onResult gets the shared empty
            // info, checked by identity.
            missing.execute("no address");
            finish(missing);
            assertEquals(RemoteInfoTask.URL_ERROR, result[1]);
            assertTrue(result[0] == ShoutcastInfo.empty());
        } finally {
            AudioStreamServer.stop();
        }
    }

    @Test
    public void metadataTasksReadTheTagsOrTellWhyNot() throws Exception {
        // A 1024-byte temp file gives a real descriptor; the retriever shadow keys its metadata on
        // a DataSource of that descriptor with offset 0 and the file's length, the same values
        // passed to the task.
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[1024]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // No album is registered, so the task reports it as the empty string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                result[0] = info;
            }
        });
        task.execute(asset);
        finish(task);
        TrackInfo info = (TrackInfo) result[0];
        assertEquals(Arrays.asList("Song", "Band", "", "2001"), Arrays.asList(info.title, info.artist, info.album, info.year));

        String uri = context.getString(R.string.audio_stream_server_url) + "/tracks/broken.mp3";
        // Reading this uri makes the retriever throw IllegalArgumentException("unreadable"); the
        // task then calls onError with the exception's message as debugMessage and never
        // onDoneReadingHtml.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("unreadable"));
        RemoteMetadataTask remote = new RemoteMetadataTask(new RemoteMetadataTask.MetadataTaskCallback() {
            @Override
            public void onDoneReadingHtml(TrackInfo info) {
                result[0] = info;
            }

            @Override
            public void onError(int status, TrackInfo info) {
                result[1] = info.debugMessage;
            }
        });
        result[0] = null;
        remote.execute(uri);
        finish(remote);
        assertNull(result[0]);
        assertEquals("unreadable", result[1]);
    }

    @Test
    public void setRingtoneServiceSetsTheAssetAsRingtoneAndSaysSo() {
        // Records the action of each ringtone broadcast so the test can see that only the success
        // one was sent.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("harbour_bell.wav", "Harbour Bell", "",
                        AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio272391/playlist_79")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The instance initializer attaches the test context, so onHandleIntent runs without the
        // service lifecycle.
        new SetRingtoneService() {
            {
                attachBaseContext(context);
            }
        }.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), actions);
        // The default ringtone now points into the external audio media provider.
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE))
                .startsWith("content://media/external/audio/media/"));
    }

    /** The (group, item id) pairs a row's context menu gets. */
    private static List<String> menuGroups(PlaylistAdapter adapter, int position) {
        // The proxy records each four-argument add as "group:itemId" and returns null from every
        // method, so only what the adapter adds is observed.
        final List<String> added = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        added.add(args[0] + ":" + args[1]);
                    }
                    return null;
                });
        adapter.createContextMenu(menu, position);
        return added;
    }

    @Test
    public void playlistRowsAddTheCacheAndPlaybackGroupsThatFitTheTrack() {
        String server = context.getString(R.string.audio_stream_server_url);
        // Two remote tracks with track 0 current; only b is marked DOWNLOADED in the cache map
        // registered under the context's simple class name plus "_cache.dat".
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem(server + "/tracks/a.mp3", "A", "", AudioItem.TrackType.REMOTE));
        playlist.items.add(new AudioItem(server + "/tracks/b.mp3", "B", "", AudioItem.TrackType.REMOTE));
        playlist.setCurrentIndex(0);
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setState(server + "/tracks/b.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap(context.getClass().getSimpleName() + "_cache.dat", cache);
        // The listener adds the screen's own item in group 6 with the row's position as id, which
        // is why both expected lists start with 6.
        PlaylistAdapter adapter = new PlaylistAdapter(context, null, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, playlist, R.layout.audio_list_row_audio272391);

        // The current track, not downloaded: the screen's item, download (and play), play, pause,
        // stop, play from the start.
        assertEquals(Arrays.asList("6:0", "11:0", "12:0", "14:0", "16:0", "17:0", "18:0"), menuGroups(adapter, 0));
        // A downloaded track: play, delete.
        assertEquals(Arrays.asList("6:1", "14:1", "19:1"), menuGroups(adapter, 1));
    }
}
