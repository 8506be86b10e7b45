// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The box's link to the in-process signalling server. */
public class WsClient {
    public enum State { Connected, Failure, Close }

    private final List<ServerCmdListener> listeners = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Request> sent = new LinkedBlockingQueue<>();

    public void addServerCmdListener(ServerCmdListener listener) {
        listeners.add(listener);
    }

    boolean record(Request request) {
        return sent.add(request);
    }

    /** Test side: next Request the box sent to the signalling server (see Request.toString), or null after the timeout. */
    public Request pollSent(long timeoutMs) throws InterruptedException {
        return sent.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Test side: the server pushes a command {From, To, UniqueID, Content}. */
    public void receiveData(JSONObject data) {
        listeners.forEach(l -> l.onReceiveData(data));
    }

    /** Test side: the server passes an rpc request {From, To, UniqueID, Content:"{\"Body\":{\"cmdName\":...}}"}. */
    public void receiveRequestData(JSONObject data) {
        listeners.forEach(l -> l.onReceiceRequestData(data));
    }
}
