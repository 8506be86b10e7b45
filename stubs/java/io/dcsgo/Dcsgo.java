// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Signalling login. init "logs in" to an in-process signalling server at once; nothing is dialled. */
public class Dcsgo {
    private static final Logger log = LoggerFactory.getLogger(Dcsgo.class);

    public static String dcsPointName;

    private static volatile WsClient wsClient;

    public static void init(String deviceId, String cookies, String dcsHost, int dcsPort, ClientConnectListener listener) {
        log.info("stand-in signalling: {} logged in (in-process, {}:{} not dialled)", deviceId, dcsHost, dcsPort);
        wsClient = new WsClient();
        try {
            listener.change(WsClient.State.Connected, deviceId);
        } catch (RuntimeException e) {
            log.error("connect listener failed", e);
        }
    }

    public static WsClient getWsClient() {
        return wsClient;
    }

    public static void wsClientSendDataEnqueue(Request request, Consumer<Boolean> callback) {
        send(request, callback);
    }

    public static void wsClientSendDataEnqueueServer(Request request, Consumer<Boolean> callback) {
        send(request, callback);
    }

    private static void send(Request request, Consumer<Boolean> callback) {
        WsClient client = wsClient;
        boolean sent = client != null && client.record(request);
        if (callback != null) {
            callback.accept(sent);
        }
    }
}
