// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WsPeerManager {
    private static final WsPeerManager INSTANCE = new WsPeerManager();

    /** Runs the work of incoming data channel tasks (daemon threads). */
    public final ExecutorService blockingThreadPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "p2p-task");
        t.setDaemon(true);
        return t;
    });

    public static WsPeerManager getInstance() {
        return INSTANCE;
    }

    /** Kept only; there is no TURN relay in the stand-in. */
    public void setTurnInfo(String host, int port, String user, String pass) {
    }
}
