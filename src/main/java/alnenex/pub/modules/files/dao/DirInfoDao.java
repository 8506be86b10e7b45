/*
 * Reads folder rows from the file_info table (rows with is_file=0) for one user, disk and parent,
 * and adds counts, paged listings, sub-tree id lookups and byte totals over files. Each method
 * builds its own Nutz Sql text, where @name placeholders are bound as parameters and $name
 * placeholders are pasted in as raw text. Most methods pick live or safe-box rows by comparing
 * safety_type with 0. Descendants are found by prefix LIKE matches on parent_path or
 * parent_ids_path, so a lookup covers the whole sub-tree and not only direct children. All queries
 * go through the BaseDao helpers and nutzDao.
 */
package alnenex.pub.modules.files.dao;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.entity.DirInfoEntity;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class DirInfoDao extends BaseDao<DirInfoEntity> {

	@Inject
	private StorageFilePathBackUtils storageFilePathBackUtils;

	@Inject
	private StorageFileUtils storageFileUtils;

	/**
	 * 目录是否存在
	 **/
	public Boolean isExist(Long userId, int diskKey, Long parentId, String dirName,boolean isSafety){
		// safe_cnd is pasted in as raw SQL text, not bound, so it can only ever be one of the two
		// fixed strings chosen below.
		Sql sql = Sqls.create("select count(1) from file_info where user_id=@userId and disk_key=@diskKey and parent_id=@parentId and name=@name and  $safe_cnd")
				.setParam("userId",userId)
				.setParam("diskKey",diskKey)
				.setParam("parentId",parentId)
				.setParam("name", dirName)
				.setVar("safe_cnd",isSafety?"safety_type!=0":"safety_type=0")
				;
		// Any matching row counts, so duplicate names under the same parent still give true.
		return queryCountBySql(sql)>0;
	}

	/**
	 * 文件夹数量
	 */
	public Long getDirsCount(String keyValue, Long userId, Long parentId , Integer diskKey) {
		// Defaults to the non-safe-box count, the rows with safety_type = 0.
		return getDirsCount(keyValue, userId, parentId, diskKey, false);
	}
	/**
	 * 文件夹数量
	 */
	public Long getDirsCount(String keyValue, Long userId, Long parentId , Integer diskKey, boolean isSafety) {
		Sql sql = Sqls.create("select count(1) from file_info info where info.is_file=0 ");

		// The safe-box branch uses safety_type > 0, while isExist and getDirs use != 0, so rows
		// with a negative safety_type fall only into the != 0 form.
		if(isSafety){
			sql.appendSourceSql(" and  info.safety_type > 0");
		}else{
			sql.appendSourceSql(" and  info.safety_type = 0");
		}

		// Each null filter is left out rather than matched against NULL, so passing null widens
		// the count to every disk, user or parent.
		if (diskKey!=null){
			sql.appendSourceSql(" and  info.disk_key=@diskKey ").setParam("diskKey",diskKey);
		}

		if (userId!= null){
			sql.appendSourceSql(" and info.user_id=@userId ").setParam("userId",userId);
		}

		if (parentId != null) {
			sql.appendSourceSql(" and  info.parent_id=@parentId ").setParam("parentId",parentId);
		}

		// The keyword is matched as a substring by wrapping it in %, so "doc" also matches
		// "mydocs"; a blank keyword adds no name filter.
		if (StrUtil.isNotBlank(keyValue)) {
			sql.appendSourceSql(" and info.name like @keyValue").setParam("keyValue","%" + keyValue + "%");
		}
		return queryCountBySql(sql);
	}

	/**
	 * 查询文件夹
	 * @param userId 用户唯一标识
	 * @param parentId 父目录唯一标识
	 * @param keyValue 关键字
	 * @param pager 分页参数
	 * @param diskKey 磁盘盘符
	 * @return
	 */
	public List<Map> getDirs(Long userId,Long parentId,String keyValue, Integer diskKey, Boolean isSafeBox, Pager pager) {
		// Only rows with disk_status true are listed, and update_date is returned as lastModified;
		// isFile and isCollect are constant 0 because only folders are selected.
		Sql sql = Sqls.create("select info.id, info.name,info.parent_id as parentId, 0 as isFile, 0 as isCollect, info.update_date as lastModified, info.create_date as createTime, info.is_pri as publicType  from file_info info  where info.disk_status =true ");

		if (diskKey != null) {
			sql.appendSourceSql(" and  info.disk_key=@diskKey ").setParam("diskKey", diskKey);
		}
		if (userId != null) {
			sql.appendSourceSql(" and info.user_id=@userId ").setParam("userId", userId);
		}
		if (parentId != null) {
			sql.appendSourceSql(" and  info.parent_id=@parentId ").setParam("parentId", parentId);
		}
		// A null isSafeBox leaves safety_type unfiltered, so both safe-box and ordinary folders
		// are returned.
		if (isSafeBox != null){
			sql.appendSourceSql(" and  info.safety_type $isSafety 0 ").setVar("isSafety",isSafeBox?"!=":"=");
		}

		sql.appendSourceSql(" and   info.is_file=0  ");

		if (StrUtil.isNotBlank(keyValue)) {
			sql.appendSourceSql(" and info.name like @keyValue").setParam("keyValue","%" + keyValue + "%");
		}
		// Newest first; pager then limits this ordered result to one page.
		sql.appendSourceSql(" ORDER BY info.create_date desc");
		return queryMapBySql(sql,pager);
	}

	/**
	 * 查询文件夹
	 * @param userId 用户唯一标识
	 * @param parentId 父目录唯一标识
	 * @param keyValue 关键字
	 * @param pager 分页参数
	 * @param diskKey 磁盘盘符
	 * @return
	 */
	public List<Map> getDirs(Long userId,Long parentId,String keyValue, Integer diskKey, Boolean isSafeBox, Pager pager, Integer condition, Boolean isSort) {
		// Unlike the overload above, lastModified here comes from ori_date_time rather than
		// update_date.
		Sql sql = Sqls.create("select info.id, info.name,info.parent_id as parentId, 0 as isFile, 0 as isCollect, info.ori_date_time as lastModified, info.create_date as createTime, info.is_pri as publicType  from file_info info  where info.disk_status =true ");

		if (diskKey != null) {
			sql.appendSourceSql(" and  info.disk_key=@diskKey ").setParam("diskKey", diskKey);
		}
		if (userId != null) {
			sql.appendSourceSql(" and info.user_id=@userId ").setParam("userId", userId);
		}
		if (parentId != null) {
			sql.appendSourceSql(" and  info.parent_id=@parentId ").setParam("parentId", parentId);
		}
		if (isSafeBox != null){
			sql.appendSourceSql(" and  info.safety_type $isSafety 0 ").setVar("isSafety",isSafeBox?"!=":"=");
		}

		sql.appendSourceSql(" and   info.is_file=0  ");

		if (StrUtil.isNotBlank(keyValue)) {
			sql.appendSourceSql(" and info.name like @keyValue").setParam("keyValue","%" + keyValue + "%");
		}

		// condition and isSort must be non-null, since the switch and the ternary below unbox
		// them; condition 2 sorts by create_date, 3 by ori_date_time, and any other value by name.
		switch (condition){
			case 2:
				sql.appendSourceSql(" ORDER BY info.create_date ");
				break;
			case 3:
				sql.appendSourceSql(" ORDER BY info.ori_date_time  ");
				break;
			default:
				sql.appendSourceSql(" ORDER BY info.name ");
				break;
		}
		// isSort true gives ascending order, false descending; it applies only to the single sort
		// column chosen above.
		sql.appendSourceSql(" $sortCnd ").setVar("sortCnd",isSort ?"asc":"desc");
		return queryMapBySql(sql,pager);
	}

	/**
	 * Looks up one folder by name under a parent; when isSafety is true the disk key is not part
	 * of the match.
	 */
	public DirInfoEntity selectByParams(String name, Long parentId, Long userId , Integer diskKey, boolean isSafety) {
		Cnd cnd;
		// Inside each branch the inner ternary is fixed, so the safe-box branch always uses "!="
		// and the other branch always uses "=".
		if (isSafety){
			cnd = Cnd.where("user_id","=", userId)
					.and("parent_id","=", parentId)
					.and("safety_type",isSafety?"!=":"=",0)
					.and("name", "=", name);
		}else {
			cnd = Cnd.where("disk_key","=",diskKey)
					.and("user_id","=", userId)
					.and("parent_id","=", parentId)
					.and("safety_type",isSafety?"!=":"=",0)
					.and("name", "=", name);
		}
		return nutzDao.fetch(entryClass, cnd);
	}

	/**
	 * Same lookup as above but keyed by the parent's path text instead of its id, and the disk key
	 * is always part of the match.
	 */
	public DirInfoEntity selectByParams(String name, String parentPath, Long userId , Integer diskKey , boolean isSafety) {

		return nutzDao.fetch(entryClass, Cnd.where("user_id","=", userId).and("disk_key","=",diskKey).and("name", "=", name)
				.and("parent_path", "=", parentPath)
				.and("safety_type", !isSafety ? "=" : "!=", 0)
		);
	}

	/**
	 * 查询所有子文件夹或者所有子文件的唯一标识
	 * @param path 父目录路径
	 * @param isFile 是否是文件 true  查询所有子文件， false  查询所有子文件夹
	 * @param diskKey 磁盘盘符
	 * @param userId 用户唯一标识
	 * @return
	 */
	public List<Long> queryAllSubDirInfoIds(String path, Boolean isFile, Integer diskKey,Long userId, boolean isSafety) {
		// Only rows with disk_status true are returned.
		Sql sql = Sqls.create(" select info.id from file_info info  where info.disk_status = true ");
		if (diskKey != null){
			sql.appendSourceSql(" and info.disk_key=@diskKey").setParam("diskKey",diskKey);
		}
		sql.appendSourceSql(" and user_id=@userId ").setParam("userId",userId);
		if (isFile!= null){
			// A null isFile drops this filter, so both files and folders under the path are
			// returned.
			sql.appendSourceSql(" and info.is_file=@isFile ").setParam("isFile",isFile?1:0);
		}
		// The path prefix match reaches every depth below path: for path "/a", rows with
		// parent_path "/a" and "/a/b/c" both match.
		sql.appendSourceSql("  and safety_type $safeCnd 0  and info.parent_path like @path  ")
				.setParam("path", path + "%")
				.setVar("safeCnd",isSafety?"!=":"=");
		return queryLongListBySql(sql);
	}

	public List<DirInfoEntity> querySubInfoByIdsPath(String parentIdsPath){
		// A lone separator would make the pattern the separator followed by %, which matches every
		// row whose ids path starts with it; Hutool's Assert throws IllegalArgumentException in
		// that case.
		Assert.isTrue(!File.separator.equals(parentIdsPath));
		Sql sql = Sqls.create("select info.* from file_info info where   info.parent_ids_path like @path ").setParam("path", parentIdsPath + "%");
		return queryEntities(sql);
	}

	/**
	 * 计算某个路径下所有匹配关键字的文件夹总数
	 */
	public Long getDirsCount(String keyValue, Long userId, String parentPath , Integer diskKey) {
		// userId is bound here before its placeholder is appended below; Nutz binds parameters by
		// name, so the order of these calls does not matter.
		Sql sql = Sqls.create("select count(1) from file_info where disk_status =true ")
				.setParam("userId",userId)
				;
		if (diskKey != null){
			sql.appendSourceSql("  and disk_key=@diskKey  ").setParam("diskKey",diskKey);
		}
		// Always limited to non-safe-box folders, and the keyword is always applied.
		sql.appendSourceSql(" and user_id=@userId  and is_file=0 and safety_type=0 and name like @keyValue")
				.setParam("keyValue","%" + keyValue + "%");
		// A blank parentPath counts matches across the whole disk instead of under one path.
		if (StrUtil.isNotBlank(parentPath)) {
			sql.appendSourceSql(" and parent_path like @parentPath").setParam("parentPath", parentPath + "%");
		}

		return queryCountBySql(sql);
	}

	/**
	 * 查询文件夹,不包含保险柜
	 * @param userId
	 * @param keyValue
	 * @param pager
	 * @return
	 */
	public List<Map> getDirs(Long userId, String keyValue, String path, Pager pager, Integer diskKey) {
		// The keyword goes through Sqls.escapeFieldValue before being wrapped in %; there is no
		// disk_status filter and no ORDER BY here.
		Sql sql = Sqls.create("select info.id, info.name,info.parent_id as parentId, 0 as isFile, 0 as isCollect, info.update_date as lastModified, info.create_date as createTime, info.is_pri as publicType  from file_info info  where  info.user_id=@userId and info.is_file=0 and info.safety_type=0 and name like @keyValue ")
				.setParam("userId",userId)
				.setParam("keyValue","%"+Sqls.escapeFieldValue(keyValue)+"%")
				;
		if (diskKey != null){
			sql.appendSourceSql("  and info.disk_key=@diskKey  ").setParam("diskKey",diskKey);
		}
		if (StrUtil.isNotBlank(path)) {
			sql.appendSourceSql(" and parent_path like @path").setParam("path", path + "%");
		}
		return queryMapBySql(sql,pager);
	}

	public long selectDirSize(String parentIdsPath, Integer diskKey, Long userId) {
		// Adds up file_len for files only (is_file = 1) anywhere under the given ids path, giving
		// the folder's total byte size.
		Sql sql = Sqls.create("select sum(file_len) from file_info where disk_key = @diskKey and user_id = @userId and is_file = 1 and parent_ids_path like @keyValue")
				.setParam("diskKey", diskKey)
				.setParam("userId", userId)
				.setParam("keyValue", parentIdsPath + "%")
				;
		return queryCountBySql(sql);
	}

	/**
	 * 拿到指定用户在指定目录下的指定 md5 和文件类型的文件 id
	 * @param file_md5
	 * @param userId
	 * @param selectType
	 * @param diskKey
	 * @param isSafety
	 * @param dirIds
	 * @param filePager
	 * @return
	 */
	public List<Long> queryIds(String file_md5, Long userId, int selectType, int diskKey, boolean isSafety, List<Long> dirIds, Pager filePager) {
		// $condition expands to the WHERE parent_id IN (...) clause built from dirIds, which is
		// why the remaining filters start with "and".
		Sql sql = Sqls.create(" select id from file_info  $condition and user_id=@userId and disk_key=@diskKey and safety_type = 0 and file_md5=@fileMd5 and file_type=@fileType ")
				.setCondition(Cnd.where("parent_id","in",dirIds))
				.setParam("userId",userId)
				.setParam("diskKey",diskKey)
				.setParam("fileMd5",file_md5)
				.setParam("fileType",selectType)
				;
		return queryLongListBySql(sql,filePager);
	}

	/**
	 * Counts folders that sit directly under one parent; each null argument drops its filter.
	 */
	public Long getDirsCount(Long userId, Long parentId, Integer diskKey, boolean isSafeBox) {
		Sql sql = Sqls.create(" select count(1) from file_info where is_file=0  ");
		if (parentId != null){
			sql.appendSourceSql(" and parent_id =@parentId").setParam("parentId", parentId);
		}
		if (diskKey!=null){
			sql.appendSourceSql(" and disk_key=@diskKey").setParam("diskKey",diskKey);
		}

		if (userId!=null){
			sql.appendSourceSql(" and user_id= @userId").setParam("userId",userId);
		}
		sql.appendSourceSql(" and safety_type $safetyCnd 0").setVar("safetyCnd",isSafeBox?"!=":"=");

		return queryCountBySql(sql);
	}

	/**
	 * Adds live file bytes to bytes held in the recycle table, so deleted files still count as
	 * used; a null diskKey totals every disk.
	 */
	public long getUsedSpaceIncludeDel(Integer diskKey) {
			Sql sql = Sqls.create("select sum(file_len) from file_info  where is_file=1 ");

		if (diskKey!=null){
			sql.appendSourceSql(" and disk_key=@diskKey").setParam("diskKey",diskKey);
		}

			Sql delSql = Sqls.create("select sum(file_len) from file_info_recycle  where is_file=1 ");
		if (diskKey!=null){
			delSql.appendSourceSql(" and disk_key=@diskKey").setParam("diskKey",diskKey);
		}
			return queryCountBySql(sql) + queryCountBySql(delSql);
	}

	/**
	 * Same total as above, per user and across all disks.
	 */
	public long getUsedSpaceByUserId(Long userId) {
		Sql sql = Sqls.create("select sum(file_len) from file_info  where is_file=1 and user_id=@userId ").setParam("userId",userId);

		Sql delSql = Sqls.create("select sum(file_len) from file_info_recycle  where is_file=1 and user_id=@userId").setParam("userId",userId);

		return queryCountBySql(sql) + queryCountBySql(delSql);
	}

	/**
	 * 获取文件夹id和名称的map ;
	 * real_path 不为空时取 name，否则取 real_name
	 * @param dirIdRealNameMap
	 */
	public void queryDirIdAndRealName(Map<Long, String> dirIdRealNameMap) {
		// Reads every folder of every user with no filter, and fills the caller's map in place
		// keyed by folder id.
		Sql sql = Sqls.create(" select id, real_name, name,real_path from file_info where is_file = 0");
		List<DirInfoEntity> list = queryEntities(sql);
		list.stream().forEach(e -> {
			// A folder with a non-blank real_path maps to its name; otherwise it maps to
			// real_name.
			if (StrUtil.isNotBlank(e.getRealPath())){
				dirIdRealNameMap.put(e.getId(), e.getName());
			}else {
				dirIdRealNameMap.put(e.getId(), e.getRealName());
			}
		});

	}
}
