/*
 * Finds the router's UPnP gateway, either from a configured description URL or by discovery, and
 * removes the port mappings that forward to a given local port on this machine. RDUpnpManager uses
 * the same lookup when it adds mappings.
 */
package alnenex.upnp;

import alnenex.common.utils.PropertyHelper;
import alnenex.upnp.common.ByteZeroLogger;

import cn.hutool.core.util.StrUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;
import org.slf4j.Logger;

/**
 * 路由器(UPnP IGD)访问：查找网关、删除本机的端口映射
 */
public class UPNPManager {

    private static final Logger logger = new ByteZeroLogger();

    /**
     * 取得网关：配置了 upnp_gateway_url 时直接读取该描述地址，否则 SSDP 发现
     *
     * @return 网关，找不到时为 null
     */
    static GatewayDevice findGateway() throws Exception {
        String url = PropertyHelper.upnpGatewayUrl;
        if (StrUtil.isBlank(url)) {
            GatewayDiscover discover = new GatewayDiscover();
            discover.discover();
            // Discovery may find no usable gateway, in which case null is returned and callers
            // stop.
            return discover.getValidGateway();
        }
        GatewayDevice device = new GatewayDevice();
        device.setLocation(url);
        device.loadDescription();
        // UDP connect 只选择出口地址，不发送数据
        URL u = new URL(url);
        try (DatagramSocket socket = new DatagramSocket()) {
            // A URL without a port uses the scheme's default port, for example 80 for http.
            socket.connect(InetAddress.getByName(u.getHost()), u.getPort() > 0 ? u.getPort() : u.getDefaultPort());
            // The address picked for the route to the gateway becomes the internal client that
            // mappings are compared against.
            device.setLocalAddress(socket.getLocalAddress());
        }
        return device;
    }

    /**
     * 删除本机内部端口为 port 的映射
     *
     * @param protocol "TCP"/"UDP"
     * @param port     本机端口
     */
    public static void RemoveClientUpnp(String protocol, Integer port) throws Exception {
        GatewayDevice device = findGateway();
        if (device == null) {
            logger.error("未找到UPNP网关,无法移除映射");
            return;
        }
        String localIp = device.getLocalAddress().getHostAddress();
        List<Integer> externalPorts = new ArrayList<>();
        PortMappingEntry entry = new PortMappingEntry();
        // Walks the router's mapping table by index until the router reports no entry, collecting
        // the external ports whose protocol, internal port and internal client all match this
        // machine.
        for (int i = 0; device.getGenericPortMappingEntry(i, entry); i++) {
            if (protocol.equalsIgnoreCase(entry.getProtocol()) && entry.getInternalPort() == port
                    && localIp.equals(entry.getInternalClient())) {
                externalPorts.add(entry.getExternalPort());
            }
            // A fresh entry each round keeps fields from one index from carrying over into the
            // next.
            entry = new PortMappingEntry();
        }
        // If the walk found nothing, the external port equal to the local port is checked
        // directly, which covers a mapping the indexed walk did not report.
        if (externalPorts.isEmpty() && device.getSpecificPortMappingEntry(port, protocol, entry)
                && localIp.equals(entry.getInternalClient())) {
            externalPorts.add(port);
        }
        for (Integer externalPort : externalPorts) {
            device.deletePortMapping(externalPort, protocol);
            logger.info("移除UPNP映射 " + protocol + " " + externalPort + " -> " + localIp + ":" + port);
        }
    }
}
