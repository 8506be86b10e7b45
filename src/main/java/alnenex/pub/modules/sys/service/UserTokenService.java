/*
 * Issues and looks up login cookies for each user and cookie type, keeping every token both in the
 * database and in an in-memory map keyed by cookie string. createCookie replaces any existing
 * token for the same user and type in both stores. Lookups fill the map from the database on first
 * use when it is empty. Expiry extensions are made in memory only and are written to the database
 * when the no-argument updateTokenExpireTime runs.
 */
package alnenex.pub.modules.sys.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.sys.dao.UserTokenDao;
import alnenex.pub.modules.sys.entity.UserTokenEntity;
import alnenex.pub.modules.sys.vo.UserCookieVo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class UserTokenService extends BaseService<UserTokenDao, UserTokenEntity> {
    private static final Logger log = LoggerFactory.getLogger(UserTokenService.class);


    public boolean isLegal(Long userId, String nearToken) {
        return baseDao.checkToken(userId, nearToken);
    }

    /**
     * Returns null for a device type that getCookieType doesn't map. The new token expires 7 days
     * from now; appKey is an upper-cased UUID without dashes, and cookie is a lower-case one.
     */
    public UserCookieVo createCookie(String accessId, Integer dtype) {
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // get cookie type
        Integer cookieType = getCookieType(dtype);
        if (cookieType == null) return null;
        // 检查是否已生成
        UserTokenEntity tk = baseDao.selectByUserIdAndType(userId,cookieType);
        if (tk != null) {
            // Deleting the old row and its cache entry keeps a single token per user and type.
            baseDao.delete(tk.getId().longValue());
            // 删除内存中的数据
            tokenCache.remove(tk.getCookie());
        }
        // create a new one
        // 生成appKey，cookie
        String appKey = IdUtil.fastSimpleUUID().toUpperCase();
        String cookie = IdUtil.fastSimpleUUID();
        DateTime offset = DateUtil.offsetDay(new Date(), 7);
        UserTokenEntity userToken = new UserTokenEntity(userId, appKey, cookieType,
                cookie, offset.getTime());
        UserTokenEntity save = baseDao.save(userToken);
        tokenCache.put(save.getCookie(),save);
        return new UserCookieVo(cookie, appKey);
    }

    // 设备类型映射为cookie类型，未知类型返回null
    private Integer getCookieType(int dtype) {
        switch (dtype) {
            case 1:
            case 2:
                return 1;
            case 3:
            case 4:
                return 2;
            case 5:
                return 3;
        }
        return null;
    }

    private Map<String,UserTokenEntity> tokenCache = new ConcurrentHashMap<>();

    /**
     * Puts every stored token into the map, overwriting any entry with the same cookie; cached
     * entries that aren't in the database stay.
     */
    public void load2Cache() {
        List<UserTokenEntity> list = baseDao.queryAll();
        list.forEach(e->{
            UserTokenEntity entity = tokenCache.put(e.getCookie(),e);

        });
    }

    public UserTokenEntity selectByCookie(String devCookie) {
        // An empty map is treated as not yet loaded, so the database is read again whenever no
        // tokens are cached.
        if (tokenCache.size() == 0) {
            load2Cache();
        }
        if (devCookie==null) {
            return null;
        }
        return tokenCache.get(devCookie);
    }


    public void updateTokenExpireTime(UserTokenEntity tokenEntity) {
        if (tokenEntity != null) {
            // Only the cached object changes here; the database keeps the old expiry until the
            // no-argument updateTokenExpireTime runs.
            tokenEntity.setExpireTime(DateUtil.offsetDay(new Date(), 7).getTime());
        }
    }

    public void deleteByCookie(String devCookie) {
        tokenCache.remove(devCookie);
        baseDao.deleteByCookie(devCookie);
    }

    // 将内存中的过期时间写回数据库
    public void updateTokenExpireTime() {
        // Writes each cached token's expiry to the row with the same cookie, one update per entry.
        tokenCache.forEach((cookie,token)-> baseDao.updateProperties(Chain.make("expire_time", token.getExpireTime()), Cnd.where("cookie", "=", token.getCookie())));
    }

    public void deleteByUserId(Long delUserId) {
        // Each of the user's tokens is removed from the map and deleted from the database.
        List<UserTokenEntity> list= baseDao.selectByUserId(delUserId);
        if (!list.isEmpty()) {
            list.forEach(e->{
                tokenCache.remove(e.getCookie());
                baseDao.delete(e);
            });
        }
    }
}
