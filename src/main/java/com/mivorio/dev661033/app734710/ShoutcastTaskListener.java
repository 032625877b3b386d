/*
 * Receives a RemoteInfoTask's result: the stream's status, or ShoutcastInfo.empty() when it could
 * not be read.
 */
package com.mivorio.dev661033.app734710;

interface ShoutcastTaskListener {
    void onPostExecute(ShoutcastInfo info);
}
