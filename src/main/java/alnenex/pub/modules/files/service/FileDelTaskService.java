/*
 * Binds the file-deletion task DAO and entity to the shared base service; apart from a logger, it
 * adds nothing of its own.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.files.dao.FileDelTaskDao;
import alnenex.pub.modules.files.entity.FileDelTaskEntity;

import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class FileDelTaskService extends BaseService<FileDelTaskDao, FileDelTaskEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileDelTaskService.class);
}
