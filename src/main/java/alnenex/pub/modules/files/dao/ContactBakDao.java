/*
 * Reads contact backup records from contact_bak_data through BaseDao helpers and the Nutz Cnd and
 * Sql APIs. It returns the latest upload for a user and type, records matching a user and file
 * MD5, a per-user count, and an export of records with the owner's access_id.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.ContactBakEntity;
import alnenex.pub.modules.shift.vo.ContactVo;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class ContactBakDao extends BaseDao<ContactBakEntity> {

	/**
	 * 获取用户最后一次上传记录
	 */
	public ContactBakEntity getLastRecord(Long userId, int type) {
		
		// fetch returns the first row in create_date descending order, which is the newest record,
		// or null when the user has none of that type.
		return (ContactBakEntity) nutzDao.fetch(this.entryClass, Cnd.where("user_id","=",userId).and("type", "=", type).desc("create_date"));
	}

	/**
	 * 根据用户及md5 获取重复文件
	 */
	public List<ContactBakEntity> getByUserIdAndMd5(Long userId, String fileMd5) {
		return this.query(Cnd.where("file_md5", "=", fileMd5).and("user_id", "=", userId));
	}

	public int selectCnt(Long userId) {
		Sql sql = Sqls.create(" select count(1) from contact_bak_data where user_id=@userId ").setParam("userId", userId);
		return queryCountBySql(sql).intValue();
	}

	public List<ContactVo> selectAllContactList(Long id) {
		// Only records whose id is greater than the given id are returned, each joined with the
		// owner's access_id.
		Sql sql = Sqls.create("select bk.id,bk.file_name as name,bk.file_md5 as fileMd5,u.access_id as owner,bk.num,bk.create_date as createTime from contact_bak_data bk " +
				"                     join sys_user u on u.id = bk.user_id where bk.id > @id").setParam("id",id);
		return queryVoList(sql, ContactVo.class);
	}
}
