/*
 * Reads a live stream's status from its server's status page, /7.html at the stream's host and
 * port, into a ShoutcastInfo. execute(streamUri).
 */
package com.mivorio.dev661033.app734710;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class RemoteInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Error codes of ResultCallback.onError; an error answer from the server gives its HTTP status
     * instead. The text is the page for BAD_HTML and CONTENT_TYPE_ERROR, the URL for URL_ERROR and
     * the failure's message for NETWORK_ERROR and HTTP statuses.
     */
    static final int BAD_HTML = -1;
    static final int URL_ERROR = -2;
    static final int CONTENT_TYPE_ERROR = -3;
    static final int NETWORK_ERROR = -4;

    static final String STATUS_PAGE = "/7.html";
    /**
     * Most of a page that is read; a status page is one line.
     */
    static final int MAX_PAGE_BYTES = 64 * 1024;
    static final int TIMEOUT_MS = 15000;

    /**
     * The status, or, on failure, onError and then onResult with ShoutcastInfo.empty().
     */
    interface ResultCallback {
        void onResult(ShoutcastInfo info);

        void onError(String text, int code);
    }

    /**
     * The status, or ShoutcastInfo.empty() when it could not be read.
     */
    interface RemoteInfoHandler {
        void handleRemoteInfo(ShoutcastInfo info);
    }

    /**
     * The status, or ShoutcastInfo.empty() when it could not be read.
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * The status, or ShoutcastInfo.empty() when it could not be read; or, for a cancelled task,
     * the cancel.
     */
    interface TrackInfoTaskListener {
        void onTrackInfoTaskPostExecute(ShoutcastInfo info);

        void onTrackInfoTaskCancelled();
    }

    /**
     * The status (onDoneReadingHtml), or one call telling what went wrong: a bad URL, a 401 or 403
     * answer, another error answer with its body (onErrorResponse), a network failure (onError,
     * status 0 when no answer came), a page that is no status page (onBadHtml), or an answer that
     * is not a page (onContentTypeError).
     */
    interface ShoutcastTaskCallback {
        void onDoneReadingHtml(ShoutcastInfo info);

        void onUrlError(String url);

        void onUnauthorized();

        void onForbidden();

        void onError(int status, String message);

        void onErrorResponse(int status, String message, byte[] body);

        void onBadHtml(String html);

        void onContentTypeError(int status, String message, TrackInfo info, String contentType, byte[] body);
    }

    // What went wrong, for onPostExecute: errorCode is one of the codes above or an HTTP status.
    private int errorCode;
    private String errorText = "";
    private int status;
    private String message = "";
    private String contentType = "";
    private byte[] body;
    private String page = "";

    RemoteInfoTask(ResultCallback listener) {
        super(listener);
    }

    RemoteInfoTask(RemoteInfoHandler listener) {
        super(listener);
    }

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    RemoteInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    RemoteInfoTask(ShoutcastTaskCallback listener) {
        super(listener);
    }

    RemoteInfoTask(TrackCallback listener) {
        super(listener);
    }

    RemoteInfoTask(com.mivorio.dev661033.app734710.ResultCallback listener) {
        super(listener);
    }

    RemoteInfoTask(ShoutcastTaskListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String uri = uris.length > 0 ? uris[0] : null;
        URL url;
        try {
            URL stream = new URL(uri);
            url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
        } catch (MalformedURLException e) {
            return fail(URL_ERROR, String.valueOf(uri));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A stream server answers the status page to a browser; to anything else it sends the
            // stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            status = connection.getResponseCode();
            message = connection.getResponseMessage() != null ? connection.getResponseMessage() : "";
            contentType = connection.getContentType() != null ? connection.getContentType() : "";
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in != null ? read(in) : new byte[0];
            page = new String(body, StandardCharsets.UTF_8);
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(status, message);
            }
            if (!contentType.startsWith("text/html")) {
                return fail(CONTENT_TYPE_ERROR, page);
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page);
            return info != null ? info : fail(BAD_HTML, page);
        } catch (IOException e) {
            return fail(NETWORK_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(int code, String text) {
        errorCode = code;
        errorText = text;
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - out.size()))) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Hands the status, or what went wrong, to the listener in its own terms.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        ShoutcastInfo result = info != null ? info : ShoutcastInfo.empty();
        if (listener instanceof ShoutcastTaskCallback) {
            ShoutcastTaskCallback callback = (ShoutcastTaskCallback) listener;
            if (info != null) {
                callback.onDoneReadingHtml(info);
            } else if (errorCode == URL_ERROR) {
                callback.onUrlError(errorText);
            } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                callback.onUnauthorized();
            } else if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
                callback.onForbidden();
            } else if (errorCode == NETWORK_ERROR) {
                callback.onError(status, errorText);
            } else if (errorCode == BAD_HTML) {
                callback.onBadHtml(errorText);
            } else if (errorCode == CONTENT_TYPE_ERROR) {
                callback.onContentTypeError(status, message, TrackInfo.empty(), contentType, body);
            } else {
                callback.onErrorResponse(status, message, body);
            }
        } else if (listener instanceof TrackCallback) {
            TrackCallback callback = (TrackCallback) listener;
            if (info != null) {
                callback.onHtmlFetched(page);
                callback.onRemoteInfoFetched(info);
            } else if (errorCode == BAD_HTML || errorCode == CONTENT_TYPE_ERROR) {
                callback.onBadHtml(errorText);
            } else {
                callback.onError(errorText);
            }
        } else if (listener instanceof ResultCallback) {
            if (info == null) {
                ((ResultCallback) listener).onError(errorText, errorCode);
            }
            ((ResultCallback) listener).onResult(result);
        } else if (listener instanceof RemoteInfoHandler) {
            ((RemoteInfoHandler) listener).handleRemoteInfo(result);
        } else if (listener instanceof Listener) {
            ((Listener) listener).onShoutcastInfo(result);
        } else if (listener instanceof TrackInfoTaskListener) {
            ((TrackInfoTaskListener) listener).onTrackInfoTaskPostExecute(result);
        } else if (listener instanceof com.mivorio.dev661033.app734710.ResultCallback) {
            ((com.mivorio.dev661033.app734710.ResultCallback) listener).callback(result);
        } else if (listener instanceof ShoutcastTaskListener) {
            ((ShoutcastTaskListener) listener).onPostExecute(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener instanceof TrackInfoTaskListener) {
            ((TrackInfoTaskListener) listener).onTrackInfoTaskCancelled();
        }
    }
}
