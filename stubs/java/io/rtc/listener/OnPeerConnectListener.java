// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.listener;

public interface OnPeerConnectListener {
    void connected(String target, String passID);

    void closed(String target, String passID);
}
