/*
 * Passes a remote info result for one captured audio item back to its owning Audio272392; on error
 * codes -1 and -3 it stores the error text in lastErrorHtml, and ignores all other codes.
 */
package com.mivorio.dev661033.app734710;

final class Audio272392$16 implements RemoteInfoTask.ResultCallback {
    final Audio272392 owner;
    final AudioItem item;

    Audio272392$16(Audio272392 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String text, int code) {
        switch (code) {
            case -1:
            case -3:
                owner.lastErrorHtml = text;
                break;
            case -2:
            default:
                break;
        }
    }
}
