// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo;

import org.json.JSONObject;

public interface ServerCmdListener {
    /** A command pushed through the signalling server; the box answers with a response Request. */
    void onReceiveData(JSONObject data);

    /** An rpc request (e.g. RequestPassID) through the signalling server. */
    void onReceiceRequestData(JSONObject data);
}
