/*
 * Asks the router to forward an external TCP port to this machine's port on a background thread
 * and publishes progress through openUpnpFlag. Mapping starts at the same external port and moves
 * upward past ports held by other hosts, reusing any mapping that already points here.
 */
package alnenex.upnp;

import alnenex.common.GlobalConstants;
import alnenex.common.utils.PropertyHelper;
import alnenex.upnp.common.ByteZeroLogger;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.PortMappingEntry;
import org.slf4j.Logger;

/**
 * 在路由器上为本机 https 端口建立 TCP 端口映射(异步)
 */
public class RDUpnpManager {

    private static final Logger logger = new ByteZeroLogger();

    /**
     * 映射状态：0 进行中，1 成功，-1 失败
     */
    public static AtomicInteger openUpnpFlag = new AtomicInteger(0);

    // 外部端口已被其他主机占用时，依次尝试的后续端口数
    private static final int PORT_TRIES = 10;

    private static final RDUpnpManager instance = new RDUpnpManager();

    private RDUpnpManager() {
    }

    public static RDUpnpManager getInstance() {
        return instance;
    }

    /**
     * 开始映射，结果见 openUpnpFlag；成功时设置 GlobalConstants.upnpPort(外部端口)与 PropertyHelper.upnpIp(外部地址)
     *
     * @param port 本机端口
     */
    public void settingUpnp(Integer port) {
        // The flag is reset before the task is queued, so a caller polling it never sees the
        // previous run's result.
        openUpnpFlag.set(0);
        ThreadUtil.execute(() -> openUpnpFlag.set(mapPort(port) ? 1 : -1));
    }

    private boolean mapPort(Integer port) {
        try {
            GatewayDevice device = UPNPManager.findGateway();
            if (device == null) {
                logger.error("未找到UPNP网关");
                return false;
            }
            String localIp = device.getLocalAddress().getHostAddress();
            String externalIp = device.getExternalIPAddress();
            if (StrUtil.isBlank(externalIp)) {
                logger.error("UPNP网关未返回外网地址");
                return false;
            }
            // For port 8443, the external ports 8443 through 8452 are tried in order. None above
            // 65535 is ever tried, so for 65530 only 65530 to 65535 are.
            for (int externalPort = port; externalPort < port + PORT_TRIES && externalPort <= 65535; externalPort++) {
                PortMappingEntry entry = new PortMappingEntry();
                boolean exists = device.getSpecificPortMappingEntry(externalPort, "TCP", entry);
                // A port is skipped only when it is already mapped to another address or to
                // another internal port.
                if (exists && !(localIp.equals(entry.getInternalClient()) && entry.getInternalPort() == port)) {
                    continue; // 已被占用
                }
                // A mapping that already points at this host and port counts as success without
                // being added again; if the router refuses to add one, the next port is tried.
                if (exists || device.addPortMapping(externalPort, port, localIp, "TCP", "alnenex https")) {
                    GlobalConstants.upnpPort = externalPort;
                    PropertyHelper.upnpIp = externalIp;
                    logger.info("UPNP映射成功 " + externalIp + ":" + externalPort + " -> " + localIp + ":" + port);
                    return true;
                }
            }
            logger.error("UPNP映射失败,端口 " + port + " 起均不可用");
        } catch (Exception e) {
            logger.error("UPNP映射异常 " + e);
        }
        return false;
    }
}
