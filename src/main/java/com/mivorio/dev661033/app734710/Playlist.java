package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current track, a repeat mode and a shuffle mode. A screen builds one
 * with a {@link PlaylistExpander} from its track resource arrays, either in place or through its
 * PlaylistManager, which also keeps it in a file with a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpansionMode {
        AUTOMATIC
    }

    /** Why the list moves to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    /** Drawn from by shuffle(); prepare() starts it afresh. */
    private static Random random = new Random();

    /** The list's identity ("AudioNNN/playlist_NN"); the same list built again gets the same id. */
    public String id;
    /** The asset folder that asset tracks' uris are relative to; the id when not set apart. */
    public String folder;
    /** The class name of the screen that owns the list. */
    public String className;
    public String name;

    // Kept with the list and carried over by the PlaylistManagers when they expand it
    // (Audio272390, 272391 and 272398).
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String imageUrl;
    public String link;
    // (Audio272392)
    public String path;
    public String title;
    public String trackType;
    // (Audio272395)
    public String sourceFile;
    public String sourceName;
    // (Audio272396)
    public String baseUrl;
    public String userAgent;
    public String cacheDir;
    public String charset;
    // (Audio476713)
    public String fileSource;
    public String titleSource;
    public String descriptionSource;
    public String trackTypeSource;
    // (Audio479565)
    public String sourceFiles;
    public String sourceTitles;
    public String sourceDescriptions;
    public String sourceTypes;
    // (Audio614940)
    public String filesLocation;
    public String titlesLocation;
    public String descriptionsLocation;
    public String trackTypesLocation;
    // (Audio614959)
    public String tracksBaseUri;
    public String audioFileExtensions;
    public String tracksStorageLoc;
    public String artworkBaseUri;

    public List<AudioItem> items = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** -1 when no track is current. */
    private int currentIndex = -1;
    /** The play order in shuffle mode: a permutation of the item indexes. */
    private int[] shuffleOrder = new int[0];

    /**
     * True when the track arrays name a track that is not a packaged asset (a remote file or a
     * live stream): such a list is expanded by the screen's PlaylistManager and kept in its file.
     * A list of packaged assets alone is built in place.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayRes);
        final String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Starts the shared random state that shuffle() draws from afresh. */
    public static void prepare() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, or null when there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The index of the same track (AudioItem.isSameTrack), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, by its id, whatever its tracks' order or current track; other may be null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other is this very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(playIndex(i)).isSameTrack(other.items.get(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for shuffle mode; the list itself keeps its order. */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. The user's next wraps round at the end of the list;
     * a track that played to its end is played again in ONE_TRACK mode, and at the end of the list
     * playing starts over in ALL_TRACKS mode and stops (no current track) otherwise.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // the same track again
        } else {
            int position = playPosition(currentIndex) + 1;
            if (position >= items.size()) {
                position = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
            }
            currentIndex = position == -1 ? -1 : playIndex(position);
        }
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            int position = playPosition(currentIndex) - 1;
            if (position < 0) {
                position = items.size() - 1;
            }
            currentIndex = playIndex(position);
        }
    }

    /** The item index played at position in play order. */
    private int playIndex(int position) {
        if (playlistMode == PlaylistMode.SHUFFLE && shuffleOrder.length == items.size()) {
            return shuffleOrder[position];
        }
        return position;
    }

    /** The position of the item index in play order, or -1. */
    private int playPosition(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (playIndex(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. A screen makes one with {@link #PlaylistExpander(Context)}, sets the id,
     * owner and modes, adds its resource tracks with {@link #addTracks} and calls {@link #build()}.
     * A PlaylistManager makes one with {@link #PlaylistExpander(String, String)} from the
     * screen's skeleton list, copies the skeleton's fields and expands the arrays with
     * {@link #expand} on its worker thread, where {@link #cancel()} may stop it from another thread.
     */
    public static class PlaylistExpander {
        private enum Progress { PENDING, RUNNING, DONE }

        public String id;
        public String folder;
        public String className;
        public String name;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        // The skeleton's fields, copied by the PlaylistManagers (see Playlist).
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String imageUrl;
        public String link;
        public String path;
        public String title;
        public String trackType;
        public String sourceFile;
        public String sourceName;
        public String baseUrl;
        public String userAgent;
        public String cacheDir;
        public String charset;
        public String fileSource;
        public String titleSource;
        public String descriptionSource;
        public String trackTypeSource;
        /** Become the playlist's sourceFiles, sourceTitles, sourceDescriptions and sourceTypes. */
        public String files;
        public String titles;
        public String descriptions;
        public String types;
        /** Become the playlist's filesLocation, titlesLocation, descriptionsLocation and trackTypesLocation. */
        public String fileLocation;
        public String titleLocation;
        public String descriptionLocation;
        public String trackTypeLocation;
        public String tracksBaseUri;
        public String audioFileExtensions;
        public String tracksStorageLoc;
        public String artworkBaseUri;
        /** Tracks the list starts with, before the expanded ones. */
        public List<AudioItem> expandItems;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Progress progress = Progress.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each entry of the four string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each file, with the title, description and track type at the same
         * index. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = Progress.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        i < types.length ? AudioItem.TrackType.fromName(types[i]) : AudioItem.TrackType.ASSET));
            }
            progress = Progress.DONE;
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder != null ? folder : id;
            playlist.className = className;
            playlist.name = name;
            playlist.expansionMode = expansionMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.path = path;
            playlist.title = title;
            playlist.trackType = trackType;
            playlist.sourceFile = sourceFile;
            playlist.sourceName = sourceName;
            playlist.baseUrl = baseUrl;
            playlist.userAgent = userAgent;
            playlist.cacheDir = cacheDir;
            playlist.charset = charset;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.trackTypeSource = trackTypeSource;
            playlist.sourceFiles = files;
            playlist.sourceTitles = titles;
            playlist.sourceDescriptions = descriptions;
            playlist.sourceTypes = types;
            playlist.filesLocation = fileLocation;
            playlist.titlesLocation = titleLocation;
            playlist.descriptionsLocation = descriptionLocation;
            playlist.trackTypesLocation = trackTypeLocation;
            playlist.tracksBaseUri = tracksBaseUri;
            playlist.audioFileExtensions = audioFileExtensions;
            playlist.tracksStorageLoc = tracksStorageLoc;
            playlist.artworkBaseUri = artworkBaseUri;
            if (expandItems != null) {
                playlist.items.addAll(expandItems);
            }
            playlist.items.addAll(tracks);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** May be called from any thread; an expansion under way stops at its next track. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but not expanding yet. */
        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }
    }

    /**
     * Keeps a playlist in a JSON file in the app's files folder. Saving: {@code new
     * PlaylistLoader(playlist).save(context, name)}. Loading runs in two steps on a worker thread:
     * {@link #load} reads the file and its save time ({@link #lastModified}), so the caller can
     * judge its age, and {@link #read} makes the playlist. Another thread cancels a load by
     * setting {@link #state} to {@link State#CANCELLED}; the worker polls it and leaves it set.
     */
    public static class PlaylistLoader {
        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            /** The file was read but holds no playlist. */
            FAILED,
            CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE_UPDATER =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        public volatile State state = State.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Moves from one state to the next unless the load was cancelled meanwhile. */
        private boolean advance(State from, State to) {
            return STATE_UPDATER.compareAndSet(this, from, to);
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file
         * that is no playlist leaves the loader failed and throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!advance(State.IDLE, State.LOADING)) {
                return;
            }
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                final byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                lastModified = json.getLong("savedAt");
                content = json;
                advance(State.LOADING, State.LOADED);
            } catch (JSONException notPlaylist) {
                advance(State.LOADING, State.FAILED);
                throw new IOException(notPlaylist);
            }
        }

        /**
         * The playlist of the file load() read, or null when it was cancelled. A file that holds no
         * playlist leaves the loader failed and throws IOException.
         */
        public Playlist read(Context context) throws IOException {
            if (content == null || state != State.LOADED) {
                return null;
            }
            try {
                final Playlist loaded = fromJson(content);
                return isCancelled() ? null : loaded;
            } catch (JSONException | IllegalArgumentException notPlaylist) {
                advance(State.LOADED, State.FAILED);
                throw new IOException(notPlaylist);
            }
        }

        /** Writes the playlist, with the time now as its save time. */
        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            lastModified = System.currentTimeMillis();
            final byte[] text;
            try {
                text = toJson(playlist, lastModified).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException error) {
                throw new IOException(error);
            }
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text);
            }
            advance(State.SAVING, State.SAVED);
        }

        private JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("savedAt", savedAt);
            json.put("id", p.id).put("folder", p.folder).put("className", p.className).put("name", p.name);
            json.put("description", p.description).put("author", p.author).put("category", p.category)
                    .put("artwork", p.artwork).put("imageUrl", p.imageUrl).put("link", p.link);
            json.put("path", p.path).put("title", p.title).put("trackType", p.trackType);
            json.put("sourceFile", p.sourceFile).put("sourceName", p.sourceName);
            json.put("baseUrl", p.baseUrl).put("userAgent", p.userAgent).put("cacheDir", p.cacheDir).put("charset", p.charset);
            json.put("fileSource", p.fileSource).put("titleSource", p.titleSource)
                    .put("descriptionSource", p.descriptionSource).put("trackTypeSource", p.trackTypeSource);
            json.put("sourceFiles", p.sourceFiles).put("sourceTitles", p.sourceTitles)
                    .put("sourceDescriptions", p.sourceDescriptions).put("sourceTypes", p.sourceTypes);
            json.put("filesLocation", p.filesLocation).put("titlesLocation", p.titlesLocation)
                    .put("descriptionsLocation", p.descriptionsLocation).put("trackTypesLocation", p.trackTypesLocation);
            json.put("tracksBaseUri", p.tracksBaseUri).put("audioFileExtensions", p.audioFileExtensions)
                    .put("tracksStorageLoc", p.tracksStorageLoc).put("artworkBaseUri", p.artworkBaseUri);
            json.put("repeatMode", p.repeatMode.name()).put("playlistMode", p.playlistMode.name())
                    .put("expansionMode", p.expansionMode.name()).put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            final JSONArray order = new JSONArray();
            for (int index : p.shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            json.put("items", tracks);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = text(json, "id");
            p.folder = text(json, "folder");
            p.className = text(json, "className");
            p.name = text(json, "name");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.category = text(json, "category");
            p.artwork = text(json, "artwork");
            p.imageUrl = text(json, "imageUrl");
            p.link = text(json, "link");
            p.path = text(json, "path");
            p.title = text(json, "title");
            p.trackType = text(json, "trackType");
            p.sourceFile = text(json, "sourceFile");
            p.sourceName = text(json, "sourceName");
            p.baseUrl = text(json, "baseUrl");
            p.userAgent = text(json, "userAgent");
            p.cacheDir = text(json, "cacheDir");
            p.charset = text(json, "charset");
            p.fileSource = text(json, "fileSource");
            p.titleSource = text(json, "titleSource");
            p.descriptionSource = text(json, "descriptionSource");
            p.trackTypeSource = text(json, "trackTypeSource");
            p.sourceFiles = text(json, "sourceFiles");
            p.sourceTitles = text(json, "sourceTitles");
            p.sourceDescriptions = text(json, "sourceDescriptions");
            p.sourceTypes = text(json, "sourceTypes");
            p.filesLocation = text(json, "filesLocation");
            p.titlesLocation = text(json, "titlesLocation");
            p.descriptionsLocation = text(json, "descriptionsLocation");
            p.trackTypesLocation = text(json, "trackTypesLocation");
            p.tracksBaseUri = text(json, "tracksBaseUri");
            p.audioFileExtensions = text(json, "audioFileExtensions");
            p.tracksStorageLoc = text(json, "tracksStorageLoc");
            p.artworkBaseUri = text(json, "artworkBaseUri");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                        text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                p.items.add(item);
            }
            final JSONArray order = json.getJSONArray("shuffleOrder");
            p.shuffleOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder[i] = order.getInt(i);
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        /** A text value, or null for one that was null when saved. */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
