/*
 * Downloads a file from a URI to a path on the IntentService worker thread and reports each stage
 * as local broadcasts. onHandleIntent reads the request, and downloadFile holds a Wi-Fi lock,
 * announces DOWNLOADING and hands the transfer to DownloadHelper with a DownloadProgressListener
 * that sends PROGRESS. A CANCEL intent is checked in onStartCommand on the main thread and marks
 * the running download cancelled through the volatile fields and the listener's flag; the worker
 * then reports CANCELLED once. Every broadcast carries the extras of the starting intent plus its
 * own result extras.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * All actions but ACTION_CANCEL are sent out through LocalBroadcastManager; ACTION_CANCEL is
     * sent to this service as a start intent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app734710.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev661033.app734710.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev661033.app734710.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev661033.app734710.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev661033.app734710.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.mivorio.dev661033.app734710.FileDownloader.broadcast.PROGRESS";

    /**
     * The last three of these extras are only written into outgoing broadcasts, never read from
     * incoming intents.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev661033.app734710.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev661033.app734710.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app734710.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev661033.app734710.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev661033.app734710.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev661033.app734710.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev661033.app734710.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev661033.app734710.extra.TIMESTAMP";

    /**
     * Written on the worker thread and read in onStartCommand on the main thread, hence volatile;
     * sourceUri and sourceTimestamp describe the download most recently started.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    private volatile long sourceTimestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for every download; onStartCommand and onDestroy set its own cancelled flag so the
     * transfer sees the cancel through onProgress.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a download still running on the worker thread ends up reported as
        // cancelled rather than downloaded.
        this.cancelled = true;

        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The cancel is ignored only when both timestamps are non-zero and the cancel's is
                // older: with a download started at 500, a cancel stamped 400 is ignored, while
                // one stamped 500, 600 or carrying no timestamp goes through.
                boolean validTimestamp = !(timestamp != 0 && this.sourceTimestamp != 0 && timestamp < this.sourceTimestamp);

                // A cancel without EXTRA_FROM_URI stops whatever is running; otherwise its URI
                // must equal the current sourceUri and its timestamp must pass the check above.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && validTimestamp)) {
                    this.cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        // Cancel intents also reach super, so IntentService queues them for onHandleIntent, which
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel of an earlier download does not reach this one.
        this.cancelled = false;
        // Stored in fields before the download starts so a cancel arriving meanwhile can be
        // matched against this request.
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.sourceTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String sourceUri = this.sourceUri;
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || path == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(sourceUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over a finished file; a null result without a cancel sends nothing
        // here because downloadFile has already broadcast ACTION_ERROR.
        if (this.cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else if (toFile != null) {
            String toPath = toFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction(ACTION_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                i.putExtras(intent.getExtras());
            }

            i.putExtra(EXTRA_FROM_URI, sourceUri);
            i.putExtra(EXTRA_TO_PATH, toPath);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Resolves the destination, keeps an existing file when overwrite is false, and runs the
     * transfer under a Wi-Fi lock; returns the file written or kept, or null after an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // A directory destination gets a file name guessed from the URI, such as song.mp3 for a
        // URI ending in /song.mp3; the IllegalArgumentException for no name is not caught here or
        // in onHandleIntent.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // The existing file is returned untouched, so onHandleIntent still broadcasts
        // ACTION_DOWNLOADED for it without any DOWNLOADING or PROGRESS broadcasts.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Create Wifi Lock
        WifiManager wm = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock; a failed
                // acquire is only logged and the download goes on without it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            try {
                String absolutePath = toFile.getAbsolutePath();
                Intent i = new Intent();
                i.setAction(ACTION_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }

                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_TO_PATH, absolutePath);
                this.broadcastManager.sendBroadcast(i);

                // The listener gets a copy of the start intent so its PROGRESS broadcasts carry
                // the same caller extras.
                this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, this.progressListener);

                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            }

            return null;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Turns DownloadHelper callbacks into PROGRESS broadcasts and hands the cancel flag back
     * through onProgress.
     */
    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of totalBytes but at least 2,097,152 bytes: 100,000,000 total gives 5,000,000,
            // 10,000,000 total gives 500,000 so the minimum applies, and before setTotalBytes is
            // called totalBytes is 0, again giving the minimum.
            return Math.max((int) (0.05 * this.totalBytes), 2 * 1024 * 1024); //5% or 2Mb minimum
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No broadcast goes out once cancelled; the return value is the flag itself, so the
            // caller sees true once onDestroy or a matching cancel has set it.
            if (!this.cancelled) {
                Intent i = new Intent();
                i.setAction(ACTION_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.originalIntent != null) {
                    i.putExtras(this.originalIntent.getExtras());
                }

                i.putExtra(EXTRA_FROM_URI, this.fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                i.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(i);
            }

            return this.cancelled;
        }
    }

    /**
     * Copies the caller's extras first so EXTRA_FROM_URI set afterwards overrides any value they
     * held.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * The message comes either from the IOException or from the invalid-parameters string
     * resource.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }

        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(i);
    }
}
