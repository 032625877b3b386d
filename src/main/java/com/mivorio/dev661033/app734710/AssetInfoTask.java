/*
 * Reads the tags of a track file in the app's assets into a TrackInfo.
 * execute(getAssets().openFd(path)).
 */
package com.mivorio.dev661033.app734710;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset track on a background thread and passes the result to the
 * listener through deliverTrackInfo. doInBackground points a MediaMetadataRetriever at the asset's
 * slice of its file descriptor, builds a TrackInfo, and in every case releases the retriever and
 * closes the descriptor. onPostExecute hands over the result together with the failure record.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    // Why the tags could not be read, for onPostExecute.
    private final TrackInfo failure = new TrackInfo();

    AssetInfoTask(RemoteMetadataTask.RemoteMetadataHandler listener) {
        super(listener);
    }

    AssetInfoTask(RemoteMetadataTask.MetadataTaskCallback listener) {
        super(listener);
    }

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    AssetInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    AssetInfoTask(TrackCallback listener) {
        super(listener);
    }

    AssetInfoTask(TrackInfoCallback listener) {
        super(listener);
    }

    AssetInfoTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the shared
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // String.valueOf stores a null message as the text "null", and the null return marks
            // the failure.
            failure.debugMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            RemoteMetadataTask.release(retriever);
            // The caller's descriptor is consumed here and must not be reused.
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTrackInfo(info, failure);
    }
}
