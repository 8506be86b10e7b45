/*
 * Queries and clears folder rows in the file_info_recycle table. Listing and counting look only at
 * rows flagged is_recycle_root = 1, and sub-tree reads and deletes match a deletion time together
 * with a parent_ids_path prefix.
 */
package alnenex.pub.modules.files.dao;

import cn.hutool.core.codec.Base62;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.entity.DirInfoRecycleEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class DirInfoRecycleDao extends BaseDao<DirInfoRecycleEntity> {

	/**
	 * Only rows flagged is_recycle_root are counted, so rows not carrying that flag are left out
	 * of the total.
	 */
	public Long getDirCount(Long userId) {
		Sql sql = Sqls.create(
				"select count(1) from file_info_recycle where user_id=@userId and is_recycle_root = 1 and is_file=0 ")
				.setParam("userId", userId);
		return queryCountBySql(sql);
	}

	public List<Map> getDirs(Long userId, Pager pager) {

		// Rows are listed most recently deleted first; del_time is returned as lastModified.
		Sql sql = Sqls.create(
				  "select id,name, 0 as isFile, del_time as lastModified,  create_date as createTime from file_info_recycle " 
				+ "where user_id=@userId and is_recycle_root = 1 and is_file=0 order by del_time desc ")
				.setParam("userId", userId);
		
		return queryMapBySql(sql, pager);
	}

	public List<DirInfoRecycleEntity> querySubInfoByIdsPath(String idsPath, Long delTime) {
		// A row is returned only if its del_time equals delTime and its parent_ids_path starts
		// with idsPath, at any depth.
		Sql sql = Sqls.create(
				"select id,is_file,del_time,is_del,is_recycle_root,name,real_name,parent_id,disk_key,disk_status,parent_path,"
				+ "parent_ids_path,safety_type,is_pri,size,is_collect,label_num,mime_type,file_md5,file_len,file_type,file_doc_type,video_time,ori_date_time,"
				+ "ori_system,user_id,share_time,create_date,update_date,real_path, parent_ids_path "
				+ " from file_info_recycle   where del_time=@delTime and  parent_ids_path like @path ")
				.setParam("path", idsPath + "%").setParam("delTime", delTime);
		return queryEntities(sql);
	}

	public void delByParentIds(String idsPath, Long delTime) {
		// Uses the same filter as querySubInfoByIdsPath, so it removes exactly the rows that
		// method returns for the same arguments.
		Sql sql = Sqls.create(" delete from file_info_recycle  where del_time=@delTime and  parent_ids_path like @path")
				.setParam("path", idsPath + "%").setParam("delTime", delTime);
		execSQL(sql);
	}

	/**
	 * 获取文件夹id和名称的map ; real_path 不为空时取 Base62 编码后的 name，否则取 real_name
	 * 
	 * @param dirIdRealNameMap
	 */
	public void queryDirIdAndRealName(Map<Long, String> dirIdRealNameMap) {
		Sql sql = Sqls.create(" select id, real_name, name, real_path from file_info_recycle where is_file = 0");
		List<DirInfoRecycleEntity> list = queryEntities(sql);
		list.stream().forEach(e -> {
			// Here the name is Base62-encoded when real_path is set, whereas DirInfoDao puts the
			// name into the map as it is.
			if (StrUtil.isNotBlank(e.getRealPath())) {
				String name = Base62.encode(e.getName());
				dirIdRealNameMap.put(e.getId(), name);
			} else {
				dirIdRealNameMap.put(e.getId(), e.getRealName());
			}
		});

	}

	public boolean hasOldData() {

		// Returns true as soon as one recycle row has a null real_path.
		Sql sql = Sqls.create(" select count(1) from file_info_recycle where real_path is null");
		Long cnt = queryCountBySql(sql);
		return cnt > 0;
	}

}
