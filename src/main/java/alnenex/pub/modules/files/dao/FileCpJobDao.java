/*
 * Stores and removes rows of the file_cp_job table per user. The CopyType MOVE_PERSON_TO_PUB type
 * value splits these jobs into two groups, and several methods count or delete by that split.
 * Batch inserts are cut into slices of 500 rows.
 */
package alnenex.pub.modules.files.dao;

import alnenex.common.base.BaseDao;
import alnenex.pub.common.enums.CopyType;
import alnenex.pub.modules.files.entity.FileCpJobEntity;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FileCpJobDao extends BaseDao<FileCpJobEntity> {

	public long countByUserId(Long userId) {
		Sql sql = Sqls.create("select count(0) from file_cp_job where user_id=@userId").setParam("userId", userId);
		return queryCountBySql(sql);
	}

	public List<FileCpJobEntity> selectByUserId(Long userId, Pager pager) {
		return nutzDao.query(entryClass, Cnd.where("user_id", "=", userId), pager);
	}

	public FileCpJobEntity findFirst(Long userId) {
		// limit(1, 1) asks for page 1 with a page size of 1; there is no ORDER BY, so whichever
		// row the database returns first for the user is used.
		return selectByCnd(Cnd.where("user_id", "=", userId).limit(1, 1));
	}

	/**
	 * operationType 1 deletes only the user's MOVE_PERSON_TO_PUB jobs and 0 deletes all of the
	 * user's other jobs; any other value deletes nothing and returns 0.
	 */
	public int deleteByUserId(Long userId, int operationType) {

		int cnt = 0;
		if(operationType == 1) {
			cnt = clear(Cnd.where("user_id", "=", userId).and("type", "=", Integer.valueOf(CopyType.MOVE_PERSON_TO_PUB.getType())));
		}
		if(operationType == 0) {
			cnt = clear(Cnd.where("user_id", "=", userId).and("type", "!=", Integer.valueOf(CopyType.MOVE_PERSON_TO_PUB.getType())));
		}
		return cnt;
	}

    public void deleteByUustr(String uustr) {
		Sql sqls = Sqls.create("delete from file_cp_job where uustr = @uustr").setParam("uustr", uustr);
		execSQL(sqls);
    }

	public void addBatch(List<FileCpJobEntity> list) {
		int limit = 500;
		// Above 500 rows the list is inserted in slices: for 1200 rows the loop runs 1200/500 = 2
		// times, inserting [0,500) and then [500,1200), because the last slice takes the
		// remainder.
		if(list.size() > limit){//批量插入
			for(int i = 0; i< list.size() / limit; i++){
				int flag = list.size() - (i + 1)*limit;
				if(flag >= 0){
					int end = flag >= limit ? (i + 1)*limit : list.size();
					nutzDao.insert(list.subList(i*limit, end));
				}
			}
		}else {
			// 500 rows or fewer go in a single fastInsert call.
			nutzDao.fastInsert(list);
		}
	}

	/**
	 * Deletes MOVE_PERSON_TO_PUB jobs for every user, not only one.
	 */
	public void clearMovePerson2PubJob() {
		Sql sqls = Sqls.create("delete from file_cp_job where type = @type").setParam("type", CopyType.MOVE_PERSON_TO_PUB.getType());

		execSQL(sqls);
	}

	public long countMoveTaskByUserId(Long userId) {
		Sql sql = Sqls.create("select count(0) from file_cp_job where user_id=@userId and type = @type").setParam("userId", userId).setParam("type", CopyType.MOVE_PERSON_TO_PUB.getType());
		return queryCountBySql(sql);
	}
}
