/*
 * Base of the track-info tasks: RemoteInfoTask (a live stream's server status), AssetInfoTask and
 * RemoteMetadataTask (a track file's tags). A screen keeps the running task in a TrackInfoTask field
 * and cancels it when its progress dialog is dismissed or the screen goes away; a cancelled task
 * reports no result. Results arrive on the main thread.
 */
package com.mivorio.dev661033.app734710;

import android.os.AsyncTask;

abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The tags as four strings, each empty when the file has no such tag or could not be read.
     */
    interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * The tags as four strings (album before artist), each empty when the file has no such tag or
     * could not be read; or, for a cancelled task, the cancel.
     */
    interface TrackInfoTaskListener {
        void onTrackInfoTaskPostExecute(String title, String album, String artist, String year);

        void onTrackInfoTaskCancelled();
    }

    /**
     * The listener, in whichever of the listener types the screen gave it.
     */
    final Object listener;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    /**
     * Hands a metadata task's result to its listener: the tags, or null when they could not be
     * read (why, in failure.debugMessage).
     */
    final void deliverTrackInfo(TrackInfo info, TrackInfo failure) {
        TrackInfo tags = info != null ? info : TrackInfo.empty();
        if (listener instanceof TrackInfoCallback) {
            ((TrackInfoCallback) listener).onTrackInfo(info);
        } else if (listener instanceof MetadataTaskListener) {
            ((MetadataTaskListener) listener).onPostExecute(info);
        } else if (listener instanceof Listener) {
            ((Listener) listener).onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
        } else if (listener instanceof TrackInfoTaskListener) {
            ((TrackInfoTaskListener) listener).onTrackInfoTaskPostExecute(tags.title, tags.album, tags.artist, tags.year);
        } else if (listener instanceof RemoteMetadataTask.RemoteMetadataHandler) {
            ((RemoteMetadataTask.RemoteMetadataHandler) listener).handleRemoteMetadata(tags.title, tags.artist,
                    tags.album, tags.year, tags.description);
        } else if (listener instanceof RemoteMetadataTask.MetadataTaskCallback) {
            if (info != null) {
                ((RemoteMetadataTask.MetadataTaskCallback) listener).onDoneReadingHtml(info);
            } else {
                ((RemoteMetadataTask.MetadataTaskCallback) listener).onError(RemoteMetadataTask.UNREADABLE, failure);
            }
        } else if (listener instanceof TrackCallback) {
            if (info != null) {
                ((TrackCallback) listener).onMetadataFetched(info);
            } else {
                ((TrackCallback) listener).onError(failure.debugMessage);
            }
        }
    }

    /**
     * Tells a listener that has a cancel method that the task was cancelled.
     */
    @Override
    protected void onCancelled() {
        if (listener instanceof TrackInfoTaskListener) {
            ((TrackInfoTaskListener) listener).onTrackInfoTaskCancelled();
        }
    }
}
