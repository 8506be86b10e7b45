/*
 * Serves the device-level requests from the mobile app. Each public ResultMsg method takes a
 * MsgModel and checks the caller through the cached user: owner flag, external-device right or the
 * operate code. It then reads or updates PropertyHelper fields and persists changes with
 * updateProperties. Changes the server must learn about trigger deviceReport or backupDeviceInfo
 * on the shared thread pool, so the reply does not wait on the network. Certificate updates are
 * decrypted with the server public key and may start the HTTPS server. getReportDeviceInfo builds
 * a signed ReportVo JSON string.
 */
package alnenex.pub.modules.device.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.SignUtils;
import alnenex.pub.AlnenexApplication;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.controller.home.ResetOperateDialog;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.Yn;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.common.utils.PortUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.entity.CountDataEntity;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.vo.CountDataModel;
import alnenex.pub.modules.device.vo.PortInfoModel;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.vo.FaceToFaceAuthModel;
import alnenex.pub.vo.MsgModel;
import alnenex.pub.vo.ReportDevice;
import alnenex.pub.vo.ReportVo;
import alnenex.pub.vo.SocketMsgModel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 设备信息、磁盘、口令、外接设备、外网开关、证书
 */
@IocBean
public class DeviceService {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(DeviceService.class);

    /**
     * 面对面授权记录，key为发起授权的用户accessId(bindUserDeviceInFF的curUser)
     */
    public static Map<String, FaceToFaceAuthModel> mFFAuthMap = new ConcurrentHashMap<>();

    /**
     * Pipeline name for the temporary handler that clearOperateCode installs. Checking the name
     * stops a second handler being added to the same connection.
     */
    private static final String OPERATE_CODE_REPLY = "operateCodeReply";

    @Inject
    private UserDao userDao;
    @Inject
    private UserService userService;
    @Inject
    private CacheManager cacheManager;
    @Inject
    private StatisticService statisticService;
    @Inject
    private Device2ServerHandService device2ServerHandService;

    /**
     * 设备基本信息
     */
    public ResultMsg getDeviceInfo() {
        // Identity and network details only; no caller check or user data is involved.
        JSONObject json = new JSONObject();
        json.put("deviceId", PropertyHelper.deviceId);
        json.put("deviceSN", PropertyHelper.deviceSn);
        json.put("deviceName", PropertyHelper.deviceName);
        json.put("appCode", GlobalConstants.APPCODE);
        json.put("atoCode", GlobalConstants.ATO_CODE);
        json.put("appVersion", GlobalConstants.APPVERSION);
        json.put("protocol", GlobalConstants.PROTOCOL);
        json.put("p2p", PropertyHelper.isP2P);
        json.put("locationIp", CacheManager.getIp());
        PortInfoModel portInfoModel = PortUtils.getPortInfos();
        json.put("portInfo", portInfoModel.getPortInfo());
        json.put("upnpPortinfo", portInfoModel.getUpnpPortinfo());
        return ResultMsg.success(json);
    }

    /**
     * 设备信息(含当前用户权限、拥有者、外网、口令与磁盘)
     */
    public ResultMsg getDeviceInfo2(MsgModel msgModel) {
        // Starts from getDeviceInfo's JSON and adds fields for the caller. An unknown accessId
        // gives devicePermission 0 and a null localAT.
        JSONObject json = (JSONObject) getDeviceInfo().getData();
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        UserEntity owner = userDao.selectOwner();
        json.put("devicePermission", isOwner(user) ? 1 : 0);
        json.put("localAT", user == null ? null : user.getAccount());
        json.put("ownerAccessId", owner == null ? null : owner.getAccessId());
        json.put("ownerName", owner == null ? null : owner.getUserName());
        json.put("disExtranetAccess", PropertyHelper.isDisExtranetAccessOn);
        json.put("externalExpireDate", CacheManager.getExternalExpireDate());
        // Only whether a code exists is exposed, never the code itself.
        json.put("isSetOperateCode", StrUtil.isNotBlank(PropertyHelper.operate_code));
        json.put("diskInfo", getDiskListInfo());
        return ResultMsg.success(json);
    }

