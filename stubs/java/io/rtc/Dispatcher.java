// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc;

import io.rtc.listener.ActivatedMsgListener;
import io.rtc.listener.OnPeerConnectListener;
import io.rtc.task.IActivatedTask;
import io.rtc.task.PeerChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    private final List<ActivatedMsgListener> msgListeners = new CopyOnWriteArrayList<>();
    private final List<OnPeerConnectListener> peerListeners = new CopyOnWriteArrayList<>();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void registerActivitiedMsgListener(ActivatedMsgListener listener) {
        msgListeners.add(listener);
    }

    public void registerOnPeerConnectListener(OnPeerConnectListener listener) {
        peerListeners.add(listener);
    }

    /** Test side (plays the phone): opens data channel label from peer target/passId; see PeerChannel. */
    public PeerChannel openChannel(String target, String passId, String label) {
        PeerChannel channel = PeerChannel.open(target, passId, label);
        peerListeners.forEach(l -> l.connected(target, passId));
        return channel;
    }

    /** Hands a first data channel message to the registered listeners. */
    public void dispatch(IActivatedTask task) {
        msgListeners.forEach(l -> l.onReceive(task));
    }
}
