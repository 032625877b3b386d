/*
 * Downloads a URL to a file over HTTP on the calling thread: sends the Accept header, refuses a
 * response whose MIME type is listed as unacceptable (or an HTTP error) with an IOException, and
 * reports the bytes read to the listener every getChunkSize() bytes and at the end. When onProgress
 * returns true the transfer stops and the partial file is deleted, without an exception.
 */
package com.mivorio.dev661033.app734710;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadHelper {
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    private DownloadHelper() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }

            long total = connection.getContentLengthLong();
            if (listener != null) {
                listener.setTotalBytes(total > 0 ? total : 0);
            }

            boolean stopped = false;
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[64 * 1024];
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                if (!stopped && listener != null && listener.onProgress(bytes)) {
                    stopped = true;
                }
            } catch (IOException e) {
                toFile.delete();
                throw e;
            }

            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
