/*
 * Deletes one file off the main thread and reports whether it is gone.
 */
package com.mivorio.dev661033.app734710;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean result);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Precondition: at least one path. Only paths[0] is deleted and any further paths are
        // ignored.
        File file = new File(paths[0]);
        // False when the file did not exist or could not be removed.
        return file.delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is optional. When set, it gets the result on the main thread.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
