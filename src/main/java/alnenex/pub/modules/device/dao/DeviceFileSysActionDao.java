/*
 * Persistence access for DeviceFileSysActionEntity rows, relying entirely on the generic
 * operations inherited from BaseDao.
 */
package alnenex.pub.modules.device.dao;

import ch.qos.logback.classic.Logger;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.device.entity.DeviceFileSysActionEntity;

import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 文件系统操作dao
 */
@IocBean
public class DeviceFileSysActionDao extends BaseDao<DeviceFileSysActionEntity> {

    private static final Logger logger  = (Logger) LoggerFactory.getLogger(DeviceFileSysActionDao.class);
}
