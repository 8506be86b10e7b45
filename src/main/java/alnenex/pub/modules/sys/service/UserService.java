/*
 * Manages the users bound to this device: normal and face-to-face QR binding, unbinding, leaving,
 * owner transfer, profile updates, local-account login, and per-request permission and
 * cookie-signature checks. Most handlers parse the JSON in MsgModel.getRecData(), turn accessIds
 * into numeric user ids through AccessIdUserIdManager, write through baseDao, and then refresh the
 * CacheManager entry for each changed user. Many then report to the server and rewrite the
 * encrypted users.cume backup. That backup holds every user row as one JSON array encrypted with
 * SignUtils.encByPBE, with one copy under each registered file system, and getFileUserList reads
 * it back. Owner-only operations check the caller's isOwner flag, and several also need the
 * request's operateCode to equal PropertyHelper.operate_code.
 */
package alnenex.pub.modules.sys.service;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.BCrypt;
import cn.hutool.crypto.digest.DigestUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.OsInfoUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.SignUtils;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.controller.home.Home;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.Yn;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.PortUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.DeviceService;
import alnenex.pub.modules.device.vo.PortInfoModel;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileDelTaskDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.dao.LabelDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.service.AlbumService;
import alnenex.pub.modules.files.service.DirInfoService;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.pubfile.service.PubGroupService;
import alnenex.pub.modules.sys.dao.GroupRelationDao;
import alnenex.pub.modules.sys.dao.UserAliasDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.dao.UserGroupDao;
import alnenex.pub.modules.sys.dao.UserTokenDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.entity.UserTokenEntity;
import alnenex.pub.modules.sys.vo.UserCookieVo;
import alnenex.pub.vo.FaceToFaceAuthModel;
import alnenex.pub.vo.MsgModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends BaseService, so baseDao is the UserDao behind every user-row read and write in this
 * class; expected failures come back as ResultMsg codes instead of exceptions.
 */
@IocBean
public class UserService extends BaseService<UserDao, UserEntity> {

    private final static Logger log = LoggerFactory.getLogger(UserService.class);

    /**
     * Inclusive lower bound used by validLocalAT for both the local account name and the decoded
     * password: a 3-character value passes, a 2-character one fails.
     */
    private int LOCALAT_PWD_MIN_LIMIT=3;  //本地帐号密码最小长度
    /**
     * Inclusive upper bound used by validLocalAT: a 32-character value passes, a 33-character one
     * fails.
     */
    private int LOCALAT_PWD_MAX_LIMIT=32;   //本地帐号密码最大长度

    //不验证身份的接口
    private String[] noVaildCmds = { "connection", "checkPrograme", "bindUserDevice", "stopDevice",
            "downloadFileFromDevice", "userLoginDev", "bindUserDeviceInFF", "updateUserInfoForOpenVersion", "requestLog",
            "WXCloudMsg" ,"updateCertInfo"};
    @Inject
    private DirInfoService dirInfoService;
    @Inject
    private FileInfoService fileInfoService;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private DirInfoDao dirInfoDao;
    /**
     * Reference to this service from the container; bindUserDevice calls hasDeviceOwner through
     * it.
     */
    @Inject
    private UserService userService;
    @Inject
    private UserAliasService userAliasService;
    @Inject
    private UserGroupDao userGroupDao;
    @Inject
    private GroupRelationDao groupRelationDao;
    @Inject
    private LabelDao labelDao;
    @Inject
    private LabelRelationDao labelRelationDao;
    @Inject
    private ShareRelationDao shareRelationDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private UserTokenService userTokenService;
    @Inject
    private CacheManager cacheManager;
    @Inject
    private DeviceService deviceService;
    @Inject
    private DeviceFileSysService deviceFileSysService;
    @Inject
    private AlbumRelationDao albumRelationDao;
    @Inject
    private Device2ServerHandService device2ServerHandService;
    @Inject
    private AlbumDao albumDao;
    @Inject
    private FileInfoRecycleDao fileInfoRecycleDao;
    @Inject
    private UserAliasDao userAliasDao;
    @Inject
    private UserTokenDao userTokenDao;
    @Inject
    private AlbumActionAttentionDao albumActionAttentionDao;
    @Inject
    private AlbumService albumService;
    @Inject
    private FileDelTaskDao fileDelTaskDao;
    /**
     * Takes the lists of real file paths that delUserData collects before it clears the file and
     * recycle rows.
     */
    @Inject
    private AsyncFileDelManager asyncFIleDelManager;
    @Inject
    private PubGroupService pubGroupService;

    /**
     * Name of the encrypted backup that saveUsersToFile writes into each file system's folder
     * (root path plus FileUtils.USER) and that getFileUserList parses.
     */
    private String userFileName = "users.cume";

    /**
     * 用户绑定设备数据封装
     *
     * @param msgModel
     * @return
     */
    public ResultMsg bindUserDevice(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        UserEntity user = null;
        // A requested owner permission (1) is lowered to ordinary (0) when an owner already
        // exists, so a second client cannot claim ownership by sending 1; any other value passes
        // through unchanged.
        int permission = jsonData.optInt("devicePermission");
        //判断上传的权限是否正确
        if (permission == 1 && userService.hasDeviceOwner()) {
            permission = 0;
        }

        // Owner binding needs at least one storage location. On Windows the call returns
        // DEVICE_NO_SET_STORE before any user row is written; on other systems the main disk path
        // and temp path are registered automatically.
        if (permission == 1) {
            log.info("拥有者绑定");
            if (DeviceFileSysService.getFileSysList().isEmpty()) {
                if (OsInfoUtils.isWindows()) {
                   return ResultMsg.message(ResultCode.DEVICE_NO_SET_STORE);
                }
                IocBeanManager.ioc.get(DeviceFileSysService.class).addMainDiskPathAndTempPath();
            }
        }

        log.info("添加账号信息");
        String addUser = jsonData.optString("addUser");
        // A known accessId maps to an existing row, which is then updated in place. Otherwise a
        // new entity is created, and saveOrUpdate below gives it the id used for the user's root
        // folder.
        Long userId = AccessIdUserIdManager.getUserId(addUser);
        if (userId == null) {
            user = new UserEntity();
        } else {
            user = baseDao.selectById(userId);
        }

        user.setAccessId(addUser);
        String account = jsonData.optString("account");
        // Binding through this path always marks the user as a device-local account, whatever the
        // stored flag was.
        user.setExteralDevice(false);
        // An owner who binds again stays owner; one who had unbound is owner only if granted again.
        user.setIsOwner(permission == 1 || (Boolean.TRUE.equals(user.getIsOwner()) && Boolean.TRUE.equals(user.getIsAuth())));
        user.setAvatar(jsonData.optString("avatar"));
        // Set only after isOwner is computed, because that expression reads the previous isAuth.
        // Example: a former owner who unbound has isOwner true and isAuth false, so rebinding with
        // permission 0 yields isOwner false; setting isAuth first would give ownership back.
        user.setIsAuth(true);
        String userName = jsonData.optString("userName");
        // A blank or missing userName falls back to the account field, so the row always gets the
        // best name the request offers.
        userName = StrUtil.isBlank(userName) ? account : userName;
        user.setUserName(userName);
        // The returned entity carries the database id; the folder check and the background task
        // below both need that id.
        user = baseDao.saveOrUpdate(user);

        //判断user目录是否存在，不存在创建
        FileUtils.FileIsExists(dirFileInfoUtils.getDefaultUserRootPath(user.getId()));


        //保存到数据库
        log.info("保存到数据库");

        // Copied into an effectively final local so the lambda can capture it, because user is
        // reassigned above.
        UserEntity finalUser = user;
        // Server report, cache refresh and backup rewrite are handed to the shared executor, so
        // the response is returned without waiting for them and the cache can briefly lag the
        // database.
        ThreadPoolManager.threadPool.execute(() -> {
            device2ServerHandService.deviceReport();
            cacheManager.updateUserCache(finalUser.getId());

            //保存最新用户
            this.saveUsersToFile();
        });
        // 管理窗口已打开时刷新用户信息，拥有者绑定时关闭添加用户弹框并提示绑定成功
        if (AdminBeanManager.has("Home")) {
            Home.updateOwnerAndUserTables(permission == 1);
        }
        return ResultMsg.success();
    }