    public ResultMsg getDiskListInfo(MsgModel msgModel) {
        return ResultMsg.success(getDiskListInfo());
    }

    /**
     * 已设置的存储盘列表及总容量(同时刷新DiskInfoUtils中的缓存总量)
     */
    public JSONObject getDiskListInfo() {
        JSONArray disks = new JSONArray();
        // Each configured file system contributes sizes read live from its root.
        DeviceFileSysService.getFileSysList().forEach(fs -> disks.put(diskJson(fs)));
        JSONObject json = new JSONObject();
        json.put("disks", disks);
        json.put("totalSpace", DiskInfoUtils.updateFsTotalSpace());
        json.put("freeSpace", DiskInfoUtils.updateFsFreeTotalSpace());
        json.put("usedSpace", DiskInfoUtils.updateFsUsedTotalSpace());
        return json;
    }

    private JSONObject diskJson(DeviceFileSysEntity fs) {
        File root = new File(fs.getRootPath());
        JSONObject disk = new JSONObject();
        disk.put("name", fs.getName());
        disk.put("diskSN", fs.getDiskSerial());
        disk.put("diskKey", fs.getDiskSerialKey());
        disk.put("type", fs.getFsType());
        // Backslashes become forward slashes, so Windows paths look the same as others to the
        // client.
        disk.put("filePath", fs.getRootPath().replace("\\", "/"));
        disk.put("isDefault", Boolean.TRUE.equals(fs.getIsDefault()));
        // mounted shows whether the root exists right now. getTotalSpace and getUsableSpace return
        // 0 for a missing path, so an unplugged disk shows zero sizes.
        disk.put("mounted", root.exists());
        disk.put("totalSpace", root.getTotalSpace());
        disk.put("freeSpace", root.getUsableSpace());
        return disk;
    }

    /**
     * 近场同步所需的连接信息
     */
    public ResultMsg getSyncServerInfo(MsgModel msgModel) {
        JSONObject json = new JSONObject();
        json.put("deviceId", PropertyHelper.deviceId);
        // Picks the first of the addresses CacheManager.getIp derives from the request's local and
        // remote IPs.
        json.put("ip", CacheManager.getIp(msgModel.getLocalIp(), msgModel.getIp())[0]);
        json.put("upnpIp", PropertyHelper.upnpIp);
        json.put("upnpState", GlobalConstants.isUpnpValid ? 1 : 0);
        json.put("protocol", GlobalConstants.PROTOCOL);
        json.put("p2p", PropertyHelper.isP2P);
        PortInfoModel portInfoModel = PortUtils.getPortInfos();
        json.put("portInfo", portInfoModel.getPortInfo());
        json.put("upnpPortinfo", portInfoModel.getUpnpPortinfo());
        return ResultMsg.success(json);
    }

    /**
     * 关机：先应答再退出程序(同托盘退出)
     */
    public ResultMsg stop() {
        // Exit is delayed by a second on a separate thread, so this success reply can be sent
        // before stopApp ends the process.
        new Thread(() -> {
            ThreadUtil.sleep(1000);
            AlnenexApplication.stopApp();
        }, "stopDevice").start();
        return ResultMsg.success();
    }

