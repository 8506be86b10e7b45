/*
 * Data access for the file_share_relation table, which records which user shared which file with
 * which other user, plus queries over file_info that decide what a user may see: a file is visible
 * when it is public (is_pri = 0) or when a share relation names the user as sharer or recipient.
 * Each query is built as a Nutz Sql, where @name placeholders are bound parameters and $name
 * placeholders are replaced as plain text. Listing methods pass their result maps to
 * FileInfoDao.setFileListOfAccessId, which is fetched from the IoC container, before returning
 * them. Count methods mirror listing methods so callers can page. The update methods backfill
 * columns derived from one table into the other.
 */
package alnenex.pub.modules.files.dao;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.common.components.IocBeanManager;
import alnenex.pub.modules.files.entity.ShareRelationEntity;
import alnenex.pub.modules.shift.vo.ShareRelateVo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * <dl>
 * <dt>虫洞：虫洞共享</dt>
 * </dl>
 *
 */
@IocBean
public class ShareRelationDao extends BaseDao<ShareRelationEntity> {

	/**
	 * 根据文件ID批量删除
	 * 
	 * @param fileIds 要删除的文件ID
	 */
	public void delByFileIds(List<Long> fileIds) {
		// Cnd.where with "in" expands the id list into the clause that replaces $condition, so
		// every relation row of every listed file is removed in one statement.
		Sql sql = Sqls.create("delete from file_share_relation $condition ").setCondition(Cnd.where("file_id", "in", fileIds));
		nutzDao.execute(sql);
	}

	/**
	 * <p>
	 * Title: getShareFileCount
	 * </p>
	 * <p>
	 * Description: 获取所有文件总数
	 * </p>
	 * 
	 * @param userId
	 * @param keyValue
	 * @return
	 */
	public Long getShareFileCount(Long userId, String keyValue) {
		Sql pathCntSql = null;

		// A non-blank keyword selects the subtree search below; otherwise only directly visible
		// files are counted.
		if (StrUtil.isNotBlank(keyValue)) {

			// tmpa holds the visible entries, and tmpb holds every file_info row, each with its
			// full path parent_path||name. A tmpb row matches when its path equals a tmpa entry's
			// path, or when its parent_path begins with that path. That way a visible folder also
			// exposes everything beneath it. Only then is the name filter applied. The keyword is
			// escaped, wrapped in quotes and % wildcards, and substituted as text: "rep" becomes
			// '%rep%'.
			pathCntSql = Sqls.create(
					"select  count(tmpb.id)  from  ( select DISTINCT info.id,info.parent_path,info.name  from file_info info  LEFT JOIN file_share_relation share on info.id = share.file_id   where info.disk_status =1 and info.safety_type=0  and  (info.is_pri =0 or  share.user_id =@userId or share.shared_user_id = @userId )  ) tmpa   "
							+ "join  (select info.id,info.name, info.parent_path||info.name as path, info.parent_path FROM file_info info) tmpb  "
							+ "on tmpa.parent_path || tmpa.name = SUBSTR(tmpb.parent_path,0,LENGTH(tmpa.parent_path ||tmpa.name)+1  )  or tmpa.parent_path || tmpa.name = tmpb.path  "
							+ "where tmpb.name like $name").setVar("name", "'%" + Sqls.escapeFieldValue(keyValue) + "%'").setParam("userId", userId);

		} else {

			// The LEFT JOIN can yield one row per relation of a file, so DISTINCT on info.id keeps
			// a file shared with several users from being counted more than once.
			pathCntSql = Sqls.create(
					"select count(DISTINCT(info.id)) from file_info info  LEFT JOIN file_share_relation share on info.id = share.file_id  where info.disk_status =true and info.safety_type=0   ");
			pathCntSql.appendSourceSql(" and (info.is_pri =0 or share.user_id =@userId or share.shared_user_id = @userId )  ").setParam("userId",
					userId);
		}

		return queryCountBySql(pathCntSql);
	}