    /**
     * 用户绑定设备数据封装--面对面
     *
     * @param msgModel
     * @return
     */
    public ResultMsg bindUserDeviceInFF(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String curUser = jsonData.optString("curUser");
        // May be null on a device with no owner yet; every owner-derived field below is guarded
        // and then becomes null.
        UserEntity userEntity = baseDao.selectOwner();
        String addUser = jsonData.optString("addUser");
        JSONObject deviceData = null;
        // Shortcut path: a scanner who is already bound and authorised gets the device description
        // at once, with no QR check and no user-count limit. A cached but unauthorised user falls
        // through to the normal flow below.
        if (userEntity == null || AccessIdUserIdManager.accUserIdMap.containsKey(addUser)) {     //拥有者为空或者扫码用户已绑定
            UserEntity addUserEntity = cacheManager.getUser(addUser);
            if (addUserEntity != null && (addUserEntity.getIsAuth().equals(true))) {
                deviceData = new JSONObject();
                deviceData.put("accessId", addUser);
                deviceData.put("applyHeadImg", addUserEntity.getAvatar());
                deviceData.put("atoCode", GlobalConstants.ATO_CODE);
                deviceData.put("deviceId", PropertyHelper.deviceId);
                deviceData.put("deviceOwnerName", userEntity == null ? null : userEntity.getUserName());
                // Always reported as ordinary permission (0), because this flow never makes the
                // scanner the owner.
                deviceData.put("devicePermission", 0);
                deviceData.put("deviceSN", PropertyHelper.deviceSn);
                deviceData.put("isShare", false);
                deviceData.put("experienceTime", 0);
                deviceData.put("lastLauncherCode", 0);
                deviceData.put("locationIp", CacheManager.getIp());
                deviceData.put("reqDate", 0);
                deviceData.put("online", true);
                deviceData.put("type", 0);
                deviceData.put("port", PropertyHelper.http_port);
                deviceData.put("p2p", PropertyHelper.isP2P);
                deviceData.put("disExtranetAccess", "0");
                deviceData.put("userId", addUser);
                deviceData.put("ownerAccessId", curUser);
                PortInfoModel portInfoModel = PortUtils.getPortInfos();
                deviceData.put("portInfo", portInfoModel.getPortInfo());
                deviceData.put("upnpPortinfo", portInfoModel.getUpnpPortinfo());
                deviceData.put("localAT", userEntity == null ? null : userEntity.getAccount());
                deviceData.put("ownerImg", userEntity == null ? null : userEntity.getAvatar());
                deviceData.put("ownerName", userEntity == null ? null : userEntity.getUserName());
                deviceData.put("default", false);
                return ResultMsg.success(deviceData);
            }
        }
        //根据用户数量判断是否还允许添加更多的用户
        int count = baseDao.countAuth();
        // The limit is the server-supplied MAX_DEVICE_USER_SERVER when set, else
        // MAX_DEFAULT_DEVICE_USER. Example: with a limit of 5 and countAuth returning 5, count >=
        // maxUser rejects the new user with a message naming the limit.
        int maxUser = GlobalConstants.MAX_DEVICE_USER_SERVER == null ? GlobalConstants.MAX_DEFAULT_DEVICE_USER : GlobalConstants.MAX_DEVICE_USER_SERVER.intValue();
        if (count >= maxUser) {
            String resultMsg = GlobalConstants.APPNAME_CN + "暂时仅支持添加" + maxUser + "个用户";
            return ResultMsg.failed(ResultCode.USER_NUM_LIMIT_MAX_ERROR,resultMsg);
        }

        String uuId = jsonData.optString("uuid", "");
        String addUserAvatar = jsonData.optString("avatar");
        log.info("method:bindUserDeviceInFF(): 面对面绑定开始" + " curUser:{} ,addUser:{}", curUser, addUser);
        // The pending face-to-face session is keyed by the inviting user's accessId (curUser), not
        // by the scanner; a missing session sends the request to the expired-code answer.
        FaceToFaceAuthModel face = DeviceService.mFFAuthMap.get(curUser);
        //判断是否验证通过
        if (!StrUtil.isBlank(uuId) && face != null && face.getUuId().equals(uuId) && face.checkTimeIsSucces() && !StrUtil.isBlank(addUser)) {
            // All checks in the condition must hold: a non-blank uuid equal to the session's, a
            // session still valid by checkTimeIsSucces, and a non-blank scanner id. An existing
            // row, for example one left with isAuth false by unbinding, is re-authorised and
            // refreshed, and its exteralDevice flag is kept as stored.
            UserEntity user = baseDao.selectByAccessId(addUser, null);
            if (user != null) {
                // wechatId takes the sender's userId from the message envelope, while accessId,
                // avatar and userName come from the JSON body.
                user.setWechatId(msgModel.getUserId());
                user.setAccessId(addUser);
                user.setIsOwner(false);
                user.setAvatar(jsonData.optString("avatar"));
                user.setIsAuth(true);
                user.setUserName(jsonData.optString("userName"));
                baseDao.update(user);
            } else {
                user = new UserEntity();
                user.setWechatId(msgModel.getUserId());
                user.setAccessId(addUser);
                user.setIsOwner(false);
                user.setExteralDevice(false);
                user.setAvatar(jsonData.optString("avatar"));
                user.setIsAuth(true);
                user.setUserName(jsonData.optString("userName"));
                baseDao.save(user);
            }

            //判断user目录是否存在，不存在创建
            FileUtils.FileIsExists(dirFileInfoUtils.getDefaultUserRootPath(user.getId()));

            // The cache is refreshed before the report and the reply, so later checks through
            // cacheManager.getUser already see the user as authorised.
            cacheManager.updateUserCache(user.getId());

            device2ServerHandService.deviceReport();

            log.info("method:bindUserDeviceInFF(): 面对面绑定成功" + "  curUser:{} ,addUser:{}", curUser, addUser);

            deviceData = new JSONObject();
            deviceData.put("accessId", addUser);
            deviceData.put("applyHeadImg", addUserAvatar);
            deviceData.put("atoCode", GlobalConstants.ATO_CODE);
            deviceData.put("deviceId", PropertyHelper.deviceId);
            deviceData.put("deviceOwnerName", userEntity == null ? null : userEntity.getUserName());
            deviceData.put("devicePermission", 0);
            deviceData.put("deviceSN", PropertyHelper.deviceSn);
            deviceData.put("isShare", false);
            deviceData.put("experienceTime", 0);
            deviceData.put("lastLauncherCode", 0);
            deviceData.put("locationIp", CacheManager.getIp());
            deviceData.put("reqDate", 0);
            deviceData.put("online", true);
            deviceData.put("type", 0);
            deviceData.put("port", PropertyHelper.http_port);
            deviceData.put("p2p", PropertyHelper.isP2P);
            deviceData.put("disExtranetAccess", "0");
            deviceData.put("userId", addUser);
            deviceData.put("ownerAccessId", curUser);
            PortInfoModel portInfoModel = PortUtils.getPortInfos();
            deviceData.put("portInfo", portInfoModel.getPortInfo());
            deviceData.put("upnpPortinfo", portInfoModel.getUpnpPortinfo());
            // Unlike the shortcut path, localAT here is the new user's own account, not the
            // owner's.
            deviceData.put("localAT", user.getAccount());
            deviceData.put("ownerImg", userEntity == null ? null : userEntity.getAvatar());
            deviceData.put("ownerName", userEntity == null ? null : userEntity.getUserName());
            deviceData.put("default", false);

            //保存最新用户
            this.saveUsersToFile();

            return ResultMsg.success(deviceData);
        } else {
            // Any failed condition, including a wrong uuid or blank addUser, gets this same
            // expired-code message.
            return ResultMsg.failed("二维码已过期，请重新扫码绑定");
        }
    }

