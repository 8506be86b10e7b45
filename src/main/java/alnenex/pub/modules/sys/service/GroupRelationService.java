/*
 * Provides group relation records as an IoC-managed service that declares no members and uses only
 * what BaseService offers.
 */
package alnenex.pub.modules.sys.service;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.sys.dao.GroupRelationDao;
import alnenex.pub.modules.sys.entity.GroupRelationEntity;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class GroupRelationService extends BaseService<GroupRelationDao, GroupRelationEntity> {



}
