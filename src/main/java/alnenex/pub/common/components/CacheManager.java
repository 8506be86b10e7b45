/*
 * Keeps process-wide caches of users, the device owner, the local IP and disk info in static
 * fields, so every instance and static caller shares them. User lookups try the cache first, fall
 * back to UserDao and write the result back. User writes also update AccessIdUserIdManager, which
 * getUser(String) relies on to turn an access id into a user id. IP and disk data sit in
 * commonCache under CacheKeys and are refreshed by updateCommonCache.
 */
package alnenex.pub.common.components;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.modules.device.service.DeviceService;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class CacheManager {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(CacheManager.class);
    @Inject
    UserDao userDao;

    /**
     * Keyed by user id. ConcurrentHashMap rejects null keys and values, so putting a user with a
     * null id throws.
     */
    private static Map<Long, UserEntity> userInfosCache = new ConcurrentHashMap<>(); // 用户信息缓存

    private static ConcurrentHashMap<String,Object> commonCache = new ConcurrentHashMap<>();

    /**
     * Changed whenever a cached user has isOwner true. updateAllUserCache does not reset it, so a
     * list with no owner keeps the previous one.
     */
    private static UserEntity ownerUserInfo; //主用户信息

    /**
     * 更新所有用户信息
     */
    public static void updateAllUserCache(List<UserEntity> userEntities) {
        // getIsOwner is unboxed in the condition, so a user with a null isOwner throws partway
        // through the refill.
        userInfosCache.clear();
        userEntities.stream().forEach(elem-> {
            userInfosCache.put(elem.getId(), elem);
            if (elem.getIsOwner()) { //主用户
                ownerUserInfo = elem;
            }
});
    }

    /**
     * 设备所有者用户信息
     */
    public static UserEntity getDeviceOwnerUserInfo() {
        return ownerUserInfo;
    }

    /**
     * 保存用户缓存详情
     */
    public void updateUserCache(Long userId) {
        if (userId == null) {
            logger.error("method:updateUserInfosCache(): 用户id不能为空");
            return;
        }
        UserEntity userEntity = userDao.selectById(userId);
        if (userEntity == null) {
            logger.error("method:updateUserInfosCache(): 用户不存在-->userId:{}", userId);
            return;
        }
        if (userEntity.getIsOwner()) { //主用户
            ownerUserInfo = userEntity;
        }
        userInfosCache.put(userId, userEntity);
        // Keeps the access-id mapping in step with the cache so getUser(String) can find this
        // user.
        AccessIdUserIdManager.setUserId(userEntity.getAccessId(), userEntity.getId());
    }

    /**
     * 删除用户缓存详情
     */
    public void delUserCache(Long userId) {
        if (userId == null) {
            logger.error("method:delUserCache(): 用户id不能为空");
            return;
        }
        userInfosCache.remove(userId);
        AccessIdUserIdManager.clearUserId(userId);
    }

    /**
     * 获取用户缓存详情
     */
    public UserEntity getUser(Long userId) {
        if (userId == null) {
            return null;
        }
        UserEntity userEntity = userInfosCache.get(userId);
        if (userEntity == null) {
            userEntity = userDao.selectById(userId);
        }
        if (userEntity == null ) {
            logger.error("method:getUser(): 获取用户信息为空-->userId: {}",userId);
            return null;
        }
        // Also runs on a cache hit. Unlike updateUserCache, it changes neither ownerUserInfo nor
        // the access-id mapping.
        userInfosCache.put(userId, userEntity);
        return userEntity;
    }

    public void setUser(UserEntity user) {
        userInfosCache.put(user.getId(), user);
        AccessIdUserIdManager.setUserId(user.getAccessId(),user.getId());
    }

    /**
     * If getUserId gives null, the Long overload returns null without querying the database.
     */
    public UserEntity getUser(String accessId) {
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        return getUser(userId);
    }



    public static void setDeviceFarExpireDate(Long expireDate) {
        deviceFarExpire = expireDate;
    }
    /**
     * Starts at 0 until set, and volatile makes a new value visible to other threads. The getter
     * unboxes it, so storing null would make getExternalExpireDate throw.
     */
    private static volatile Long deviceFarExpire = 0L;				//远程访问存留时间
    public static long getExternalExpireDate() {
        return deviceFarExpire;
    }




    /**
     * 更新磁盘信息
     */
    public static void updateDiskListInfo() {
        DeviceService deviceService = IocBeanManager.ioc.get(DeviceService.class);
        JSONObject diskListInfo = deviceService.getDiskListInfo();
        commonCache.put(CacheKeys.DISK_LIST_INFO,diskListInfo);
    }

    /**
     * 获取IP
     */
    public static String getIp() {
        // The first call resolves and stores the IP, and later calls reuse it until updateIp
        // replaces it. A null address cannot be stored, because ConcurrentHashMap.put rejects
        // null.
        Object res = commonCache.get(CacheKeys.IP);
        if (res == null) {
            String ip = DeviceInfoUtil.getLocalIpAddress(null);
            commonCache.put(CacheKeys.IP ,ip);
            return ip;
        }
        return (String) res;
    }

    /**
     * Returns {ip, port}. A non-blank ip is returned with the HTTP port. A blank ip is resolved
     * toward remoteIp, and the UPnP port is used when remoteIp equals upnpIp; if the ip is still
     * blank, the cached IP is used. Example: ip "" with remoteIp equal to upnpIp gives the
     * resolved address and upnpPort.
     */
    public static String[] getIp(String ip,String remoteIp){
        String[] ipport = new String[2];
        String port = PropertyHelper.http_port.toString();
        if (StrUtil.isBlank(ip)) {
            if (StrUtil.isNotBlank(remoteIp)) {
                ip = DeviceInfoUtil.getLocalIpAddress(remoteIp);
                if(remoteIp.equals(PropertyHelper.upnpIp)){
                    port =  PropertyHelper.upnpPort.toString();
                }
            }
            if (StrUtil.isBlank(ip)) {
                ip = CacheManager.getIp();
            }
        }
        ipport[0] = ip;
        ipport[1] = port;
        return ipport;
    }
    /**
     * 更新IP
     */
    public static void updateIp() {
        String ip = DeviceInfoUtil.getLocalIpAddress(null);
        commonCache.put(CacheKeys.IP ,ip);
    }

    /**
     * 更新通用缓存数据
     */
    public  void updateCommonCache(){
        updateDiskListInfo();
        updateIp();
    }

    /**
     * Resets all user state together: the id map, the owner and the access-id mapping. commonCache
     * is left as it is.
     */
    public synchronized void clearUserCache() {
        userInfosCache.clear();
        ownerUserInfo = null;
        AccessIdUserIdManager.clearData();
    }

    /**
     * String keys into commonCache.
     */
    interface CacheKeys{
        String DISK_LIST_INFO = "DiskListInfo";
        String IP = "ip";
    }
}