    /**
     * 判断是否有拥有者
     *
     * @return
     */
    public Boolean hasDeviceOwner() {
        return baseDao.hasDeviceOwner();
    }

    /**
     * Stores the alias that the caller (resolved from the envelope) uses for another bound user
     * (resolved from the body's accessId). Both ids come from AccessIdUserIdManager and are passed
     * to userAliasService as they are, even when an accessId is unknown.
     */
    public ResultMsg setUserAlias(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String accessId = jsonData.optString("accessId");
        String alias = jsonData.optString("alias");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        Long modUserId = AccessIdUserIdManager.getUserId(accessId);
        userAliasService.setUserAlias(alias, modUserId, userId);
        return ResultMsg.success();
    }


    /**
     * 验证accessId，部分接口除外，验证不通过返回forbidden
     *
     * @param msgModel
     */
    public ResultMsg checkUserPermisson(MsgModel msgModel) {
        String accessId = msgModel.getAccessId();
        String cmdName = msgModel.getCmdName();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // Keeps the entries of noVaildCmds equal to the command name; a count of zero means the
        // command requires a known identity. The stream is consumed at most once, because each
        // condition below tests userId first.
        Stream<String> stream = Arrays.stream(noVaildCmds).filter(elem -> elem.equals(cmdName));
        // An unknown accessId on a protected command is refused at once, with no cache lookup.
        if (userId == null && stream.count() == 0) {
            return ResultMsg.forbidden(null);
        }

        // A known accessId must still have a cached user with isAuth true, so an unbound user
        // whose id mapping remains is refused. Exempt commands reach the success result whether or
        // not the sender is known.
        if (userId != null && stream.count() == 0) {
            UserEntity user = cacheManager.getUser(accessId);
            if (user == null) {
                return ResultMsg.forbidden(null);
            }
            if (!user.getIsAuth()) {
                return ResultMsg.forbidden(null);
            }
        }
        return ResultMsg.success();
    }

    /**
     * 通用的用户删除接口--主动删除自己账号
     *
     * @param msgModel
     * @return
     */
    public ResultMsg userActiviExit(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        boolean isDelData = jsonData.optBoolean("isDelData");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        UserEntity user = baseDao.selectById(userId);
        // The owner is refused here, so only ordinary users can leave through this call.
        if (user != null && user.getIsOwner().equals(true)) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        //是否删除用户数据
        if (!isDelData) {
           // isDelData false only de-authorises the row and keeps the user's data; true deletes
           // the row and all related data and hands the real file paths over for removal.
           delUserData(userId, false);
        } else {
            delUserData(userId, true);
        }

        //操作后立即上报
        device2ServerHandService.deviceReport();
        //保存最新用户
        this.saveUsersToFile();
        return ResultMsg.success();
    }


