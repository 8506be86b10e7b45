/*
 * Keeps a two-way in-memory cache between access IDs and user IDs, backed by UserDao. Lookups fill
 * it one entry at a time on a miss, while initAll loads every user with an access ID and also
 * refreshes CacheManager's user cache. setUserId and clearUserId always change both maps together
 * so that each one stays the inverse of the other. clearData empties both maps.
 */
package alnenex.pub.modules.sys.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * accessId 和 userId 映射 关系 管理器
 */
public class AccessIdUserIdManager {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(AccessIdUserIdManager.class);

    //accessId / userId
    public static Map<String, Long> accUserIdMap = new ConcurrentHashMap<>();
    /**
     * Reverse of accUserIdMap, holding one access ID per user; the two maps are only updated
     * together through setUserId, clearUserId, initAll and clearData.
     */
    public static Map<Long, String> userIdAccMap = new ConcurrentHashMap<>();



    /**
     * A blank access ID returns null without touching the database. On a cache miss the user is
     * read with selectByAccessId(accessId, null) and cached. When no user is found, null is
     * returned and nothing is cached, so every later lookup of that unknown ID queries the
     * database again.
     */
    public static Long getUserId(String accessId) {
        if (StrUtil.isBlank(accessId)) {
            return null;
        }

        Long userId = accUserIdMap.get(accessId);

        // 从库里获取
        if (userId == null) {
            UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
            UserEntity userEntity = userDao.selectByAccessId(accessId, null);
            if (userEntity != null) {
                // 缓存
                setUserId(accessId, userEntity.getId());
                return userEntity.getId();
            }
        }
        return userId;
    }

    /**
     * Example: user 7 is cached with "a", and setUserId("b", 7) is called. This adds b->7, and the
     * put on the reverse map returns the old "a". The entry a->7 is then removed, so the access ID
     * that was replaced no longer resolves to user 7.
     */
    public static void setUserId(String accessId, Long userId) {
        accUserIdMap.put(accessId,userId);
        String oldAccessId = userIdAccMap.put(userId,accessId);
        if (oldAccessId != null && !oldAccessId.equals(accessId)) {
            // The two-argument remove deletes the old key only while it still maps to this userId,
            // so an access ID already reassigned to another user survives.
            accUserIdMap.remove(oldAccessId, userId);
        }
    }

    public static void clearUserId(Long userId)
    {
        // The access ID has to be read from the reverse map before that entry is removed below;
        // otherwise it could not be found to clear the forward entry.
        String accessId = userIdAccMap.get(userId);
        if (accessId != null && accUserIdMap.containsKey(accessId)){
            accUserIdMap.remove(accessId);
        }

        if (userIdAccMap.containsKey(userId)){
            userIdAccMap.remove(userId);
        }
    }

    /**
     * Existing entries are not cleared first, so this merges into the maps. Users with a blank
     * access ID are logged and left out of both maps, but they are still passed to
     * updateAllUserCache.
     */
    public static void initAll() {
        UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
        List<UserEntity> userEntities = userDao.queryAll();
        for (UserEntity elem : userEntities) {
            if (StrUtil.isNotBlank(elem.getAccessId())) {
                accUserIdMap.put(elem.getAccessId(),elem.getId());
                userIdAccMap.put(elem.getId(),elem.getAccessId());
            } else {
                logger.warn("method:initAll(): 用户从后台添加未绑定设备-->userId:{},userName:{}", elem.getId(), elem.getUserName());
            }
        }
        CacheManager.updateAllUserCache(userEntities);
    }

    public static String getAccessId(Long userId) {
        if(userId == null){
            logger.warn("method:getAccessId(): userId为空");
            return null;
        }


        String accessId = userIdAccMap.get(userId);

        // A blank cached value is treated as a miss. A user whose stored access ID is blank is
        // returned as is but not cached, so the lookup repeats on each call.
        if (StrUtil.isBlank(accessId)) {
            UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
            UserEntity userEntity = userDao.selectById(userId);
            if (userEntity != null) {
                // 缓存
                if (StrUtil.isNotBlank(userEntity.getAccessId())) {
                    setUserId(userEntity.getAccessId(), userEntity.getId());
                }
                return userEntity.getAccessId();
            }
        }
        return accessId;
    }


    public static void clearData() {
        // Both maps are cleared under the accUserIdMap monitor. The other methods here do not take
        // that lock, so it only orders clearData calls against each other.
        synchronized (accUserIdMap) {
            accUserIdMap.clear();
            userIdAccMap.clear();
        }
    }
}
