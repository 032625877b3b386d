package com.mivorio.dev661033.app734710;

/**
 * Receives the result of a stream info lookup for an audio item.
 */
final class AudioItemResultCallback implements RemoteInfoTask.ResultCallback {
    /**
     * Kept so the result can be passed on to this activity.
     */
    final Audio476713 outer;
    final AudioItem item;

    AudioItemResultCallback(Audio476713 audio,
                            AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.handleShoutcastInfo(item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only these two error codes keep the message
        if (code == -3
                || code == -1)
            outer.lastErrorMessage = error;
    }
}
