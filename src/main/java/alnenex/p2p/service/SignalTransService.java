/*
 * Abstract base for a peer-to-peer signalling service. init loads the OS-specific native WebRTC
 * library, hands TURN settings to WsPeerManager, starts the Dcsgo client with the device id and
 * cookies, and registers this instance and a peer-connect listener. Activated tasks go through a
 * thread pool to the subclass's handleOnReceive. Incoming data goes to handleOnReceiveData, and
 * its string result is sent back to the sender. RequestPassID commands are answered directly with
 * a registered pass id, and change tracks the signalling connection state and forwards it to a
 * NetChangeEventHandler.
 */
package alnenex.p2p.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.p2p.NetChangeEventHandler;

import io.WsPeerManager;
import io.dcsgo.ClientConnectListener;
import io.dcsgo.Content;
import io.dcsgo.Dcsgo;
import io.dcsgo.Request;
import io.dcsgo.ServerCmdListener;
import io.dcsgo.WsClient;
import io.dcsgo.util.Base64;
import io.dcsgo.util.LogUtils;
import io.rtc.Dispatcher;
import io.rtc.dao.PeerManager;
import io.rtc.listener.ActivatedMsgListener;
import io.rtc.listener.OnPeerConnectListener;
import io.rtc.task.IActivatedTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;

import oshi.SystemInfo;

@Slf4j
public abstract class SignalTransService implements ActivatedMsgListener, ServerCmdListener, ClientConnectListener {

    /**
     * Maps a target to its passIDs and is shared statically by all instances. The closed callback
     * removes one passID but leaves the target's list in place, even when it becomes empty.
     */
    public static HashMap<String, List<String>> P2PTaskList = new HashMap<>();

    private Thread signalThrea;

    private boolean isSignalConnected = false;

    private String cookies, deviceId;

    /**
     * The constructor stores these, and only init uses them, to configure TURN and the Dcsgo
     * client.
     */
    private String turnHost, dcsHost, turnUser, turnPass, dcsPointName;

    private int dcsPort, turnPort;

    public SignalTransService(String cookies, String deviceId, String turnHost, int turnPort, String turnUser, String turnPass, String dcsHost, int dcsPort, String dcsPointName) {
        this.cookies = cookies;
        this.deviceId = deviceId;
        this.turnHost = turnHost;
        this.turnPort = turnPort;
        this.turnUser = turnUser;
        this.turnPass = turnPass;
        this.dcsHost = dcsHost;
        this.dcsPort = dcsPort;
        this.dcsPointName = dcsPointName;
    }