	/**
	 * <p>
	 * Title: getShareFiles
	 * </p>
	 * <p>
	 * Description: 获取所有文件信息
	 * </p>
	 * 
	 * @param userId
	 * @param pager
	 * @param keyValue
	 * @param condition
	 * @param isSort
	 * @return
	 */
	public List<Map> getShareFiles(Long userId, Pager pager, String keyValue, int condition, boolean isSort) {

		Sql pathSql = null;

		if (StrUtil.isNotBlank(keyValue)) {

			// Uses the same tmpa/tmpb subtree match as getShareFileCount, so the page and its
			// count use the same visibility rule.
			pathSql = Sqls.create(
					"select  tmpb.id,tmpb.name,tmpb.user_id,tmpb.fileMd5,tmpb.size,tmpb.isFile,tmpb.isCollect,tmpb.createTime, tmpb.lastModified, tmpb.shareTime, tmpb.mime_type, tmpb.filelen   "
							+ "from  (  select DISTINCT info.id,info.parent_path,info.name,info.create_date  from file_info info  LEFT JOIN file_share_relation share on info.id = share.file_id   where info.disk_status =1 and info.safety_type=0  and  (info.is_pri =0 or  share.user_id =@userId or share.shared_user_id = @userId )  ) tmpa   "
							+ "join  (select id,name,user_id, parent_path||name as path, parent_path,file_md5 as fileMd5 , size,  is_file as isFile,  is_collect as isCollect,   create_date as createTime, info.share_time  as shareTime, "
							+ "info.ori_date_time as lastModified,  mime_type as mime_type,  file_len as fileLen  FROM file_info info) tmpb  on tmpa.parent_path || tmpa.name = SUBSTR(tmpb.parent_path,0,LENGTH(tmpa.parent_path ||tmpa.name)+1  )  "
							+ "or tmpa.parent_path || tmpa.name = tmpb.path  where tmpb.name like $name").setVar("name", "'%" + Sqls.escapeFieldValue(keyValue) + "%'").setParam("userId",
									userId);
			// Rows are ordered first by isFile and then by the creation date of the visible
			// ancestor entry, newest first.
			pathSql.appendSourceSql(" ORDER BY tmpb.isFile, tmpa.create_date desc ");

		} else {

			pathSql = Sqls.create(
					"SELECT DISTINCT info.id, info.user_id, info.name, info.file_md5 as fileMd5, info.size, info.is_file as isFile, info.is_collect as isCollect,  info.share_time   as shareTime, info.ori_date_time as lastModified, info.mime_type as mime_type, info.file_len as fileLen  FROM file_info info LEFT JOIN file_share_relation share on info.id = share.file_id  where info.disk_status =true and   info.safety_type=0 ");
			// Unlike the count query, shared access here also requires is_pri = 2.
			pathSql.appendSourceSql(" and (info.is_pri =0 or ( info.is_pri=2 and (share.user_id =@userId or share.shared_user_id = @userId))) ").setParam("userId", userId);
			// sortCnd is text substitution: isSort true gives "asc", false gives "desc".
			pathSql.appendSourceSql(" ORDER BY shareTime  $sortCnd ").setVar("sortCnd", isSort ? "asc" : "desc");

		}

		List<Map> maps = queryMapBySql(pathSql, pager);

		// 查询文件来源
		FileInfoDao fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
		// Runs on the already paged maps, so only the returned rows get their source access id
		// filled in.
		fileInfoDao.setFileListOfAccessId(maps);

		return maps;

	}

