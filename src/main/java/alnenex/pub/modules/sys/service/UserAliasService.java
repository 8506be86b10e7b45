/*
 * Creates or updates the alias record that belongs to a pair of user IDs.
 */
package alnenex.pub.modules.sys.service;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.sys.dao.UserAliasDao;
import alnenex.pub.modules.sys.entity.UserAliasEntity;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class UserAliasService extends BaseService<UserAliasDao, UserAliasEntity> {



    public void setUserAlias(String alias, Long modUserId, Long userId){
        // The lookup passes userId first and modUserId second. When a record exists, only its name
        // is changed.
        UserAliasEntity userAlias=baseDao.selectBy(userId,modUserId);
        if(userAlias==null){
            UserAliasEntity aliasInfo=new UserAliasEntity();
            aliasInfo.setName(alias);
            aliasInfo.setUserId(userId);
            aliasInfo.setModUserId(modUserId);
            baseDao.save(aliasInfo);
        }else{
            userAlias.setName(alias);
            baseDao.update(userAlias);
        }

    }




}
