/*
 * Binds the album relation DAO and entity to the shared base service, adding no operations of its
 * own.
 */
package alnenex.pub.modules.files.service;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.entity.AlbumRelationEntity;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class AlbumRelationService extends BaseService<AlbumRelationDao, AlbumRelationEntity>{

}
