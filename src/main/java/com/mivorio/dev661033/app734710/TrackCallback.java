/*
 * Receives the results of any track-info task. A RemoteInfoTask reports the status page's text
 * (onHtmlFetched) and then the stream's status (onRemoteInfoFetched), or a page it could not read
 * (onBadHtml) or another failure (onError). A metadata task reports the file's tags
 * (onMetadataFetched) or why they could not be read (onError).
 */
package com.mivorio.dev661033.app734710;

interface TrackCallback {
    void onHtmlFetched(String html);

    void onMetadataFetched(TrackInfo info);

    void onRemoteInfoFetched(ShoutcastInfo info);

    void onBadHtml(String html);

    void onError(String error);
}
