/*
 * A track file's tags, as the metadata tasks read them. Every field is a string, empty when the
 * file has no such tag.
 */
package com.mivorio.dev661033.app734710;

import android.media.MediaMetadataRetriever;

final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * No tag that the retriever reads gives a description, so it stays empty; the screens show the
     * track's own description.
     */
    public String description = "";
    /**
     * Why the tags could not be read; empty when they could.
     */
    public String debugMessage = "";

    /**
     * The shared "no tags" result, every field empty.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The tags of the retriever's source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
