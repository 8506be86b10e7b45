/*
 * Probes local TCP ports by trying to bind them, moves the configured http, https and ws ports
 * past any that are taken, and packages the current port settings for clients. defaultPortCheck
 * uses isUsed and writes any changed port back through PropertyHelper before reloading, so it has
 * to run before the servers bind these ports. getPortInfos only reads PropertyHelper's current
 * values.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONObject;

import alnenex.common.GlobalConstants;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.modules.device.vo.PortInfoModel;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * @ClassName PortUtils
 * @Description 端口号占用检测
 */
public class PortUtils {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(PortUtils.class);

    /**
     * 测试端口是否被占用
     *
     * @param port 被检测的端口
     */
    public static boolean isUsed(final int port) {
        ServerSocket testSocket = null;
        boolean isUsed = false;
        try {
            // Binding is the probe: success means the port is free. Port 0 binds an ephemeral port
            // and reports false, and a port outside 0–65535 throws IllegalArgumentException, which
            // this method does not catch.
            testSocket = new ServerSocket(port);
        } catch (IOException e) {
            // 只有绑定失败才视为端口被占用
            if (e instanceof BindException) {
                isUsed = true;
            }
        } finally {
            try {
                IoUtil.close(testSocket);
            } catch (Exception e) {
                // 关闭失败不影响检测结果
            }
        }
        return isUsed;
    }

    /**
     * 检查自定义端口是否被占用
     * 占用则自增指定端口，直到没有被占用
     * 用于配置平台的默认端口
     */
    public static void defaultPortCheck() {
        Map<String, Integer> map = new HashMap<>(16);
        map.put("http_port", PropertyHelper.http_port);
        map.put("https_port", PropertyHelper.https_port);
        map.put("ws_port", PropertyHelper.ws_port);
        map.forEach((key, value) -> {
            if (isUsed(value)) {
                // Both checks are needed so the new value also avoids the other configured ports.
                // With http 8080, https 8081 and ws 8082 and 8080 busy, 8081 and 8082 are skipped
                // and 8083 is chosen if free. Changes go only into the lambda's copy and not back
                // into the map. HashMap iteration order is unspecified.
                while (isUsed(value) || map.containsValue(value)) {
                    value++;
                }
                PropertyHelper.updateProperties(key, value.toString());
            }
            logger.info("{}-->{}", key, value);
        });
        // Runs once after all updates so the static PropertyHelper fields pick up every port
        // written above.
        PropertyHelper.reloadProperties();
    }

    /**
     * 获取当前端口信息
     */
    public static PortInfoModel getPortInfos() {
        JSONObject upnpPortInfo = null;
        // upnpPortInfo stays null unless UPnP is valid. In the UPnP set, the secure ports are
        // replaced by upnpPort, while the plain entries still come from http_port and udp_port.
        if (GlobalConstants.isUpnpValid) {
            upnpPortInfo = new JSONObject();
            upnpPortInfo.put("hport", PropertyHelper.http_port);
            upnpPortInfo.put("wsport", PropertyHelper.http_port);
            upnpPortInfo.put("hsport", PropertyHelper.upnpPort);
            upnpPortInfo.put("wssport", PropertyHelper.upnpPort);
            upnpPortInfo.put("udpport", PropertyHelper.udp_port);
        }
        JSONObject portInfo = new JSONObject();
        portInfo.put("hport", PropertyHelper.http_port);
        portInfo.put("wsport", PropertyHelper.http_port);
        portInfo.put("hsport", PropertyHelper.https_port);
        portInfo.put("wssport", PropertyHelper.https_port);
        portInfo.put("udpport", PropertyHelper.udp_port);
        return new PortInfoModel(portInfo, upnpPortInfo);
    }
}
