/*
 * Service for PubGroupAuthEntity rows over PubGroupAuthDao; every operation comes from
 * BaseService.
 */
package alnenex.pub.modules.pubfile.service;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.entity.PubGroupAuthEntity;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class PubGroupAuthService extends BaseService<PubGroupAuthDao, PubGroupAuthEntity> {
}