    /**
     * 验证文件或文件夹的访问权限
     *
     * @param msgModel
     * @return
     */
    public ResultMsg validateFileRight(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // The user to check comes from the body's userId field, read as an accessId, not from the
        // envelope, so a caller can ask about another user's rights.
        String accessId = jsonData.optString("userId");
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        long fileId = jsonData.optLong("fileId");
        // An unknown user, or a missing or non-positive fileId (optLong gives 0 when absent),
        // returns DATA_ERROR instead of isRight false.
        if (userId != null && fileId > 0) {
            boolean isAuth = fileInfoService.validateAuth(userId, fileId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isRight", isAuth);
            return ResultMsg.success(jsonObject);
        }
        return ResultMsg.message(ResultCode.DATA_ERROR);
    }


    /**
     * 更改硬件拥有者
     *
     * @param msgModel
     */
    public ResultMsg changeDeviceOwner(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String opreateCode = jsonData.optString("operateCode");
        // The request must carry the device's current operate code. An empty supplied code is
        // refused before the comparison, so an empty configured code never matches.
        if (StrUtil.isEmpty(opreateCode) || !opreateCode.equals(PropertyHelper.operate_code)) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }
        String changer = jsonData.optString("changer");
        Long toUserId = AccessIdUserIdManager.getUserId(changer);
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        // The new owner must be a known bound user; a blank or unknown changer returns DATA_ERROR
        // before any change.
        if (StrUtil.isNotBlank(changer) && toUserId != null) {
            //查询接收时用户是否是拥有者
            UserEntity user = baseDao.selectById(userId);
            // Only the current owner can hand ownership over; anyone else gets FORBID and nothing
            // is written.
            if (user.getIsOwner()) {
                //改之前用户的权限
                user.setIsOwner(false);
                // The old owner is cleared before the new owner is set. The operate code is then
                // blanked both in the properties file and in memory, so the same code cannot
                // authorise another transfer, unbind or purge.
                baseDao.update(user);
                //改当前用户的权限
                baseDao.updateProperties(Chain.make("is_owner", true), Cnd.where("id", "=", toUserId));
                //清空操作码
                PropertyHelper.updateProperties("operate_code", "");
                // Kept in step with the stored value, so checks in this process see the blank code
                // at once.
                PropertyHelper.operate_code = "";

                // Both rows changed, so both cache entries are refreshed before the push and the
                // report.
                cacheManager.updateUserCache(user.getId());
                cacheManager.updateUserCache(toUserId);

                JSONObject data = new JSONObject();
                data.put("deviceId", PropertyHelper.deviceId);
                // The push carries the device id, a message type and the new owner's accessId, and
                // is sent on behalf of the caller.
                data.put("msgType", 5);
                data.put("changer", changer);
                device2ServerHandService.sendPushMsg(data, msgModel.getAccessId());

                //操作后立即上报
                device2ServerHandService.deviceReport();
                //保存最新用户
                this.saveUsersToFile();
            } else {
                return ResultMsg.message(ResultCode.FORBID);
            }
        } else {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        return ResultMsg.success();
    }

    /**
     * 根据帐号删除未授权用户的记录及其数据
     *
     * @param msgModel
     * @return
     */
    public ResultMsg delInvalidUserRecord(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String opreateCode = jsonData.optString("operateCode");
        if (StrUtil.isEmpty(opreateCode) || !opreateCode.equals(PropertyHelper.operate_code)) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }

        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        UserEntity userEntity = baseDao.selectById(userId);
        // The caller must itself still be authorised before it may purge another record.
        if (!userEntity.getIsAuth()) {
            return ResultMsg.message(ResultCode.FORBID);
        }

        String accessId = jsonData.optString("accessId");
        Long delUserId = AccessIdUserIdManager.getUserId(accessId);
        // Only records that are absent or already de-authorised may be purged; an active user
        // returns DATA_ERROR, so this call cannot remove a bound user.
        UserEntity delUser = baseDao.selectById(delUserId);
        if (delUser != null && delUser.getIsAuth()) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        //清除用户脏数据
        delUserData(delUserId, true);
        //保存最新用户
        this.saveUsersToFile();

        return ResultMsg.success();
    }

    /**
     * 删除用户数据
     * userId
     */
    public void delUserData(Long userId, boolean isForce) {
        // isForce true erases the user: the row, aliases, tokens, files, recycle bin, groups,
        // shares, albums, labels and group data. False keeps the row but sets isAuth false.
        if (isForce) {
           // Real paths are collected before the file and recycle rows are cleared below; after
           // that the lookups would return nothing.
           List<String> filePaths = fileInfoDao.queryFileRealPath(userId);
            List<String> recyclePaths = fileInfoRecycleDao.queryFileRealPath(userId);
            asyncFIleDelManager.submitData(filePaths);
            asyncFIleDelManager.submitData(recyclePaths);
            baseDao.delete(userId.longValue()); //用户数据
            userAliasDao.clear(Cnd.where("user_id", "=", userId));   //用户别名
            userTokenDao.clear(Cnd.where("user_id", "=", userId));   //用户token
            fileInfoDao.clear(Cnd.where("user_id", "=", userId));    //用户文件目录数据
            fileInfoRecycleDao.clear(Cnd.where("user_id", "=", userId));    //用户回收站数据
            userGroupDao.clear(Cnd.where("user_id", "=", userId));      //用户组数据
            groupRelationDao.clear(Cnd.where("user_id", "=", userId));  //组关系数据
            // Share relations are removed on both sides, where the user shares and where the user
            // receives.
            shareRelationDao.clear(Cnd.where("user_id", "=", userId).or("shared_user_id", "=", userId));  //文件夹分享关系数据

            albumRelationDao.clear(Cnd.where("user_id", "=", userId));  //相册关系数据
            albumActionAttentionDao.clear(Cnd.where("user_id", "=", userId));
            albumService.deleteByOtherIsNull(userId);//删除关联的相册和缩略图

            // Label ids are read before the labels are cleared, so their relation rows can still
            // be removed by id.
            List<Long> labelIds = labelDao.queryLabelIds(userId);   //标签数据
            labelRelationDao.clear(Cnd.where("label_id", "in", labelIds)); //标签关系数据

            labelDao.clear(Cnd.where("user_id", "=", userId));   //标签数据
            pubGroupService.clearGroupData(userId);//删除关联的群组等
            //清除用户缓存数据
            cacheManager.delUserCache(userId);
        } else {
            // The row stays with isAuth false, so the user's files and settings remain for a later
            // rebind, while checkUserPermisson and userLoginDev now refuse the user.
            UserEntity user = baseDao.selectById(userId);
            user.setIsAuth(false);
            baseDao.update(user);
            pubGroupService.clearGroupData(userId);

            cacheManager.updateUserCache(user.getId());
        }

        // Tokens are removed in both modes, so the user's stored cookies are dropped even when the
        // data is kept.
        userTokenService.deleteByUserId(userId);        //token数据
        //保存最新用户
        this.saveUsersToFile();
    }

