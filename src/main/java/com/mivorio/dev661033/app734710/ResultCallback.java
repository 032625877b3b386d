/*
 * Receives a RemoteInfoTask's result: the stream's status, or ShoutcastInfo.empty() when it could
 * not be read. (RemoteInfoTask.ResultCallback is another type, with an error method.)
 */
package com.mivorio.dev661033.app734710;

interface ResultCallback {
    void callback(ShoutcastInfo info);
}
