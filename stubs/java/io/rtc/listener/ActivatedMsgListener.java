// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.listener;

import io.rtc.task.IActivatedTask;

public interface ActivatedMsgListener {
    /** The first message on a data channel that no task serves yet. */
    void onReceive(IActivatedTask task);
}