    /**
     * 获取用户列表
     *
     * @param msgModel
     * @return
     */
    public ResultMsg getV2UserList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // userType is passed on to queryList to select which rows come back; the reordering below
        // does not depend on it.
        int userType = jsonData.optInt("userType");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        List<Map> userList = baseDao.queryList(userType, userId);
        // Reordering only runs with two or more rows; a single row or a null list is returned
        // unchanged.
        if (userList != null && userList.size() > 1) {
            //当前帐号位置，拥有者位，拥有者重新组装list
            int curindex =0;
            int curowner =0;
            // Finds the caller's index and the owner's index (permission equal to Yn.Y's type).
            // The loop stops early only when both are at non-zero positions, because 0 is also the
            // starting value.
            for (int i = 0; i < userList.size(); i++) {
                Map map = userList.get(i);
                String mapAccessId = map.get("accessId").toString();
                if (accessId.equals(mapAccessId)) {
                    curindex = i;
                }
                Integer isOwner = map.get("permission") == null ? 0 : Integer.valueOf(map.get("permission").toString());
                if (Yn.Y.getType().equals(isOwner)) {
                    curowner = i;
                }
                if( curindex > 0 && curowner>0) {
                    break;
                }
            }
            //显示顺序：当前用户帐号，拥有者，其他用户帐号
            userList.add(0, userList.get(curowner));
            // Inserting the owner at the front shifts its old slot right by one, hence
            // remove(curowner + 1). Example: [a,o,b,c] with the owner at 1 becomes [o,a,o,b,c],
            // then [o,a,b,c].
            userList.remove(curowner + 1);
            // When the caller is the owner, the owner move already put it first. A caller after
            // the owner keeps its index; one before it shifted right by one. Continuing the
            // example, a caller at 3 gives [c,o,a,b]; with [c,a,o] the caller at 0 moves from
            // index 1 and the result is [c,o,a].
            if( curindex != curowner ) {
                if( curindex > curowner ) {
                    userList.add(0, userList.get(curindex));
                    userList.remove(curindex + 1);
                } else {
                    userList.add(0, userList.get(curindex + 1));
                    userList.remove(curindex + 2);
                }
            }
        }
        JSONObject json = new JSONObject();
        json.put("list", userList);
        return ResultMsg.success(json);
    }

    /**
     * 更新用户信息
     *
     * @param msgModel
     * @return
     */
    public ResultMsg updateUserInfo(MsgModel msgModel) {
        JSONObject userinfo = new JSONObject(msgModel.getRecData());
        String accessId = msgModel.getAccessId();
        // The target is always the sender: any accessId in the body is overwritten with the
        // envelope's before the update.
        userinfo.put("accessId", accessId);
        //更新用户数据信息
        getAndUpdateUserInfo(userinfo);
        //保存最新用户
        this.saveUsersToFile(false);

        return ResultMsg.success();
    }

    /**
     * 更新多个用户信息
     *
     * @param msgModel
     * @return
     */
    public ResultMsg updateUsersInfo(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // Each element carries its own accessId, so one call can update several users;
        // getAndUpdateUserInfo skips elements whose accessId is unknown.
        JSONArray usersinfo = jsonData.getJSONArray("userInfo");
        if (usersinfo != null) {
            JSONObject userinfo = null;
            Iterator it = usersinfo.iterator();
            while (it.hasNext()) {
                userinfo = (JSONObject) it.next();
                getAndUpdateUserInfo(userinfo);
            }
        }
        //保存最新用户
        this.saveUsersToFile(false);
        return ResultMsg.success();
    }

    /**
     * 更新用户信息
     *
     * @param userinfo
     */
    private void getAndUpdateUserInfo(JSONObject userinfo) {
        String nickName = userinfo.optString("nickName");
        String headImg = userinfo.optString("headImg");
        String weixinId = userinfo.optString("weixinId");
        String accessId = userinfo.optString("accessId");
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        if (userId != null) {
            long cur = System.currentTimeMillis();
            // update_date is always set to the current time; each other column is added only when
            // its value is non-blank, so an empty nickName leaves the stored name unchanged.
            Chain chain = Chain.make("update_date", cur);
            if (StrUtil.isNotBlank(weixinId)) {
                chain.add("wechatId", weixinId);
            }
            if (StrUtil.isNotBlank(headImg)) {
                chain.add("avatar", headImg);
            }
            if (StrUtil.isNotBlank(nickName)) {
                chain.add("user_name", nickName);
            }
            baseDao.updateProperties(chain, Cnd.where("id", "=", userId));
            // Runs only for known users, after the row update, so the cache reflects the new
            // values.
            cacheManager.updateUserCache(userId);
        }
    }

    /**
     * 解绑账号
     *
     * @param msgModel
     * @return
     */
    public ResultMsg unBind(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String opreateCode = jsonData.optString("operateCode");
        if (StrUtil.isEmpty(opreateCode) || !opreateCode.equals(PropertyHelper.operate_code)) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }

        String accessid = jsonData.optString("delAccessId");
        Long delUserId = AccessIdUserIdManager.getUserId(accessid);   //解绑用户id
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());  //执行用户id

        // The caller must be the owner; a correct operate code alone is not enough. Unbinding uses
        // the non-forced path, so the removed user's row and data remain with isAuth false.
        UserEntity owner = baseDao.selectById(userId);
        //执行解绑用户为拥有者才能解绑别的用户
        if (owner != null && owner.getIsOwner()) {
            //清除指定用户数据
            delUserData(delUserId, false);
            //通过设备推送给被解绑用户
            JSONObject data = device2ServerHandService.getDelUserJson(accessid);
            device2ServerHandService.sendPushMsg(data, msgModel.getAccessId());

            //操作后立即上报
            device2ServerHandService.deviceReport();
            //保存最新用户
            this.saveUsersToFile();
        } else {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        return ResultMsg.success();
    }

    /**
     * 是否是设备用户
     *
     * @return
     */
    public boolean isDeviceUser(Long userId) {
        // True whenever a row exists, whether or not it is still authorised.
        UserEntity userEntity = baseDao.selectById(userId);
        return userEntity != null ? true : false;
    }


    /**
     * 上传密码格式判定，保证数据的安全性
     * 密码至少8个字符
     *
     * @param password
     * @return true:符合格式 false:格式错误
     */
    private boolean validPwdFormatter(String password) {
        // The trimmed password must have at least 8 characters; a null value stays null after trim
        // and returns false.
        password = StrUtil.trim(password);
        if (password == null || password.length() == 0 || password.length() < 8) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the external-access deadline only when it is greater than
     * GlobalConstants.MIN_FORMAL_TIMESTAMP; smaller values are logged and the stored deadline is
     * left unchanged. getLong throws when deadTime is missing.
     */
    public void updateExternalExpireDate(JSONObject externalExpire) {
        long deadTime = externalExpire.getLong("deadTime");
        if (deadTime > GlobalConstants.MIN_FORMAL_TIMESTAMP) {
            CacheManager.setDeviceFarExpireDate(deadTime);
        } else {
            log.error("method:updateExternalExpireDate(): 设备外网访问截止时间数据格式错误-->, deadTime: {}" , deadTime);
        }
    }

    /**
     * 是否允许外网访问
     *
     * @return true:允许外网访问 false:不允许外网访问
     */
    public boolean allowExternalNet() {
        // The disable switch overrides any deadline. Otherwise access is allowed up to and
        // including the stored expiry time.
        if ( Yn.Y.getType().equals(PropertyHelper.isDisExtranetAccessOn)) {
            return false;
        }
        return System.currentTimeMillis() <= CacheManager.getExternalExpireDate();
    }

    /**
     * Blocks only requests whose URL contains the configured UPnP IP while extranet access is
     * switched off; with no UPnP IP configured, every request passes.
     */
    public boolean allowExternalNetForNear(String requestUrl) {
        if (Yn.Y.getType().equals(PropertyHelper.isDisExtranetAccessOn) && StrUtil.isNotBlank(PropertyHelper.upnpIp)
                && requestUrl.indexOf(PropertyHelper.upnpIp) >= 0) {
            return false;
        }
        return true;
    }


    /**
     * Same URL test, driven by allowExternalNet, so an expired deadline also blocks requests that
     * arrive through the UPnP address.
     */
    public boolean allowExternalNetForUPNP(String requestUrl) {
        if (!allowExternalNet() && StrUtil.isNotBlank(PropertyHelper.upnpIp)
                && requestUrl.indexOf(PropertyHelper.upnpIp) >= 0) {
            return false;
        }
        return true;
    }


    /**
     * 开源版本更新用户和拥有者信息
     *
     * @param msgModel
     * @return
     */
    public ResultMsg updateUserInfoForOpenVersion(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray userInfo = jsonData.getJSONArray("userInfo");
        for (Object uObj : userInfo) {
            JSONObject elem = (JSONObject) uObj;
            String accessId = elem.getString("accessId");

            String headImg = elem.optString("headImg");
            String nickName = elem.optString("nickName");
            // Users are looked up in the cache by accessId; entries with no cached user are
            // skipped, and getString throws when an element has no accessId.
            UserEntity userEntity = cacheManager.getUser(accessId);
            if (userEntity != null) {
                // A field changes only when the new value is non-blank and differs from the
                // current one; the row is written only if at least one field changed.
                boolean isNickName = StrUtil.isNotBlank(nickName) && !nickName.equals(userEntity.getUserName()) ? true : false;
                boolean isHeadImg = StrUtil.isNotBlank(headImg) && !headImg.equals(userEntity.getAvatar()) ? true : false;
                if (isNickName || isHeadImg) {
                    if (isNickName) {
                        userEntity.setUserName(nickName);
                    }
                    if (isHeadImg) {
                        userEntity.setAvatar(headImg);
                    }
                    // The entity returned by the cache is changed and written to the database;
                    // updateUserCache is not called here.
                    baseDao.update(userEntity);
                    log.info("method:updateUserInfoForOpenVersion():用户信息变化-->原userName:{},avatar:{},更新: {}", userEntity.getUserName(), userEntity.getAvatar(), elem);
                }
            }
        }
        //保存最新用户
        this.saveUsersToFile(false);
        return ResultMsg.success();
    }

    /**
     * 识别到绑定和解绑操作保存设备上的用户
     */
    public void saveUsersToFile() {
        // Bind, unbind and removal paths use this variant, which writes even an empty user list,
        // so a device with no users left overwrites its old backup.
        saveUsersToFile(true);
    }

    /**
     * 识别到绑定和解绑操作保存设备上的用户
     *
     * @param saveWhenEmpty true：用户数据为空时保存 false：用户数据为空时不保存
     */
    public void saveUsersToFile(boolean saveWhenEmpty) {
        List<UserEntity> userEntities = baseDao.queryAll();
        if (userEntities == null || userEntities.size() == 0) {
            // Profile-only updates pass false, so an empty or null table never replaces an
            // existing backup.
            if (!saveWhenEmpty) {
                return;
            }
        }

        // The entities are turned into a JSON array through their getters and encrypted as a
        // single string.
        JSONArray jsonArray = new JSONArray(userEntities);
        String jsonUserStr = jsonArray.toString();
        String encUserStr = SignUtils.encByPBE(jsonUserStr);

        // One copy is written per registered file system. A failure on one is logged and the loop
        // goes on to the others; with no file systems, nothing is written.
        Set<DeviceFileSysEntity> sets = DeviceFileSysService.getFileSysList();
        for (DeviceFileSysEntity fileSysEntity : sets) {
            String userFilePath = fileSysEntity.getRootPath() + FileUtils.USER;
            boolean isSuccess = createCUMEFile(userFileName, userFilePath, encUserStr);
            if (!isSuccess) {
                log.info("保存/更新用户信息到users文件中失败");
            }
        }
    }

    /**
     * 解析获取套件上存储的用户
     *
     * @param file
     * @return
     */
    public static List<UserEntity> getFileUserList(File file) {
        BufferedReader bufferedReader = null;
        StringBuffer descUserStr = null;
        try {
            // Lines are joined without separators, which restores the single string that
            // createCUMEFile wrote.
            Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(reader);
            descUserStr = new StringBuffer();
            String s = null;
            while ((s = bufferedReader.readLine()) != null) {
                descUserStr.append(s);
            }
        } catch (Exception e) {
            log.error("去去用户备份信息失败", e);
            // Any read failure returns null instead of an empty list, so callers must check for
            // null.
            return null;
        } finally {
            IoUtil.close(bufferedReader);
        }
        // Decryption and parsing run outside the try block, so bad content throws instead of
        // returning null.
        JSONArray jsonArray = new JSONArray(SignUtils.descByPBE(descUserStr.toString()));
        List<UserEntity> userEntities = new ArrayList<>();
        for (Object objectEntity : jsonArray) {
            JSONObject jsonData = new JSONObject(objectEntity.toString());
            UserEntity userEntity = new UserEntity();
            // id, createDate and updateDate are read with no null check; a record without any of
            // them makes getLong throw.
            userEntity.setId(jsonData.getLong("id"));
            if (!jsonData.isNull("accessId")) {
                userEntity.setAccessId(jsonData.getString("accessId"));
            }
            if (!jsonData.isNull("userName")) {
                userEntity.setUserName(jsonData.getString("userName"));
            }
            // localName fills account when present, but a non-null account field read later
            // overwrites it.
            if (!jsonData.isNull("localName")) {
                userEntity.setAccount(jsonData.getString("localName"));
            }
            if (!jsonData.isNull("avatar")) {
                userEntity.setAvatar(jsonData.getString("avatar"));
            }
            if (!jsonData.isNull("wechatId")) {
                userEntity.setWechatId(jsonData.getString("wechatId"));
            }
            if (!jsonData.isNull("isAuth")) {
                userEntity.setIsAuth(jsonData.getBoolean("isAuth"));
            }
            if (!jsonData.isNull("isOwner")) {
                userEntity.setIsOwner(jsonData.getBoolean("isOwner"));
            }
            if (!jsonData.isNull("relateId")) {
                userEntity.setRelateId(jsonData.getInt("relateId"));
            }
            if (!jsonData.isNull("accountNum")) {
                userEntity.setAccountNum(jsonData.getInt("accountNum"));
            }
            if (!jsonData.isNull("safetyBox")) {
                userEntity.setSafetyBox(jsonData.getString("safetyBox"));
            }
            if (!jsonData.isNull("email")) {
                userEntity.setEmail(jsonData.getString("email"));
            }
            if (!jsonData.isNull("pwd")) {
                userEntity.setPwd(jsonData.getString("pwd"));
            }
            if (!jsonData.isNull("mobile")) {
                userEntity.setMobile(jsonData.getString("mobile"));
            }
            if (!jsonData.isNull("realName")) {
                userEntity.setRealName(jsonData.getString("realName"));
            }
            if (!jsonData.isNull("gender")) {
                userEntity.setGender(jsonData.getInt("gender"));
            }
            if (!jsonData.isNull("frozenDate")) {
                userEntity.setFrozenDate(jsonData.getLong("frozenDate"));
            }
            if (!jsonData.isNull("externalExpireDate")) {
                userEntity.setExternalExpireDate(jsonData.getLong("externalExpireDate"));
            }
            userEntity.setCreateDate(jsonData.getLong("createDate"));
            userEntity.setUpdateDate(jsonData.getLong("updateDate"));
            if (!jsonData.isNull("account")) {
                userEntity.setAccount(jsonData.getString("account"));
            }
            if (!jsonData.isNull("exteralDevice")) {
                userEntity.setExteralDevice(jsonData.getBoolean("exteralDevice"));
            }
            userEntities.add(userEntity);
        }
        return userEntities;
    }

    /**
     * 创建CUME文件
     *
     * @param fileName    文件名
     * @param filePath    文件路径
     * @param fileContent 文件内容
     * @return 是否创建成功，true：创建成功，false：创建失败
     */
    public static boolean createCUMEFile(String fileName, String filePath, String fileContent) {
        boolean isSuccess = true;
        String fullPath;

        // Joins path and name with exactly one separator. Example on Unix: "/data/u" gives
        // "/data/u/users.cume", and "/data/u/" gives the same.
        if (filePath.endsWith(File.separator)) {
            fullPath = filePath + fileName;
        } else {
            fullPath = filePath + File.separator + fileName;
        }

        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(fullPath);
            // Missing parent folders are created first, so the first backup on a new disk can be
            // written.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so each save fully replaces the
            // previous content.
            Writer write = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            //将文件内容用UTF-8编码并输入缓存流
            bufferedWriter = new BufferedWriter(write);
            bufferedWriter.write(fileContent);
            bufferedWriter.flush();

        } catch (Exception e) {
            // Failures are reported only through the return value; the stack trace goes to
            // standard error, not to the class logger.
            isSuccess = false;
            e.printStackTrace();
        } finally {
           IoUtil.close(bufferedWriter);
        }
        return isSuccess;
    }

    /**
     * 设备用户登录- 根据参数登录（支持cookie，本地帐号密码）
     *
     * @param msgModel
     * @return
     */
    public ResultMsg userLoginDev(MsgModel msgModel) {
        JSONObject params = new JSONObject(msgModel.getRecData());
        String accessId = null;
        int loginType = params.getInt("loginType"); //1:cookie,2:帐号密码
        switch (loginType) {
          case 1:
              String cookie = params.getString("cookie");
              accessId = msgModel.getAccessId();
              //请求服务器验证cookie获取状态
              int code = device2ServerHandService.verifyUserCookie(cookie, accessId);
              // -1000 and -1 are the two rejections handled here; any other code continues with
              // the envelope's accessId to the authorisation check below.
              if (code == -1000) {
                  return ResultMsg.message(ResultCode.USER_LOGIN_REMOTE_COOKIE_ERROR);
              } else if (code == -1) {
                  return ResultMsg.message(ResultCode.USER_LOGIN_PWD_ERROR);
              }
              break;
          case 2:
              String localUser = params.getString("localUser");
              String localPswd = params.getString("localPswd");

              //指定设备帐号密码验证
              UserEntity user = baseDao.selectByAccountAndPwd(localUser, localPswd);
              if (user == null) {
                  return ResultMsg.message(ResultCode.USER_LOGIN_PWD_ERROR);
              }
              // For password login the identity comes from the matched row, not from the envelope.
              accessId = user.getAccessId();
              break;
          default:
              return ResultMsg.message(ResultCode.DATA_ERROR);
      }
        //比对数据库里有没有这个用户
        UserEntity user = cacheManager.getUser(accessId);
        // Both login types end in this check, so a de-authorised user is refused even with valid
        // credentials.
        if (user == null || !user.getIsAuth()) {
            return ResultMsg.message(ResultCode.USER_LOGIN_DENY_ERROR);
        }

        // The cookie is created for the resolved accessId and the client's dtype; a null result is
        // answered as PARAM_ERROR.
        UserCookieVo cookieVo = userTokenService.createCookie(accessId, msgModel.getDtype());
        if (cookieVo == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        //帐号密码登录时，返回userModel和deviceModel
        if (loginType == 2) {
            //获取指定设备拥有者
            UserEntity owner = baseDao.selectOwner();

            cn.hutool.json.JSONObject userModel = new cn.hutool.json.JSONObject();
            userModel.put("userName", user.getUserName());
            userModel.put("avatar", user.getAvatar());
            userModel.put("accessId", user.getAccessId());
            cookieVo.setUserModel(userModel);

            cn.hutool.json.JSONObject deviceModel = new cn.hutool.json.JSONObject();
            deviceModel.set("appCode",GlobalConstants.APPCODE);
            deviceModel.set("accessId",accessId);
            deviceModel.set("localAT",user.getAccount());
            deviceModel.set("deviceId",PropertyHelper.deviceId);
            // 1 marks the owner and 0 any other user, the same values bindUserDevice reads as
            // devicePermission.
            deviceModel.set("devicePermission",user.getIsOwner() ? 1 : 0);
            deviceModel.set("deviceSN",PropertyHelper.deviceSn);
            deviceModel.set("p2p",PropertyHelper.isP2P);
            deviceModel.put("locationIp", CacheManager.getIp());
            deviceModel.set("type",0);
            deviceModel.put("protocol", Integer.valueOf(GlobalConstants.PROTOCOL));
            deviceModel.set("deviceOwnerName",PropertyHelper.deviceName);
            deviceModel.set("ownerAccessId",owner.getAccessId());
            cookieVo.setDeviceModel(deviceModel);
            PortInfoModel portInfoModel = PortUtils.getPortInfos();
            deviceModel.set("portInfo", portInfoModel.getPortInfo());
            deviceModel.set("upnpPortinfo", portInfoModel.getUpnpPortinfo());
        }
        return ResultMsg.success(cookieVo);
    }

    /**
     * 校验cookie
     * @param devCookie
     * @param jsonObject
     * @return
     */
    public boolean validDevCookie(String devCookie,JSONObject jsonObject){
        UserTokenEntity tokenEntity = userTokenService.selectByCookie(devCookie);
        if(tokenEntity == null){
            return false;
        }

        // An expired token is deleted when first seen, so a second call with the same cookie fails
        // at the lookup.
        if(tokenEntity.getExpireTime()<System.currentTimeMillis()){
            userTokenService.deleteByCookie(devCookie);
            return false;
        }

        //sign 验证
        TreeMap<String,Object> params = new TreeMap<>();
        // TreeMap sorts the keys, so values are joined in ascending key order whatever the JSON
        // order, and the keys themselves are not included. Example: {b:2, a:1, sign:x} with app
        // key K hashes the string "12K" with MD5.
        jsonObject.toMap().forEach((key,value)-> params.put(key,value));
        params.remove("sign");
        StringBuilder signBuilder = new StringBuilder();
        params.forEach((key,value)-> signBuilder.append(value));
        String data = signBuilder.append(tokenEntity.getAppKey()).toString();
        String sign = DigestUtil.md5Hex(data.getBytes(StandardCharsets.UTF_8));
        // The hex digests are compared case-insensitively; getString throws when the request has
        // no sign field.
        boolean isValid = sign.equalsIgnoreCase(jsonObject.getString("sign"));
        // Only a valid signature extends the token's expiry, so a request that fails the check
        // does not keep the session alive.
        if(isValid){
            userTokenService.updateTokenExpireTime(tokenEntity);
        }
        return isValid;
    }

    /**
     * nas设置帐号，密码
     * @param msgModel
     * @return
     */
    public ResultMsg userSetLocalAt(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int type = jsonData.getInt("type");
        String localUser;
        String localPswd;
        switch (type) {
            case 0: //0:设置帐号，密码
                localUser = jsonData.getString("localUser");
                localPswd = jsonData.getString("localPswd");   //base64编码
                // Both the account and the decoded password must be 3 to 32 characters long.
                if (!validLocalAT(localUser) || !validLocalAT(Base64.decodeStr(localPswd))) {
                    return ResultMsg.message(ResultCode.DATA_ERROR);
                } else {
                    // The BCrypt hash is computed from the trimmed value as received, which is
                    // still the Base64 text; the decoded form is used only for the length check.
                    baseDao.updateProperties(Chain.make("account", localUser).add("pwd", BCrypt.hashpw(StrUtil.trim(localPswd))), Cnd.where("id", "=", userId));
                }
                break;
            case 1: //1:仅设置密码
                localPswd = jsonData.getString("localPswd");   //base64编码
                if (!validLocalAT(Base64.decodeStr(localPswd))) {
                    return ResultMsg.message(ResultCode.DATA_ERROR);
                }
                baseDao.updateProperties(Chain.make("pwd", BCrypt.hashpw(StrUtil.trim(localPswd))), Cnd.where("id", "=", userId));
                break;
            default:
                // Any type other than 0 or 1 returns PARAM_ERROR without changes.
                return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        // The cache is refreshed after either update, so the cached entity carries the new account
        // and hash.
        cacheManager.updateUserCache(userId);
        return ResultMsg.success();
    }

    /**
     * 本地帐号密码验证
     * @param value 帐号密码
     * @return
     */
    private boolean validLocalAT(String value) {
      // Blank values fail, as do lengths outside LOCALAT_PWD_MIN_LIMIT to LOCALAT_PWD_MAX_LIMIT:
      // "abc" passes, "ab" fails.
      if (StrUtil.isBlank(value) || value.length()>LOCALAT_PWD_MAX_LIMIT || value.length()<LOCALAT_PWD_MIN_LIMIT) {
        return false;
      }
      return true;
    }


    /**
     *  设置上传权限--1.拥有者
     */
    public ResultMsg userSetUploadPermission(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int uploadPermission = jsonData.optInt("uploadPermission");
        long limitCapacity = jsonData.optLong("limitCapacity");
        String accessId = jsonData.optString("accessId");

        // Refuses a negative permission, permission 1 without a positive limitCapacity, or a blank
        // target accessId.
        if (uploadPermission < 0 || (uploadPermission == 1 && limitCapacity <= 0) || StrUtil.isBlank(accessId)) {
            return ResultMsg.message(ResultCode.DEVICE_OPERATE_CODE_ERR);
        }

        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        UserEntity user = baseDao.selectById(userId);

        // Only the owner may change another user's upload permission; anyone else gets FORBID.
        if (user.getIsOwner()) {
            Long updateUserId = AccessIdUserIdManager.getUserId(accessId);
            UserEntity updateUser = baseDao.selectById(updateUserId);
            updateUser.setUploadPermission(uploadPermission);
            // Permission 1 keeps the requested capacity, and any other value resets limitCapacity
            // to 0. Example: uploadPermission 2 with limitCapacity 500 stores 2 and 0.
            if (uploadPermission == 1) {
                updateUser.setLimitCapacity(limitCapacity);
            } else {
                updateUser.setLimitCapacity(0L);
            }
            baseDao.update(updateUser);
            return ResultMsg.success();
        } else {
            return ResultMsg.message(ResultCode.FORBID);
        }
    }

}
