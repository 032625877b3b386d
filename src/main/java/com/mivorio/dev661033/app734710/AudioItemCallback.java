/*
 * Passes a remote lookup result to owner.showTrackInfo; on an error it stores the response text on
 * the owner for codes -3 and -1 only.
 */
package com.mivorio.dev661033.app734710;

final class AudioItemCallback implements RemoteInfoTask.ResultCallback {
    final Audio479565 owner;
    final AudioItem item;

    AudioItemCallback(Audio479565 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the response text for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
