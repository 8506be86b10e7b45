/*
 * Exposes only the inherited BaseService operations for label relation records, with no logic of
 * its own.
 */
package alnenex.pub.modules.files.service;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.entity.LabelRelationEntity;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class LabelRelationService extends BaseService<LabelRelationDao, LabelRelationEntity> {
}
