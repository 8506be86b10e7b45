/*
 * Both callbacks do the same work for different triggers: one fires on a connection idle state,
 * the other on a WebSocket client state change. Each refreshes the cached IP through CacheManager,
 * then has Device2ServerHandService send a device report.
 */
package alnenex.pub.net.p2ptask;

import alnenex.common.components.IocBeanManager;
import alnenex.p2p.NetChangeEventHandler;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.modules.device.service.Device2ServerHandService;

import io.dcsgo.WsClient;
import io.netty.handler.timeout.IdleState;

public class NetChangeEventHandlerImp implements NetChangeEventHandler {

    @Override
    public void handle(IdleState idleState) {
        CacheManager.updateIp();
        Device2ServerHandService service = IocBeanManager.ioc.get(Device2ServerHandService.class);
        service.deviceReport();
    }

    @Override
    public void handle2(WsClient.State state) {
        CacheManager.updateIp();
        Device2ServerHandService service = IocBeanManager.ioc.get(Device2ServerHandService.class);
        service.deviceReport();
    }
}
