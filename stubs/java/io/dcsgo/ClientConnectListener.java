// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo;

public interface ClientConnectListener {
    void change(WsClient.State state, String message);
}
