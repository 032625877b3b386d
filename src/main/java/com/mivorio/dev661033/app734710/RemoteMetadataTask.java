/*
 * Reads a track file's tags, from its URL or file path, into a TrackInfo. execute(uri).
 */
package com.mivorio.dev661033.app734710;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    /**
     * The code MetadataTaskCallback.onError gives when the file's tags could not be read.
     */
    static final int UNREADABLE = -1;

    /**
     * The tags as strings, each empty when the file has no such tag or could not be read; no tag
     * gives the description, so it is empty.
     */
    interface RemoteMetadataHandler {
        void handleRemoteMetadata(String title, String artist, String album, String year, String description);
    }

    /**
     * The tags (onDoneReadingHtml), or UNREADABLE and a TrackInfo whose debugMessage tells why
     * (onError).
     */
    interface MetadataTaskCallback {
        void onDoneReadingHtml(TrackInfo info);

        void onError(int status, TrackInfo info);
    }

    // Why the tags could not be read, for onPostExecute.
    private final TrackInfo failure = new TrackInfo();

    RemoteMetadataTask(RemoteMetadataHandler listener) {
        super(listener);
    }

    RemoteMetadataTask(MetadataTaskCallback listener) {
        super(listener);
    }

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    RemoteMetadataTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    RemoteMetadataTask(TrackCallback listener) {
        super(listener);
    }

    RemoteMetadataTask(TrackInfoCallback listener) {
        super(listener);
    }

    RemoteMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            failure.debugMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTrackInfo(info, failure);
    }
}
