/*
 * Answers local-network discovery probes over UDP. startUDP blocks on a multicast socket at the
 * configured port and reads each datagram as JSON. It replies to the sender with device details,
 * and when the accessId matches a cached user, the reply also carries that user's ownership,
 * authorisation and account. The socket field is shared: startUDP creates it and closes it in
 * finally, and checkUDP uses its null or closed state to decide whether to launch startUDP on a
 * new thread.
 */
package alnenex.pub.net.udp;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.PortUtils;
import alnenex.pub.modules.device.vo.PortInfoModel;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * UDP服务
 *
 */
@IocBean
public class UDPService {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(UDPService.class);
    /**
     * Null or closed whenever the receive loop is not running; sendMsg replies through it.
     */
    private MulticastSocket socket = null;
    @Inject
    private UserDao userDao;

    public void startUDP() {
        try {
            socket = new MulticastSocket(PropertyHelper.udp_port);
            // Passing true asks the socket to disable loopback of its own multicast datagrams.
            socket.setLoopbackMode(true);
            // One 1024-byte buffer and one packet are reused for every receive, so a longer
            // datagram is cut to its first 1024 bytes.
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            logger.info("CumeBox已开启UDP服务，端口：" + PropertyHelper.udp_port);
            //循环等待接收数据
            while (true) {
                // The running flag is set again on every pass and cleared only in finally, when
                // the loop ends.
                GlobalConstants.isUdpService = true;
                socket.receive(packet);
                String getMsg = new String(buf, 0, packet.getLength());
                // Blank datagrams get no reply.
                if (StrUtil.isBlank(getMsg)) {
                    continue;
                }
                //接收正确的请求消息
                try {
                    JSONObject jsonData = new JSONObject(getMsg);
                    String accessId = jsonData.optString("accessId");
                    String ip = packet.getAddress().getHostAddress();
                    // Without an accessId the sender still gets the device info, with isOwner and
                    // isAuth false and no account.
                    if (StrUtil.isBlank(accessId)) {
                        sendMsg(packet, setDeviceBackInfo(ip, false, false, null));
                        continue;
                    }
                    //1、获取用户信息
                    CacheManager cacheManager = IocBeanManager.ioc.get(CacheManager.class);
                    UserEntity userEntity = cacheManager.getUser(accessId);
                    // An accessId not found in the cache gets no reply at all.
                    if (null == userEntity) {
                        continue;
                    }
                    sendMsg(packet, setDeviceBackInfo(ip, userEntity.getIsOwner(), userEntity.getIsAuth(), userEntity.getAccount()));
                } catch (JSONException | IOException e) {
                    // Bad JSON or a failed send is logged and the loop keeps serving; any other
                    // exception leaves the loop.
                    logger.error("UDP发送数据异常出错" , e);
                }
            }
        } catch (Exception e) {
            logger.info("UDP服务异常出错", e);
        }finally {
            if (socket != null) {
                // Closing the socket and setting it to null lets a later checkUDP start a fresh
                // listener.
                GlobalConstants.isUdpService = false;
                socket.close();
                socket = null;
            }
        }
    }

    public void checkUDP() {
        if (socket == null || socket.isClosed()) {
            logger.info("method:checkUDP(): udp线程启动--> {}");
            // startUDP does not return while it is receiving, so it runs on its own thread.
            new Thread(() -> {
                UDPService.this.startUDP();
            }).start();
        }
    }


    /**
     * 发送信息
     *
     * @param packet
     * @param content
     * @throws IOException
     */
    private void sendMsg(DatagramPacket packet, String content) throws IOException {
        // Replies go to the address and port the probe came from.
        SocketAddress sendAddress = packet.getSocketAddress();
        byte[] back = content.getBytes();
        DatagramPacket sendPacket = new DatagramPacket(back, back.length, sendAddress);
        socket.send(sendPacket);
    }


    /**
     * 设置带回的消息
     *
     * @return
     */
    private String setDeviceBackInfo(String ip, boolean isOwner, boolean isAuth, String account) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("protocol", GlobalConstants.PROTOCOL);
        //端口信息
        PortInfoModel portInfos = PortUtils.getPortInfos();
        jsonObject.put("portInfo", portInfos.getPortInfo());
        jsonObject.put("upnpPortinfo", portInfos.getUpnpPortinfo());
        //设备ID
        jsonObject.put("localDeviceId", PropertyHelper.localDeviceId);
        //设备名称
        jsonObject.put("deviceName", PropertyHelper.deviceName);
        //应用代码
        jsonObject.put("appCode", GlobalConstants.APPCODE);
        //设备型号
        jsonObject.put("deviceSn", PropertyHelper.deviceSn);
        //设备ID
        jsonObject.put("deviceId", PropertyHelper.deviceId);
        //当前用户账号
        jsonObject.put("localAT", account);
        //是否为拥有者
        jsonObject.put("isOwner", isOwner);
        //获取与客户端同网段的IP
        jsonObject.put("ip", DeviceInfoUtil.getLocalIpAddress(ip));
        jsonObject.put("isAuth", isAuth);
        return jsonObject.toString();
    }


}