    public void init() {
        Dcsgo.dcsPointName = dcsPointName;
        log.info("method:init(): 信令中心开始启动----->");

        OsInfo osInfo = SystemUtil.getOsInfo();
        log.info("method:init(): 加载p2p lib");
        // The native library name depends on the OS. Any other OS logs the system description and
        // ends the process with exit code -1, so init never returns in that case.
        if (osInfo.isLinux()) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.OSType.Linux,
                    PeerConnectionFactory.InitializationOptions.builder().setNativeLibraryName("libjingle_peerconnection_datachannelonly_so").createInitializationOptions());
        } else if (osInfo.isMacOsX()) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.OSType.MacOs,
                    PeerConnectionFactory.InitializationOptions.builder().setNativeLibraryName("libjingle_peerconnection_datachannelonly_so_mac").createInitializationOptions());
        } else if (osInfo.isWindows()) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.OSType.Windows,
                    PeerConnectionFactory.InitializationOptions.builder().setNativeLibraryName("jingle_peerconnection_so").createInitializationOptions());
        } else {
            SystemInfo systemInfo = new SystemInfo();
            log.error("method:init(): 操作系统不支持 {} ", systemInfo.getOperatingSystem().toString());
            System.exit(-1);
        }
        log.info("method:init(): 设置中转节点信息  -->  ");
        log.info("dcsHost  -->  " + dcsHost);
        log.info("dcsPort  -->  " + dcsPort);
        //  p2p 添加turn 服务器信息
        WsPeerManager.getInstance().setTurnInfo(turnHost, turnPort, turnUser, turnPass);
        Dcsgo.init(deviceId, cookies, dcsHost, dcsPort, this);
        log.info("method:init(): 注册监听器 -->");
        Dcsgo.getWsClient().addServerCmdListener(this);
        Dispatcher.getInstance().registerActivitiedMsgListener(this);
        Dispatcher.getInstance().registerOnPeerConnectListener(new OnPeerConnectListener() {
            @Override
            public void connected(String target, String passID) {
                log.info("method:connected():P2P connected  {} | {}", target, passID);
            }

            @Override
            public void closed(String target, String passID) {
                log.warn("method:closed(): P2P closed {} | {}", target, passID);
                // A callback with an empty target or passID changes nothing.
                if (StrUtil.isEmpty(target) || StrUtil.isEmpty(passID)) {
                    return;
                }
                if (SignalTransService.P2PTaskList.containsKey(target)) {
                    SignalTransService.P2PTaskList.get(target).remove(passID);
                }
            }
        });
        log.info("method:init(): 信令中心启动成功----->");
    }

    @Override
    public void onReceive(IActivatedTask task) {
        // handleOnReceive runs on a pool thread, so onReceive returns before the subclass has
        // handled the task.
        WsPeerManager.getInstance().blockingThreadPool.execute(() -> {
            handleOnReceive(task);
        });
    }

    public abstract void handleOnReceive(IActivatedTask task);

    public abstract String handleOnReceiveData(JSONObject data);

    @Override
    public void onReceiveData(JSONObject data) {
        // optLong gives 0 when UniqueID is absent. The reply swaps direction: for From "A" and To
        // "B", sendResponeDatas builds a request from "B" to "A" carrying the subclass's string.
        Long uniqueID = data.optLong("UniqueID");
        String to = data.optString("To");
        String from = data.optString("From");
        String resp = handleOnReceiveData(data);
        sendResponeDatas(to, from, uniqueID, resp);
    }

    @Override
    public void onReceiceRequestData(JSONObject data) {
        try {
            Long uniqueID = data.optLong("UniqueID");
            // from and to are read crosswise, so the reply built below goes from the receiving
            // side (the message's To) back to the sender (its From).
            String from = data.optString("To");
            String to = data.optString("From");
            String content = data.optString("Content");
        LogUtils.d("content:"+data);
        if (content == null) {
            return;
        }
        JSONObject jsonContent = new JSONObject(content);
        JSONObject jsonBody = jsonContent.optJSONObject("Body");
        String cmdName = jsonBody.optString("cmdName");
        // Only RequestPassID is answered, and any other cmdName is ignored. A Content without a
        // Body object throws at optString, and the catch block prints that exception.
        if ("RequestPassID".equals(cmdName)) {
            // 生成passID;
            JSONObject object = new JSONObject();
            // The reply carries the id from PeerManager.RegisteredPassID and reuses the request's
            // UniqueID. Unlike sendResponeDatas, it is sent through wsClientSendDataEnqueue as a
            // reqrpc Content of type Response.
            object.put("PassId", PeerManager.RegisteredPassID(from, to));
            // 返回数据
            Request request = new Request.Builder()
                    .from(from)
                    .to(to)
                    .reqrpc(new Content.Builder(Content.ReceiveType.Response).body(object).build())
                    .uuid(uniqueID).build();
            Dcsgo.wsClientSendDataEnqueue(request, null);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public static void sendResponeDatas(String to, String from, long uniqueID, String message) {
        // Parameters follow the incoming message: to is its receiver and becomes the sender of the
        // reply. Nothing is sent if either one is null.
        if (null == from || null == to) {
            return;
        }
        Dcsgo.wsClientSendDataEnqueueServer(new Request.Builder()
                .from(to)
                .to(from)
                .respone(message)
                .uuid(uniqueID)
                .build(), null);
    }


    public static String gzip(String responseMessage) {
        int len = responseMessage.length();
        // The threshold counts characters, not bytes. A 2000-character message is gzipped as
        // UTF-8, Base64-encoded and returned as {"encrypt":"..."}, while a 1024-character one is
        // returned unchanged.
        if (len > 1024 * 1) {
            byte[] gzip = compress(responseMessage, "UTF-8");
            JSONObject jsonObject = new JSONObject();
            String data = Base64.encodeToString(gzip);
            try {
                jsonObject.put("encrypt", data);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            responseMessage = jsonObject.toString();
        }
        return responseMessage;
    }

    public static byte[] compress(String str, String encoding) {
        // Returns null for null or empty input. gzip only calls this with more than 1024
        // characters.
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException. It is printed, and whatever out holds at that point is returned.
            gzip.write(str.getBytes(encoding));
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                gzip = null;
            }
        }
        return out.toByteArray();
    }

    public static void sendReqrpcDatas(String from, String to, String message) {
        // Unlike sendResponeDatas, this sends without a null check or a UniqueID and passes from
        // and to through unchanged.
        Dcsgo.wsClientSendDataEnqueueServer(new Request
                .Builder()
                .from(from)
                .to(to)
                .reqrpc(message)
                .build(), null);
    }

    public static void closeSignalling() {
    }


    public void change(WsClient.State state, String s) {
        // Only Connected sets the flag, while Close and every other state clear it.
        if (state == WsClient.State.Connected) { //链接成功
            log.info("method:change(): 信令中心连接--> {}", s);
            isSignalConnected = true;
        } else if (state == WsClient.State.Close) {
            isSignalConnected = false;
            log.info("method:change(): 信令中心关闭--> {}", s);
        } else {
            isSignalConnected = false;//链接失败
            log.info("method:change(): 信令中心thor--> {}", s);
        }
        // The handler is looked up on each change and skipped when none is registered. It receives
        // the raw state.
        NetChangeEventHandler netChangeEventHandler = IocBeanManager.ioc.get(NetChangeEventHandler.class);
        if (netChangeEventHandler != null) {
            netChangeEventHandler.handle2(state);
        }
    }

    public String getCookie() {
        return cookies;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