    /**
     * 清除设备数据：拥有者凭口令删除所有用户及其数据
     */
    public ResultMsg clearDeviceData(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // The owner check comes before the code check, so non-owners learn nothing about whether
        // their code was right.
        if (!isOwner(cacheManager.getUser(msgModel.getAccessId()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        if (!checkCode(jsonData.optString("operateCode"))) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }
        // Every user, owner included, goes through delUserData. The user cache and operate code
        // are then cleared, so nothing of the old setup remains.
        for (UserEntity user : userDao.queryAll()) {
            userService.delUserData(user.getId(), true);
        }
        cacheManager.clearUserCache();
        saveOperateCode("");
        // The server is informed in the background; the reply does not wait for it.
        ThreadPoolManager.threadPool.execute(() -> device2ServerHandService.deviceReport());
        return ResultMsg.success();
    }

    /**
     * 面对面授权：记录二维码uuid及有效期(秒)，供被邀请人bindUserDeviceInFF校验
     */
    public ResultMsg faceToFaceAuth(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // Uses the client's uuid when given and a new one otherwise. effectTime defaults to 60
        // seconds when absent.
        String uuid = StrUtil.blankToDefault(jsonData.optString("uuid"), IdUtil.simpleUUID());
        int effectTime = jsonData.optInt("effectTime", 60);
        mFFAuthMap.put(msgModel.getAccessId(), new FaceToFaceAuthModel(uuid, effectTime));
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("effectTime", effectTime);
        return ResultMsg.success(json);
    }

    /**
     * 设置口令：仅拥有者，且尚未设置
     */
    public ResultMsg createOperateCode(MsgModel msgModel) {
        String code = new JSONObject(msgModel.getRecData()).optString("operateCode");
        if (!isOwner(cacheManager.getUser(msgModel.getAccessId()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        // Creation is refused once any code exists, so an existing code can only be replaced
        // through changeOperateCode.
        if (StrUtil.isBlank(code) || StrUtil.isNotBlank(PropertyHelper.operate_code)) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }
        saveOperateCode(code);
        return ResultMsg.success();
    }

    /**
     * 修改口令：仅拥有者，须提供原口令
     */
    public ResultMsg changeOperateCode(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String newCode = jsonData.optString("newOperateCode");
        if (!isOwner(cacheManager.getUser(msgModel.getAccessId()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        // The old code must match exactly and the new one must be non-blank. Both failures return
        // the same error code.
        if (StrUtil.isBlank(newCode) || !checkCode(jsonData.optString("operateCode"))) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }
        saveOperateCode(newCode);
        return ResultMsg.success();
    }

    public ResultMsg checkOperateCode(MsgModel msgModel) {
        String code = new JSONObject(msgModel.getRecData()).optString("operateCode");
        // Any caller may run this check; no owner test is made.
        return checkCode(code) ? ResultMsg.success() : ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
    }

    /**
     * 忘记口令时清除：只接受局域网WebSocket请求，在PC端ResetOperateDialog确认，
     * 由对话框经该连接应答(确认/取消/超时)；对话框不回调本服务，故在该连接的出站方向等这条应答，为成功时才清除口令。
     */
    public ResultMsg clearOperateCode(MsgModel msgModel) {
        // Only WebSocket requests that carry a channel qualify; any other request gets
        // DEVICE_ACCESS_NOT_IN_NEAR.
        if (!(msgModel instanceof SocketMsgModel) || ((SocketMsgModel) msgModel).getChannel() == null) {
            return ResultMsg.message(ResultCode.DEVICE_ACCESS_NOT_IN_NEAR);
        }
        SocketMsgModel socketMsg = (SocketMsgModel) msgModel;
        ResetOperateDialog dialog = AdminBeanManager.getBean(ResetOperateDialog.class);
        if (dialog == null) {
            // The failure is written to the socket here and null is returned, matching the dialog
            // path, where the dialog writes the reply itself.
            NettyResponseUtil.responseWebsocketMsg(socketMsg, ResultMsg.failed());
            return null;
        }
        ChannelPipeline pipeline = socketMsg.getChannel().pipeline();
        if (pipeline.get(OPERATE_CODE_REPLY) == null) {
            pipeline.addLast(OPERATE_CODE_REPLY, new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                    // 此连接上的文本帧只有对话框经responseWebsocketMsg发出的应答
                    if (msg instanceof TextWebSocketFrame) {
                        // The handler removes itself on the first text frame, so it inspects
                        // exactly one reply and later frames pass untouched.
                        ctx.pipeline().remove(this);
                        // Only a reply whose code equals SUCCESS_CODE clears the operate code; any
                        // other reply leaves it unchanged.
                        if (new JSONObject(((TextWebSocketFrame) msg).text()).optInt("code") == ResultMsg.SUCCESS_CODE) {
                            saveOperateCode("");
                        }
                    }
                    // The frame is forwarded in every case, so the client still receives the
                    // dialog's reply.
                    super.write(ctx, msg, promise);
                }
            });
        }
        // The dialog opens on the JavaFX thread, and this request thread returns at once.
        Platform.runLater(() -> dialog.resetCode(socketMsg));
        // 应答由对话框推送
        return null;
    }

    private boolean checkCode(String code) {
        // An empty input never matches, so while no code is set every check fails.
        return StrUtil.isNotEmpty(code) && code.equals(PropertyHelper.operate_code);
    }

    private void saveOperateCode(String code) {
        PropertyHelper.operate_code = code;
        // Keeps the in-memory value and the stored property in step. An empty string means no code
        // is set.
        PropertyHelper.updateProperties(GlobalConstants.OPERATE_CODE, code);
    }

    private static boolean isOwner(UserEntity user) {
        return user != null && Boolean.TRUE.equals(user.getIsOwner());
    }

    private boolean canUseExternal(MsgModel msgModel) {
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // The owner always qualifies; other users need their exteralDevice flag set to TRUE.
        return isOwner(user) || (user != null && Boolean.TRUE.equals(user.getExteralDevice()));
    }

    /**
     * 外接设备(U盘及PC临时目录)列表项
     */
    private JSONArray externalDevices() {
        // A HashSet merges the two lists, so an entry found in both appears once, as decided by
        // DeviceFileSysEntity's equals.
        Set<DeviceFileSysEntity> devices = new HashSet<>(DeviceFileSysService.getOutDiskList());
        devices.addAll(DeviceFileSysService.getTempFileSysList());
        JSONArray array = new JSONArray();
        for (DeviceFileSysEntity fs : devices) {
            JSONObject device = diskJson(fs);
            device.put("diskSerial", fs.getDiskSerial());
            device.put("isDevice", true);
            device.put("isFile", false);
            device.put("parent", "");
            // Last-modified time of the disk root, or 0 when the root no longer exists.
            device.put("lastModified", new File(fs.getRootPath()).lastModified());
            array.put(device);
        }
        return array;
    }

    public ResultMsg getOutSideDevices(MsgModel msgModel) {
        if (!canUseExternal(msgModel)) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        JSONObject json = new JSONObject();
        json.put("listPath", externalDevices());
        // The whole list is returned as one page, so totalPages and pageNo are both 1.
        json.put("totalPages", 1);
        json.put("pageNo", 1);
        return ResultMsg.success(json);
    }

    public ResultMsg getExternalDevice2(MsgModel msgModel) {
        if (!canUseExternal(msgModel)) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        JSONObject json = new JSONObject();
        json.put("disks", externalDevices());
        return ResultMsg.success(json);
    }

    /**
     * 外接设备下的子文件夹(用于选择保存目录)
     */
    public ResultMsg getOutsideDir(MsgModel msgModel) {
        if (!canUseExternal(msgModel)) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        String path = new JSONObject(msgModel.getRecData()).optString("path");
        // The path must lie on a known external disk; otherwise the reply is DEVICE_NO_EXIST.
        DeviceFileSysEntity fs = StrUtil.isBlank(path) ? null : DiskInfoUtils.getOutDiskFileSysByPath(path);
        if (fs == null) {
            return ResultMsg.message(ResultCode.DEVICE_NO_EXIST);
        }
        File dir = new File(path);
        Path root = new File(fs.getRootPath()).toPath().toAbsolutePath().normalize();
        // Both paths are made absolute and normalised before comparing. A path with .. segments
        // that resolves outside the disk root fails the prefix test, and the target must also be a
        // directory.
        if (!dir.toPath().toAbsolutePath().normalize().startsWith(root) || !dir.isDirectory()) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        JSONArray array = new JSONArray();
        // Entries come in the order sortFiles returns and are all reported with isFile false.
        for (Path p : FileUtils.sortFiles(dir, true)) {
            File f = p.toFile();
            JSONObject item = new JSONObject();
            item.put("name", f.getName());
            // Paths are sent with forward slashes, as in the disk list.
            item.put("filePath", f.getAbsolutePath().replace("\\", "/"));
            item.put("parent", f.getParent().replace("\\", "/"));
            item.put("isFile", false);
            item.put("isHidden", f.isHidden());
            item.put("lastModified", f.lastModified());
            array.put(item);
        }
        JSONObject json = new JSONObject();
        json.put("listPath", array);
        return ResultMsg.success(json);
    }

    /**
     * 外网访问开关状态(isDisExtranetAccessOn为1时禁止外网访问)
     */
    public ResultMsg getDeviceDisStatus(MsgModel msgModel) {
        JSONObject json = new JSONObject();
        json.put("disExtranetAccess", PropertyHelper.isDisExtranetAccessOn);
        json.put("externalExpireDate", CacheManager.getExternalExpireDate());
        json.put("allowExternalNet", userService.allowExternalNet());
        return ResultMsg.success(json);
    }

    /**
     * 拥有者开关外网访问：operation 1禁止，其它允许
     */
    public ResultMsg operateDisExtranetAccess(MsgModel msgModel) {
        if (!isOwner(cacheManager.getUser(msgModel.getAccessId()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        int operation = new JSONObject(msgModel.getRecData()).optInt("operation");
        // Any operation other than 1 turns the block off, including a missing field, for which
        // optInt gives 0.
        PropertyHelper.isDisExtranetAccessOn = operation == 1 ? Yn.Y.getType() : Yn.N.getType();
        // Stored as the Integer's text, 1 or 0, then reported to the server in the background.
        PropertyHelper.updateProperties("isDisExtranetAccessOn", PropertyHelper.isDisExtranetAccessOn.toString());
        ThreadPoolManager.threadPool.execute(() -> device2ServerHandService.deviceReport());
        return ResultMsg.success();
    }

    /**
     * 手机转来服务端签发的外网服务证书(与续期/恢复的info同格式)
     */
    public ResultMsg updateCertInfo(MsgModel msgModel) {
        String certInfo = new JSONObject(msgModel.getRecData()).optString("certInfo");
        return parseAndUpdateCertInfo(certInfo) ? ResultMsg.success() : ResultMsg.message(ResultCode.DATA_ERROR);
    }

    /**
     * 解析外网服务证书：服务端私钥加密的 {"userDeviceInfo":{"deadTime":ms}, "certificate", "privateKey"}，
     * 用服务端公钥解密后更新外网访问截止时间(同deviceLogin中的info)，并保存HTTPS服务的证书
     */
    public boolean parseAndUpdateCertInfo(String certInfo) {
        try {
            // Blank input skips decryption. A failed decryption returns an empty string and falls
            // through to false.
            String source = StrUtil.isBlank(certInfo) ? "" : SignUtils.decryptionDataByPubKey(certInfo);
            if (StrUtil.isNotBlank(source)) {
                JSONObject info = new JSONObject(source);
                // The expiry is updated before any certificate files are written, so a payload
                // without a certificate still counts as success.
                userService.updateExternalExpireDate(info.getJSONObject("userDeviceInfo"));
                // 可带HTTPS服务的证书与私钥(PEM)：存入config/，HTTPS服务未启动时随即启动
                if (info.has("certificate") && info.has("privateKey")) {
                    FileUtil.writeUtf8String(info.getString("certificate"), FileUtil.file(DirFileInfoUtils.getConfigDir(), AlnenexApplication.HTTPS_CERT));
                    FileUtil.writeUtf8String(info.getString("privateKey"), FileUtil.file(DirFileInfoUtils.getConfigDir(), AlnenexApplication.HTTPS_KEY));
                    // Both PEM files are written before startHttps reads them. If HTTPS is already
                    // running, startHttps returns at once and the new files are not loaded.
                    AlnenexApplication.startHttps();
                }
                return true;
            }
        } catch (Exception e) {
            logger.error("method:parseAndUpdateCertInfo(): 证书解析失败", e);
        }
        return false;
    }

    /**
     * 修改设备名称
     */
    public ResultMsg updateDeviceInfo(MsgModel msgModel) {
        String deviceName = new JSONObject(msgModel.getRecData()).optString("deviceName");
        if (!isOwner(cacheManager.getUser(msgModel.getAccessId()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        if (StrUtil.isBlank(deviceName)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        // The new name is kept in memory and in the properties file, then backed up to the server
        // off the request thread.
        PropertyHelper.deviceName = deviceName;
        PropertyHelper.updateProperties("deviceName", deviceName);
        ThreadPoolManager.threadPool.execute(() -> device2ServerHandService.backupDeviceInfo());
        return ResultMsg.success();
    }

    /**
     * 设备上报内容(ReportVo，签名)；迁移未完成(canReport为false)时不带用户列表
     *
     * @param withCount 是否附带当日传输统计及各用户文件统计
     */
    public String getReportDeviceInfo(boolean withCount) {
        ReportDevice report = new ReportDevice();
        report.setP2p(PropertyHelper.isP2P);
        report.setDisExtranetAccess(PropertyHelper.isDisExtranetAccessOn);
        if (Device2ServerHandService.canReport) {
            // Only authorised users (is_auth 1) are listed, each with permission 1 for the owner
            // and 0 otherwise.
            userDao.query(Cnd.where("is_auth", "=", 1))
                    .forEach(u -> report.addPermission(u.getAccessId(), isOwner(u) ? 1 : 0, u.getAccount()));
        } else {
            report.setAuthInfo(null);
        }
        if (withCount) {
            // Today's row is looked up by the formatted current date. When there is no row yet,
            // countData is left out.
            CountDataEntity today = statisticService.getCountDataEntityByDate(DateUtils.formatDate(System.currentTimeMillis()));
            if (today != null) {
                // The day's counters are copied into a CountDataModel by matching property names.
                report.addCountData(BeanUtil.copyProperties(today, CountDataModel.class));
            }
            // Per-user file counts come from StatisticService and are added one by one.
            statisticService.getCountDevUser().forEach(report::addCountDevUser);
        }
        long time = System.currentTimeMillis();
        // The signature covers only AppId, deviceId and TimeStamp, not the report body. The same
        // time value is passed to ReportVo, so the signed and sent timestamps are identical.
        TreeMap<String, Object> signMap = new TreeMap<>();
        signMap.put("AppId", GlobalConstants.AppId);
        signMap.put("deviceId", PropertyHelper.deviceId);
        signMap.put("TimeStamp", time);
        ReportVo reportVo = new ReportVo(report, PropertyHelper.deviceId, GlobalConstants.AppId,
                SignUtils.getSign(signMap), time, "reportDeviceInfo");
        // Serialised with Hutool JSONUtil, unlike the org.json replies elsewhere in this class.
        return JSONUtil.toJsonStr(reportVo);
    }

    /**
     * 生成本地设备ID(activeId)，已有则沿用
     */
    public void genLocalDeviceId() {
        if (StrUtil.isBlank(PropertyHelper.localDeviceId)) {
            // The ID is LOCAL_DEVICEID_PRX followed by a 32-character UUID without dashes. Once
            // stored, later calls keep it.
            PropertyHelper.localDeviceId = GlobalConstants.LOCAL_DEVICEID_PRX + IdUtil.simpleUUID();
            PropertyHelper.updateProperties("localDeviceId", PropertyHelper.localDeviceId);
        }
    }
}
