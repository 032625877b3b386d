/*
 * Callback for one remote info request, bound to an activity and an audio item: a result goes to
 * the activity's static onShoutcastInfo, and on error code -3 or -1 the response text is kept in
 * lastBadHtml.
 */
package com.mivorio.dev661033.app734710;

final class Audio272395$16
implements RemoteInfoTask.ResultCallback
{
    final Audio272395 activity;
    final AudioItem audioItem;

    Audio272395$16(Audio272395 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio272395.onShoutcastInfo(this.activity, this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onFailure(String response, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = response;
        }
    }
}