	/**
	 * Returns every match in one list without paging. Folders (is_file = 0) are kept whatever
	 * their name, and the keyword filter applies only to files.
	 */
	public List<Map> getShareFiles(Long userId, String keyValue, int condition, boolean isSort) {

		// lastModified prefers the relation's create_date and falls back to info.share_time when
		// the file has no relation row.
		Sql pathSql = Sqls.create(
				"select DISTINCT info.id, info.user_id, info.name, info.file_md5 as fileMd5, info.parent_ids_path as parentIdsPath, info.size, info.is_file as isFile, info.is_collect as isCollect, info.create_date as createTime, "
						+ "case when share.create_date  is null then info.share_time else share.create_date end  as lastModified, info.mime_type as mime_type, info.file_len as fileLen "
						+ "FROM file_info info LEFT JOIN file_share_relation share on info.id = share.file_id  where info.disk_status =true and   info.safety_type=0 and (info.name like $name or info.is_file = 0)");
		pathSql.appendSourceSql(" and (info.is_pri =0 or ( info.is_pri=2 and (share.user_id =@userId or share.shared_user_id = @userId))) ").setParam("userId", userId);
		// The name and sortCnd variables are both set on the Sql after both fragments are
		// appended, since $name sits in the initial text.
		pathSql.appendSourceSql(" ORDER BY info.share_time  $sortCnd").setVar("name", "'%" + Sqls.escapeFieldValue(keyValue) + "%'").setVar("sortCnd", isSort ? "asc" : "desc");

		List<Map> maps = queryMapBySql(pathSql, null);

		// 查询文件来源
		FileInfoDao fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
		fileInfoDao.setFileListOfAccessId(maps);

		return maps;
	}

	/**
	 * Finds files whose name contains keyvalue and whose parent_ids_path starts with any of the
	 * given id paths, that is, files beneath those folders.
	 */
	public List<Map> searchNextByKeyValue(String keyvalue, Set<String> nextIdPaths, Pager pager) {
		Sql sql = Sqls.create("        "
				+ "select id,name,user_id, parent_path||name as path, parent_path,file_md5 as fileMd5 , size,  is_file as isFile,  is_collect as isCollect,   create_date as createTime,  mime_type as mime_type,  file_len as fileLen, parent_ids_path as parentIdsPath  FROM file_info info  ");

		sql.appendSourceSql(" where name like $name").setVar("name", "'%" + Sqls.escapeFieldValue(keyvalue) + "%'");
		sql.appendSourceSql(" and (");
		// i numbers the placeholders so each prefix gets its own variable. For {"1/5/", "1/9/"}
		// the text becomes parent_ids_path like '1/5/%' or parent_ids_path like '1/9/%'. Set order
		// does not change the result.
		int i = 0;
		for (String idpath : nextIdPaths) {
			if (i != 0) {
				sql.appendSourceSql(" or ");
			}
			sql.appendSourceSql(" parent_ids_path like $name" + i).setVar("name" + i, "'" + Sqls.escapeFieldValue(idpath) + "%'");
			i++;
		}
		sql.appendSourceSql(" )");
		List<Map> maps = queryMapBySql(sql, pager);
		FileInfoDao fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
		fileInfoDao.setFileListOfAccessId(maps);
		return maps;
	}

	/**
	 * Counts the rows searchNextByKeyValue would return, using the same name filter and the same
	 * OR chain of prefixes.
	 */
	public Long countNextByKeyValue(String keyvalue, Set<String> nextIdPaths) {
		Sql sql = Sqls.create("        " + "select count(0)  FROM file_info info  ");

		sql.appendSourceSql(" where name like $name").setVar("name", "'%" + Sqls.escapeFieldValue(keyvalue) + "%'");
		sql.appendSourceSql(" and (");
		int i = 0;
		for (String idpath : nextIdPaths) {
			if (i != 0) {
				sql.appendSourceSql(" or ");
			}
			sql.appendSourceSql(" parent_ids_path like $name" + i).setVar("name" + i, "'" + Sqls.escapeFieldValue(idpath) + "%'");
			i++;
		}
		sql.appendSourceSql(" )");

		return queryCountBySql(sql);
	}

	public List<Map> getShareUserInfo(Long userId) {
		// markName is the alias that userId gave the other user, or that user's user_name when no
		// alias exists. The alias subquery is filtered by userId, so aliases made by other users
		// never apply.
		Sql userSql = Sqls.create("SELECT user.access_id as accessId, user.avatar,  case when ua.name is null then user.user_name  else ua.name end markName   FROM sys_user user "
				+ "left join  (SELECT name,mod_user_id from sys_user_alias where user_id = @userId ) ua  on user.id = ua.mod_user_id  where is_auth = 1  ").setParam("userId", userId);
		return queryMapBySql(userSql, null);
	}

