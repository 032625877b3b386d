/*
 * Receives a metadata task's result: a track file's tags, or null when they could not be read.
 */
package com.mivorio.dev661033.app734710;

interface MetadataTaskListener {
    void onPostExecute(TrackInfo info);
}
