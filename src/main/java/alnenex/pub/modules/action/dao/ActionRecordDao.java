/*
 * Data access for action_record rows, which log user activity and tie it either to an album
 * through ref_id or to a range of file ids from start_id to end_id. It builds Nutz SQL with named
 * @params, so values are bound as parameters rather than pasted into the text. Feed queries union
 * several branches, one per action_type group, with matching column lists, then sort by newest
 * update_date and page through the given Pager. Count queries union the same branches without
 * paging. Trimming is done in two calls: a getLimit* method finds a cut-off id, then the matching
 * deleteLimit* method removes that id and every older row of the same kind.
 */
package alnenex.pub.modules.action.dao;

import alnenex.common.base.BaseDao;
import alnenex.common.enums.ActionType;
import alnenex.pub.modules.action.entity.ActionRecordEntity;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class ActionRecordDao extends BaseDao<ActionRecordEntity> {

    /**
     * 查询 beginTime 之后最新的一条匹配记录
     * @param userId
     * @param dtype
     * @param actionType
     * @param beginTime
     * @param refId
     * @return
     */
    public ActionRecordEntity selectLastActionEntityByUserAndDtypeAndType(Long userId, Integer dtype, Integer actionType, long beginTime, Long refId) {
        // update_date must be strictly greater than beginTime, so a record stamped exactly at
        // beginTime is not returned.
        Cnd cnd = Cnd.where("user_id", "=", userId).and("dtype", "=", dtype).and("action_type", "=", actionType).and("update_date", ">", beginTime);
        // When refId is null the ref_id filter is left off, so a record with any ref_id can match.
        if (refId!=null){
        	cnd.and("ref_id", "=", refId);
        }
        // Cnd.limit takes a page number and a page size, so (1,1) keeps only the first row.
        // Sorting by id descending makes that first row the newest insert, not the latest
        // update_date.
        cnd.limit(1,1).orderBy("id", "desc");
        return selectByCnd(cnd);
    }

    /**
     * Lists the user's records of every action_type except 2. A record is kept only if at least
     * one file_info row with safety_type 0 has the same dtype, action_type and user and an id
     * inside [start_id, end_id]. Column aliases such as createTime, stId and edId become the map
     * keys.
     */
    public List<Map> getFileActionList(Long userId, Pager pager){
    	Sql sql = Sqls.create("SELECT "
				+ "ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, ar.start_id as stId, end_id as edId,ar.mix FROM action_record ar " +
       				"where  EXISTS(select id from file_info f where  " +
       				"f.safety_type = 0 and f.dtype = ar.dtype and f.action_type = ar.action_type and f.user_id= ar.user_id " +
       				"and f.id >= ar.start_id and f.id <= ar.end_id) and ar.action_type!=2 and ar.user_id = @userId " +
       				"order by ar.update_date desc");
		sql.setParam("userId", userId);
		return queryMapBySql(sql,pager);
    }

	/**
	 * Lists records of action_type 2 joined to their album. A record is shown if the album has
	 * open_type 1, belongs to the user, or has access_ids containing accessId. It also needs at
	 * least one album_relation entry whose add_data_id is this record and whose file has
	 * safety_type 0.
	 */
	public List<Map> getShareActionList(Long userId,String accessId,Pager pager){
		Sql sql = Sqls.create("SELECT "
				+ "ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, al.id as refId, al.name, ar.mix "
				+ "FROM action_record ar join album al on ar.ref_id = al.id " +
         			"where EXISTS (select f.id from album_relation alr join file_info f on f.id = alr.file_id where f.safety_type = 0 and add_data_id =ar.id) and (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2 order by ar.update_date desc");
		// The wildcards turn access_ids into a substring match. A null accessId becomes the text
		// "%null%" through string concatenation.
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		return queryMapBySql(sql,pager);
	}

	public Long getLimitShareRecord(Long userId,int limit){
		// In "limit a,b" the first number skips rows and the second caps how many are read.
		// Example: with limit=100 the newest 100 ids are skipped and the result starts at the
		// 101st newest.
		Sql sql = Sqls.create("select id from action_record where user_id = @userId and action_type = 2 order by id desc limit @limit1,@limit2").setParam("userId", userId).setParam("limit1", limit).setParam("limit2", limit+1);
		// queryForLongBySql gives back one id, the cut-off passed to deleteLimitShareActions.
		return queryForLongBySql(sql);
	}

	public void deleteLimitShareActions(Long userId, Long recordId){
		// Removes the cut-off record and all older action_type 2 rows of this user. When recordId
		// comes from getLimitShareRecord(userId, limit), only the newest `limit` share records
		// remain.
		Sql sql = Sqls.create("delete from action_record where user_id = @userId and action_type = 2 and id <= @recordId ").setParam("userId", userId).setParam("recordId", recordId);
		nutzDao.execute(sql);
	}

	/**None Share i.e. MyFile*/
	public Long getLimitFileRecord(Long userId,int limit){
		// Same cut-off search as getLimitShareRecord, but over every action_type except 2.
		Sql sql = Sqls.create("select id from action_record where user_id = @userId and action_type != 2  order by id desc limit @limit1,@limit2").setParam("userId", userId).setParam("limit1", limit).setParam("limit2", limit+1);
		return queryForLongBySql(sql);
	}

	public void deleteLimitFileActions(Long userId, Long recordId){
		// Pairs with getLimitFileRecord. Rows of action_type 2 are left alone, so share history is
		// trimmed separately.
		Sql sql = Sqls.create("delete from action_record where user_id = @userId and action_type != 2 and id <= @recordId ").setParam("userId", userId).setParam("recordId", recordId);
		nutzDao.execute(sql);
	}

	/**
	 * Counts distinct record ids over five branches. The first is album shares the user can see,
	 * with no check on the album's files. The second is the user's own records of any type but 2,
	 * 9 and 10. The third is type 9 with a public file (is_pri 0) whose share_time equals
	 * start_id, from any owner. The fourth is type 9 with a file_share_relation where the user is
	 * sharer or recipient and create_date equals both start_id and end_id. The fifth is type 10
	 * covering pub_file_info in a group where the user has pub_group_auth.
	 */
	public Long getActionCount(Long userId,String accessId){
		Sql sql = Sqls.create("select count(*) from ("
				+ "SELECT ar.id FROM action_record ar join album al on ar.ref_id = al.id " +
    				"where  (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2 " +
    				"union  SELECT ar.id FROM action_record ar " +
    				"where   ar.action_type!=2 and ar.action_type !=10 and ar.action_type != 9 and ar.user_id = @userId " +
    				"union SELECT ar.id FROM action_record ar where  ar.action_type = 9 and exists (select info.id from file_info info where is_pri = 0 and ar.start_id = info.share_time) " +
					"union  SELECT ar.id FROM action_record ar where  ar.action_type = 9 and exists (select id from file_share_relation sr where (sr.user_id = @userId or shared_user_id  = @userId) and sr.create_date  = ar.start_id and sr.create_date = ar.end_id) " +
					"union  SELECT ar.id FROM action_record ar where  " +
    					"EXISTS(select id from pub_file_info f where  f.dtype = ar.dtype and f.action_type = ar.action_type " +
    					"and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id and   " +
    							"exists( select ga.group_id from pub_group_auth ga where  f.group_id=ga.group_id and ga.user_id = @userId  ) ) and ar.action_type = 10 " +
    				") a");
		// Each named parameter is bound once but can appear in several branches; Nutz fills every
		// occurrence.
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		// UNION drops duplicate ids, so a record matching more than one branch is counted once.
		return queryCountBySql(sql);
	}

	/**
	 * Same five branches as getActionCount, narrowed to the user's own side. Type 9 file matches
	 * need info.user_id to be the user, share relations count only where the user is the sharer,
	 * and type 10 files must belong to the user. The album branch stays unchanged.
	 */
	public Long getMyActionCount(Long userId,String accessId){
		Sql sql = Sqls.create("select count(*) from ( "
				+ "SELECT ar.id FROM action_record ar join album al on ar.ref_id = al.id " +
    				"where  (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2 " +
    				"union  SELECT ar.id FROM action_record ar " +
    				"where   ar.action_type!=2 and ar.action_type !=10 and ar.action_type != 9 and ar.user_id = @userId  " +
    				"union  SELECT ar.id FROM action_record ar where  ar.action_type = 9 and exists (select info.id from file_info info where is_pri = 0 and ar.start_id = info.share_time and info.user_id =@userId) " +
					"union  SELECT ar.id FROM action_record ar where  ar.action_type = 9 and exists (select id from file_share_relation sr where sr.user_id = @userId  and sr.create_date  = ar.start_id and sr.create_date = ar.end_id) " +
					"union  SELECT ar.id FROM action_record ar where  " +
    					"EXISTS(select id from pub_file_info f where  f.dtype = ar.dtype and f.action_type = ar.action_type " +
    					"and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id and f.user_id = @userId and  " +
    							"exists( select ga.group_id from pub_group_auth ga where  f.group_id=ga.group_id and ga.user_id = @userId  ) ) and ar.action_type = 10 " +
    				") a");
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		return queryCountBySql(sql);
	}
	/**
	 * Counts records tied to other people's content. Album shares need a safety_type 0 file not
	 * owned by the user. Type 9 public files must belong to someone else, and share relations
	 * count only where the user is the recipient. Type 10 group files must not be owned by the
	 * user. There is no branch for plain record types, since those are filtered to the user's own.
	 */
	public Long getNotMyActionCount(Long userId,String accessId){
		Sql sql = Sqls.create("select count(1) from ("
				+ "SELECT ar.id FROM action_record ar join album al on ar.ref_id = al.id " +
    				"where  EXISTS (select f.id from album_relation alr join file_info f on f.id = alr.file_id where f.safety_type = 0 and add_data_id =ar.id and f.user_id != @userId ) and (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2 "
    				+ "union  SELECT ar.id FROM action_record ar where  ar.action_type = 9 and exists (select info.id from file_info info where is_pri = 0 and ar.start_id = info.share_time and info.user_id != @userId) " +
					"union  SELECT ar.id FROM action_record ar where  ar.action_type = 9 and exists (select id from file_share_relation sr where ( shared_user_id  = @userId) and sr.create_date  = ar.start_id and sr.create_date = ar.end_id) " +
					"union  SELECT ar.id FROM action_record ar where  " +
    				"EXISTS(select id from pub_file_info f where  f.dtype = ar.dtype and f.action_type = ar.action_type " +
					"and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id and  " +
    					"exists( select ga.group_id from pub_group_auth ga where  f.group_id=ga.group_id and ga.user_id = @userId  ) "+
						"and f.user_id != @userId )  " +
					"and ar.action_type = 10 "
    				+ ") a ");
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		return queryCountBySql(sql);
	}

    public List<Map> getActionList(Long userId, String accessId, Pager pager){
		// Every branch returns the same ten columns in the same order, which UNION needs. Album
		// rows fill refId and name and leave stId and edId null. File-range rows do the reverse,
		// except type 10, which fills all four.
		Sql sql = Sqls.create("select * from ("
				+ "SELECT "
				+ "ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, al.id as refId, al.name, null as stId, null as edId,ar.mix "
				+ "FROM action_record ar join album al on ar.ref_id = al.id where  EXISTS (select f.id from album_relation alr join file_info f on f.id = alr.file_id where f.safety_type = 0 and add_data_id =ar.id) and (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2"
				+ " union "
				+ "SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix "
				+ "FROM action_record ar "
				+ "where  EXISTS(select id from file_info f where f.safety_type = 0 and  f.dtype = ar.dtype and f.action_type = ar.action_type and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id) and  ar.action_type!=2 and ar.action_type !=10 and ar.action_type !=9 and ar.user_id = @userId " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  ar.action_type = 9 and exists (select id from file_info info where is_pri = 0 and ar.start_id = info.share_time) " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  ar.action_type = 9 and exists (select sr.id from file_share_relation  sr  where   (sr.user_id = @userId or shared_user_id  = @userId) and sr.create_date  = ar.start_id and sr.create_date = ar.end_id) " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, (select group_id from pub_file_info where group_id = ar.ref_id  limit 1 offset 0) as refId, " +
						"(select pg.group_name from pub_file_info pf join pub_group pg on pg.id=pf.group_id  where pf.id >= ar.start_id and pf.id <= ar.end_id limit 1 offset 0  ) as name , " +
						" ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  " +
						"EXISTS(select id from pub_file_info f where  f.dtype = ar.dtype and f.action_type = ar.action_type and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id and  " +
						"exists( select ga.group_id from pub_group_auth ga where  f.group_id=ga.group_id and ga.user_id = @userId  ) ) and ar.action_type = 10 " +
						") a  order by createTime desc"
    			);
		// The outer select sorts the union by createTime, newest first, before the Pager cuts out
		// a page.
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		return queryMapBySql(sql,pager);
    }

    /**
     * Personal version of getActionList. Album shares need a safety_type 0 file owned by the user.
     * Type 9 needs the user's own public file or a share the user sent. Type 10 needs a group file
     * the user owns. Unlike getActionList, type 10 refId here comes from the first pub_file_info
     * in the id range.
     */
    public List<Map> getMyActionList(Long userId, String accessId, Pager pager){
		Sql sql = Sqls.create("select * from ( "
				+ "SELECT "
				+ "ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, al.id as refId, al.name, null as stId, null as edId,ar.mix "
				+ "FROM action_record ar join album al on ar.ref_id = al.id where   EXISTS (select f.id from album_relation alr join file_info f on f.id = alr.file_id where f.safety_type = 0 and add_data_id =ar.id and f.user_id = @userId ) and (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2"
				+ " union "
				+ "SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix "
				+ "FROM action_record ar where  EXISTS(select id from file_info f where f.safety_type = 0 and  f.dtype = ar.dtype and f.action_type = ar.action_type and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id) and ar.action_type!=2 and ar.action_type !=10 and ar.action_type != 9 and ar.user_id = @userId" +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  ar.action_type = 9 and exists (select info.id from file_info info where is_pri = 0 and ar.start_id = info.share_time and info.user_id = @userId ) " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  ar.action_type = 9 and exists (select id from file_share_relation sr where sr.user_id = @userId and sr.create_date  = ar.start_id and sr.create_date = ar.end_id  ) " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, (select group_id from pub_file_info where id >= ar.start_id and id <= ar.end_id limit 1 offset 0 ) as refId, " +
						"(select pg.group_name from pub_file_info pf join pub_group pg on pg.id=pf.group_id  where pf.id >= ar.start_id and pf.id <= ar.end_id limit 1 offset 0  ) as name , " +
						" ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  " +
						"EXISTS(select id from pub_file_info f where  f.dtype = ar.dtype and f.action_type = ar.action_type and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id and  " +
						"exists( select ga.group_id from pub_group_auth ga where  f.group_id=ga.group_id and ga.user_id = @userId  ) and f.user_id = @userId ) " +
						"  and ar.action_type = 10 " +
						") a  order by createTime desc"
				);
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		return queryMapBySql(sql,pager);
	}
	/**
	 * Mirror of getMyActionList for other people's content, with the same branch choices as
	 * getNotMyActionCount. It uses the same ten-column layout and sorts newest first. Type 10
	 * refId and name are taken from the first pub_file_info in the record's id range.
	 */
	public List<Map> getOtherActionList(Long userId, String accessId, Pager pager){
		Sql sql = Sqls.create("select * from ( "
				+ "SELECT "
				+ "ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, al.id as refId, al.name, null as stId, null as edId,ar.mix "
				+ "FROM action_record ar join album al on ar.ref_id = al.id where  EXISTS (select f.id from album_relation alr join file_info f on f.id = alr.file_id where f.safety_type = 0 and add_data_id =ar.id and f.user_id != @userId ) and (al.open_type = 1 or al.user_id = @userId or al.access_ids like @accessIds) and ar.action_type=2"
				+ " union "
				+ "SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix "
				+ "FROM action_record ar where  ar.action_type = 9 and exists (select info.id from file_info info where is_pri = 0 and ar.start_id = info.share_time and info.user_id != @userId ) " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, null as refId, null as name , ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  ar.action_type = 9 and exists (select id from file_share_relation sr where  shared_user_id  = @userId and sr.create_date  = ar.start_id and sr.create_date = ar.end_id) " +
						" union " +
						"SELECT ar.id,ar.update_date as createTime, ar.action_type as actionType, ar.dtype, ar.user_id as userId, (select group_id from pub_file_info where id >= ar.start_id and id <= ar.end_id limit 1 offset 0 ) as refId, " +
						"(select pg.group_name from pub_file_info pf join pub_group pg on pg.id=pf.group_id  where pf.id >= ar.start_id and pf.id <= ar.end_id limit 1 offset 0 ) as name , " +
						" ar.start_id as stId, end_id as edId,ar.mix " +
						"FROM action_record ar where  " +
						"EXISTS(select id from pub_file_info f where  f.dtype = ar.dtype and f.action_type = ar.action_type and f.user_id= ar.user_id and f.id >= ar.start_id and f.id <= ar.end_id and  " +
						"exists( select ga.group_id from pub_group_auth ga where  f.group_id=ga.group_id and ga.user_id = @userId  ) and f.user_id != @userId ) " +
						"  and ar.action_type = 10 " +
						") a  order by createTime desc"
				);
		sql.setParam("accessIds","%"+accessId+"%").setParam("userId", userId);
		return queryMapBySql(sql,pager);
	}

	/**删除行为操作*/
	public void deleteByActionType(Long userId, ActionType actionType) {
		// Removes every record of this user with the given type, matched by the enum's getType()
		// code. A null actionType throws NullPointerException before any SQL runs.
		Sql sql = Sqls.create(" delete from action_record where user_id = @userId and action_type = @actionType ").setParam("userId", userId).setParam("actionType", actionType.getType());
		execSQL(sql);
	}

}