	public Long getShareUserCount(Long userId) {
		// Counts distinct owners of files that are public or shared with or by userId. The join to
		// sys_user drops files whose owner row is missing.
		Sql cntSql = Sqls.create(" select  count(DISTINCT info.user_id)  from file_info info  LEFT JOIN file_share_relation share on info.id = share.file_id  join  sys_user user on user.id=info.user_id  "
				+ "where  ( info.is_pri = 0 OR (share.user_id =@userId or share.shared_user_id = @userId )) and info.safety_type = 0 ").setParam("userId", userId);

		return queryCountBySql(cntSql);
	}

	public List<Map> getShareUserList(Long userId, Pager pager) {

		// Each output row is one file owner, grouped by info.user_id. The alias join is limited to
		// aliases defined by userId, and EXISTS checks a file against the relation table without
		// multiplying rows.
		Sql sql = Sqls.create("select  case when ua.name is null then user.user_name else ua.name end markName, user.access_id as accessId ,user.avatar as headImg, count(is_pri != 1) as shareNum  FROM file_info info  JOIN  sys_user user on user.id=info.user_id  LEFT JOIN sys_user_alias ua on user.id=ua.mod_user_id and ua.user_id=@userId  "
				+ "where  info.disk_status =true and info.safety_type = 0 and  (is_pri = 0  or EXISTS(select file_id from file_share_relation sr where (sr.shared_user_id= @userId or sr.user_id=@userId) and sr.file_id = info.id ))   GROUP BY info.user_id  ")
						.setParam("userId", userId);

		return queryMapBySql(sql, pager);
	}

	public List<Map> getUserShareFiles(Long userId, Long shareUserId, Pager pager, boolean isSort) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(
				"SELECT distinct info.id, info.user_id, info.name, info.file_md5 as fileMd5, info.size, info.is_file as isFile, info.is_collect as isCollect, ");
		sqlBuilder.append(
				"  info.share_time  as shareTime, info.share_time  as lastModified ,info.create_date as createTime,info.mime_type as mime_type, info.file_len as fileLen, info.share_time as ctime FROM file_info info left join file_share_relation share on share.file_id = info.id ");
		sqlBuilder.append(" WHERE info.disk_status = true AND info.user_id = @userId ");
		sqlBuilder.append(
				" AND (info.is_pri = 0 or EXISTS ( SELECT sr.file_id FROM file_share_relation sr WHERE sr.file_id = info.id ");

		// With no shareUserId, any relation row for the file qualifies. With one, only files
		// shared to that recipient qualify besides public files.
		if (shareUserId != null) {
			sqlBuilder.append(" and sr.shared_user_id = @shareUserId ");
		}
		sqlBuilder.append("))");

		Sql sql = Sqls.create(sqlBuilder.toString()).setParam("userId", userId);

		// The parameter is bound only when its placeholder was appended above, so the two null
		// checks must stay in step.
		if (shareUserId != null) {
			sql.setParam("shareUserId", shareUserId);
		}
		sql.appendSourceSql(" order by  shareTime $sortCnd ").setVar("sortCnd", isSort ? "asc" : "desc");

		List<Map> maps = queryMapBySql(sql, pager);

		// 查询文件来源
		FileInfoDao fileInfoDao = IocBeanManager.ioc.get(FileInfoDao.class);
		fileInfoDao.setFileListOfAccessId(maps);

