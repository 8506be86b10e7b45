package alnenex.pub.modules.pubfile.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.pubfile.entity.PubFileInfoEntity;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 公共盘目录信息数据层
 */
@IocBean
public class PubDirInfoDao extends BaseDao<PubFileInfoEntity> {
}
