package com.mivorio.dev661033.app734710;

/**
 * Callback for fetching the track details of an audio item.
 * On error codes -3 and -1 the message is kept by the activity.
 */
final class Audio272398$16 implements AudioItemListener.FetchCallback {
    final Audio272398 outer;
    final AudioItem val$item;

    Audio272398$16(Audio272398 activity,AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        outer.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String msg, int code) {
        if (code == -3 || code == -1) {
            // Stores only the message; no dialog or view is changed here.
            outer.lastBadHtml = msg;
        }
    }
}