		return maps;
	}

	public Long getUserShareFilesCount(Long userId) {
		// Counts userId's own files that are public or have is_pri = 2, counting each file once
		// despite the join.
		Sql sql = Sqls.create(" select  count(distinct info.id)  from file_info info LEFT JOIN file_share_relation share on info.id = share.file_id  "
				+ "where disk_status =true and  info.user_id=@userId and   ( info.is_pri = 0 or info.is_pri =2 ) and info.safety_type = 0 ").setParam("userId", userId);

		return queryCountBySql(sql);
	}

	public ShareRelationEntity isExist(Long userId, Long toUserId, Long fileId) {
		// Looks up the relation for the exact triple sharer, recipient and file; the result is
		// null when no share exists.
		Sql sql = Sqls.create("select id,user_id,shared_user_id,create_date,update_date from file_share_relation "
				+ "where user_id=@userId and shared_user_id=@toUserId and file_id=@fileId ").setParam("userId", userId).setParam("toUserId", toUserId).setParam("fileId", fileId);

		return queryEntity(sql);
	}

	public JSONArray selectShareUsersByFileId(Long userId, Long fileId) {

		StringBuffer userSrtringBuff = new StringBuffer();

		userSrtringBuff.append("SELECT user.access_id,user.avatar,user.user_name,alias.name FROM sys_user user   ");
		userSrtringBuff.append(" LEFT JOIN sys_user_alias alias ON user.id = alias.mod_user_id ");
		userSrtringBuff.append(" INNER JOIN file_share_relation share ON user.id = share.shared_user_id  ");
		userSrtringBuff.append(" WHERE share.user_id = @userId AND share.file_id = @fileId ");
		// Grouping by user.id returns each recipient once, even when several alias or relation
		// rows join to them.
		userSrtringBuff.append(" GROUP BY user.id ");

		Sql sql = Sqls.create(userSrtringBuff.toString()).setParam("userId", userId).setParam("fileId", fileId);

		List<Map> cursor = queryMapBySql(sql, null);

		JSONArray userArray = new JSONArray();
		JSONObject jsonMemb;
		if (cursor != null && cursor.size() > 0) {
			for (Map map : cursor) {
				jsonMemb = new JSONObject();
				jsonMemb.put("accessId", map.get("access_id"));
				jsonMemb.put("headImg", map.get("avatar"));
				// markName takes the user's own user_name when it is non-empty, and falls back to
				// the alias name otherwise.
				String markName = map.get("user_name").toString();
				if (!StrUtil.isEmpty(markName)) {
					jsonMemb.put("markName", markName);
				} else {
					jsonMemb.put("markName", map.get("name"));
				}
				userArray.put(jsonMemb);
			}
		}
		return userArray;
	}

	public void batchSave(List<ShareRelationEntity> relationList) {
		// fastInsert writes the whole list as a batch insert.
		nutzDao.fastInsert(relationList);
	}

	/**
	 * <p>
	 * Title: delByFileId
	 * </p>
	 * <p>
	 * Description: 根据文件id删除文件
	 * </p>
	 * 
	 * @param fileId
	 */
	public void delByFileId(Long fileId) {
		// Removes every relation row of one file through BaseDao.execSQL.
		Sql sql = Sqls.create("delete from file_share_relation where file_id = @fileId").setParam("fileId", fileId);
		execSQL(sql);

	}

	public List<ShareRelateVo> selectAllShareRalateList() {
		// Joins sys_user twice to turn internal user ids into access ids, once for the sharer (u1)
		// and once for the recipient (u2).
		Sql sql = Sqls.create(
				"select sr.id, sr.file_id as fileId, u1.access_id as shareOwnerId, u2.access_id as passiveUserId,sr.create_date as shareTime from file_share_relation sr join sys_user u1 on u1.id = sr.user_id join sys_user u2 on u2.id = sr.shared_user_id");
		return queryVoList(sql,ShareRelateVo.class);
	}

	public void  updateIsFile() {
		// A correlated subquery copies each related file's is_file value onto every relation row.
		Sql sql = Sqls.create(
				"update file_share_relation set  is_file=(select f.is_file from file_info f where f.id = file_id)");
		execSQL(sql);
	}

	public void updateShareTime() {
		// Only files with no share_time are touched. Each takes the create_date of its matching
		// relation row.
		Sql sql = Sqls.create(" update file_info  set share_time=(select create_date " +
				"from file_share_relation where file_info.id =file_share_relation.file_id)  " +
				"where file_info.share_time is null ");
		execSQL(sql);
	}

	/**
	 * @param userId
	 * @param stId
	 * @param edId
	 * @param type: 1所有,2 上传,3收到
	 * @return
	 */
	public long fileCount(Long userId, Long stId, Long edId, int type) {
		// Without edId, stId is compared with file_info.share_time. Type 2 keeps userId's own
		// files, type 3 keeps files of other owners, and type 1 or any other value adds no owner
		// filter.
		if (edId == null) {
			 Sql sql = Sqls.create(" select count(1) from file_info where share_time = @shareTime ").setParam("shareTime", stId);
			switch (type) {
				case 1:
					sql.appendSourceSql(" ");
					break;
				case 2:
					sql.appendSourceSql(" and  user_id = @userId  ").setParam("userId", userId);
					break;
				case 3:
					sql.appendSourceSql(" and user_id != @userId  ").setParam("userId", userId);
					break;
				default:
					break;
			}
			return queryCountBySql(sql);
		}
		// With edId, distinct shared file ids are counted from relation rows whose create_date
		// equals stId. Each case below closes the subquery and adds the alias "a".
		Sql sql = Sqls.create(
				" select count(1) from ( select distinct file_id from  file_share_relation  where  create_date = @stId   ").setParam("userId", userId).setParam("stId", stId).setParam("edId", edId);
		switch (type) {
			case 1:
				// Type 1 counts shares where userId is on either side, type 2 only as sharer, and
				// type 3 only as recipient.
				sql.appendSourceSql(" and (user_id = @userId or shared_user_id = @userId )) a ");
				break;
			case 2:
				sql.appendSourceSql(" and  user_id = @userId  ) a ");
				break;
			case 3:
				sql.appendSourceSql(" and shared_user_id = @userId ) a ");
				break;
			default:
				break;
		}
		sql.setParam("userId", userId).setParam("stId", stId).setParam("edId", edId);
		return queryCountBySql(sql);
	}

	/**
	 * @param userId
	 * @param stId
	 * @param edId
	 * @param pageSize
	 * @param offset
	 * @param type: 1 所有, 2 上传, 3 收到
	 * @return
	 */
	public List<Map> selectFilesByIds(Long userId, Long stId, Long edId, int pageSize, int offset, int type) {

		// Mirrors fileCount without edId but returns a page of file rows. Paging uses bound limit
		// and offset parameters instead of a Pager.
		if (edId == null) {
			Sql sql = Sqls.create(" select info.user_id as userId,  info.id,  info.name, info.file_md5 as fileMd5, info.size, info.is_file as isFile,  info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type, info.file_len as fileLen  from   file_info info where share_time = @shareTime  ").setParam(
					"pageSize", pageSize).setParam("offIdx", offset).setParam("shareTime", stId);
			switch (type) {
				case 1:
					sql.appendSourceSql(" ");
					break;
				case 2:
					sql.appendSourceSql(" and  user_id = @userId  ").setParam("userId", userId);
					break;
				case 3:
					sql.appendSourceSql(" and user_id != @userId  ").setParam("userId", userId);
					break;
				default:
					break;
			}
			// This fragment has no leading space, so it relies on every preceding fragment ending
			// in a space.
			sql.appendSourceSql("order by info.create_date desc limit @pageSize offset @offIdx ");
			return queryMapBySql(sql, null);
		}
		// The relation subquery collects distinct file ids, filtered by the type cases below, and
		// then joins them back to file_info for their details.
		Sql sql = Sqls.create(
				" select info.user_id as userId,  info.id,  info.name, info.file_md5 as fileMd5, info.size, info.is_file as isFile,  info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type, info.file_len as fileLen  from  ( select distinct file_id from  file_share_relation where create_date = @stId and create_date = @edId  ").setParam("userId", userId).setParam(
						"pageSize", pageSize).setParam("offIdx", offset).setParam("stId", stId).setParam("edId", edId);
		switch (type) {
			case 1:
				sql.appendSourceSql(" and (user_id = @userId or shared_user_id = @userId ) ");
				break;
			case 2:
				sql.appendSourceSql(" and  user_id = @userId   ");
				break;
			case 3:
				sql.appendSourceSql(" and shared_user_id = @userId ");
				break;
			default:
				break;
		}
		// Because the join is a LEFT JOIN, a relation whose file row is gone still yields a row
		// with empty file columns. Rows are ordered newest file first before limit and offset
		// apply.
		sql.appendSourceSql(" )a left join file_info info on a.file_id = info.id order by info.create_date desc limit @pageSize offset @offIdx ");
		return queryMapBySql(sql, null);
	}
}
