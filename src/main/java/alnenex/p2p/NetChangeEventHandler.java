/*
 * Callback contract for network changes: handle receives Netty idle states, and handle2 receives
 * signalling-client connection states.
 */
package alnenex.p2p;

import io.dcsgo.WsClient;
import io.netty.handler.timeout.IdleState;

/**
 * 网络变化回调：空闲事件与信令连接状态变化
 */
public interface NetChangeEventHandler {

    void handle(IdleState idleState);

    void handle2(WsClient.State state);
}
