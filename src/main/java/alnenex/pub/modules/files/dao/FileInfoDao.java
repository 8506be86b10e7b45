/*
 * Stores and queries rows of the file_info table through the Nutz DAO: lookups by folder and name,
 * filtered counts and paged listings, per-day grouping, storage totals, label counters, and bulk
 * updates or deletes by id, disk or path. Most list queries build SQL text step by step, adding
 * one clause for each non-null filter. Values go in as bound @ parameters, while sort directions,
 * column names and LIKE patterns go in as $ variables, which are pasted into the text. Each count
 * method applies the same filters as its matching listing, so a page count and the rows it pages
 * over stay consistent. Every map-returning listing that selects user_id unaliased passes through
 * setFileListOfAccessId, which adds an owner access id to each row.
 */
package alnenex.pub.modules.files.dao;

import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseDao;
import alnenex.common.base.BasePage;
import alnenex.common.enums.FileType;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Registered as an IoC bean. The nutzDao and entryClass fields and the queryMapBySql,
 * queryCountBySql and execSQL helpers used below come from the base class.
 */
@IocBean
public class FileInfoDao extends BaseDao<FileInfoEntity> {

    /**
     * Delegates to the Nutz getMaxId for the entity's table, giving the largest id currently
     * stored.
     */
    public int getMaxId() {
        return nutzDao.getMaxId(FileInfoEntity.class);
    }

    /**
     * Finds one entry by owner, parent folder id and name. Vault entries (safety_type != 0) are
     * matched on every disk, while ordinary entries (safety_type = 0) must also match diskKey.
     */
    public FileInfoEntity selectByParam(Long userId, Long dirId, String fileName, Integer diskKey, boolean isSafety) {
        Cnd cnd;
        // Inside this branch the ternary always yields "!=", and in the else branch it always
        // yields "=", so the branch alone decides the safety filter.
        if(isSafety){
            cnd = Cnd.where("user_id", "=", userId)
                    .and("parent_id", "=", dirId)
                    .and("safety_type", isSafety?"!=":"=", 0)
                    .and("name", "=", fileName);
        }else {
            cnd = Cnd.where("disk_key", "=",diskKey)
                    .and("user_id", "=", userId)
                    .and("parent_id", "=", dirId)
                    .and("safety_type", isSafety ? "!=" : "=", 0)
                    .and("name", "=", fileName);
        }
        return nutzDao.fetch(FileInfoEntity.class, cnd);
    }

    /**
     * Same lookup as the folder-id version, but the parent is identified by its parent_path string
     * instead of parent_id.
     */
    public FileInfoEntity selectByParam(Long userId, String parentPath, String fileName, Integer diskKey, boolean isSafety) {
        Cnd cnd;
        if(isSafety){
            cnd = Cnd.where("user_id", "=", userId)
                    .and("parent_path", "=", parentPath)
                    .and("safety_type", isSafety ? "!=" : "=", 0)
                    .and("name", "=", fileName);
        }else{
            cnd = Cnd.where("disk_key", "=",diskKey)
                    .and("user_id", "=", userId)
                    .and("parent_path", "=", parentPath)
                    .and("safety_type", isSafety ? "!=" : "=", 0)
                    .and("name", "=", fileName);
        }
        return nutzDao.fetch(FileInfoEntity.class, cnd);
    }

    /**
     * Lists the direct children of a folder. A null userId or dirId drops that filter, so passing
     * both as null returns every row on the chosen safety side. This query does not check
     * disk_status.
     */
    public List<FileInfoEntity> selectNextByParam(Long userId, Long dirId, boolean isSafety) {
        Cnd cnd = Cnd.where("safety_type", isSafety?"!=":"=", 0);
        if (userId != null) {
            cnd.and("user_id", "=", userId);
        }
        if (dirId != null) {
            cnd.and("parent_id", "=", dirId);
        }
        return (List<FileInfoEntity>) nutzDao.query(entryClass, cnd);
    }

    /**
     * Sets video_time on a single row by id. The getFilesCount and getFiles duration conditions
     * filter on this column.
     */
    public void updateVideoDuration(Long fileId, Long duration) {
        Sql sql = Sqls.create("update file_info set  video_time=@duration where id=@id")
                .setParam("id", fileId)
                .setParam("duration", duration);
        nutzDao.execute(sql);
    }

    /**
     * Overloads chain toward the 13-argument form: this one fixes isSafety to false, the next
     * fills the three date arguments with null, and the 12-argument one also fixes isSafety to
     * false.
     */
    public Long getFilesCount(String keyValue, Integer docType, Long userId, Integer fileType, Long parentId, Boolean isFile, Integer searchType, Boolean isCollect, Integer diskKey) {
        return this.getFilesCount(keyValue, docType,userId,fileType, parentId, isFile, searchType, isCollect, diskKey, false);
    }

    public Long getFilesCount(String keyValue, Integer docType, Long userId, Integer fileType, Long parentId, Boolean isFile, Integer searchType, Boolean isCollect, Integer diskKey, boolean isSafety) {
        return this.getFilesCount(keyValue,docType,userId,fileType,parentId,isFile,searchType,isCollect, null, null, null, diskKey, isSafety);
    }

    public Long getFilesCount(String keyValue, Integer docType, Long userId, Integer fileType, Long parentId, Boolean isFile, Integer searchType, Boolean isCollect, Integer dateType, String searchDate,Integer condition, Integer diskKey) {
        return this.getFilesCount(keyValue, docType, userId, fileType, parentId, isFile, searchType, isCollect, dateType, searchDate, condition, diskKey, false);
    }

    /**
     * Counts the files matching a listing's filters. Only rows with disk_status true are counted,
     * and exactly one safety clause is always added: safety_type > 0 for the vault, = 0 otherwise.
     */
    public Long getFilesCount(String keyValue,Integer docType,Long userId,Integer fileType,Long parentId,Boolean isFile, Integer searchType, Boolean isCollect, Integer dateType, String searchDate,Integer condition, Integer diskKey, boolean isSafety) {
        Sql sql = Sqls.create("select count(1) from file_info info where info.disk_status =true ");

        if(diskKey != null){
            sql.appendSourceSql(" and info.disk_key = @diskKey ").setParam("diskKey",diskKey);
        }

        if (userId != null) {
            sql.appendSourceSql(" and  info.user_id=@userId ").setParam("userId", userId);
        }
        if (parentId != null) {
            sql.appendSourceSql(" and  info.parent_id=@parentId ").setParam("parentId", parentId);
        }
        if (isSafety) {
            sql.appendSourceSql(" and   info.safety_type>0  ");
        } else {
            sql.appendSourceSql(" and   info.safety_type=0  ");
        }
        if(docType != null){
            sql.appendSourceSql(" and info.file_doc_type=@fileDocType").setParam("fileDocType",docType);
        }
        if (isFile !=null ){
            // The Boolean is stored as 1 or 0 in is_file, so it is converted here. Null isFile
            // counts files and folders together.
            sql.appendSourceSql(" and info.is_file = @isFile ").setParam("isFile", isFile?1:0);
        }

        // isCollect only narrows the result. Passing false gives the same count as passing null.
        if (isCollect != null && isCollect) {
            sql.appendSourceSql(" and info.is_collect = 1 ");
        }

        // Uses the same search helper as getFiles so that the count matches the listing for a
        // given searchType and keyValue.
        handSearchTypeSql(keyValue, searchType, sql);
        if(fileType != null){
            sql.appendSourceSql(" and  info.file_type=@fileType ").setParam("fileType",fileType);

            // Duration buckets apply only when fileType is the video type. Condition 1 keeps 0 <
            // video_time <= 60000, condition 2 keeps 60000 < video_time <= 600000, and condition 3
            // keeps video_time > 600000. Any other condition adds nothing, so for example
            // video_time 90000 falls in bucket 2 only.
            if(fileType==FileType.VIDEO.getType()&&condition!=null){
                switch (condition){
                    case 1:
                        sql.appendSourceSql(" and info.video_time <= 60000 and info.video_time > 0 ");
                        break;
                    case 2:
                        sql.appendSourceSql(" and info.video_time > 60000 and info.video_time <= 600000 ");
                        break;
                    case 3:
                        sql.appendSourceSql(" and info.video_time > 600000 ");
                        break;
                }
            }
        }
        return this.queryCountBySql(sql);
    }


    /**
     * Convenience overload: no search date and no duration condition.
     */
    public List<Map> getFiles(Long userId, String keyValue, Integer docType, Integer dateType, Integer fileType, Long parentId, Boolean isFile, Integer searchType, Boolean isCollect,Pager pager, Boolean isSort) {
        return this.getFiles(userId,keyValue,docType, dateType, fileType, parentId, isFile, searchType, isCollect, null, null, pager, isSort);
    }

    /**
     * Convenience overload: isSort null, which means descending when dateType is set.
     */
    public List<Map> getFiles(Long userId, String keyValue, Integer docType, Integer dateType, Integer fileType, Long parentId, Boolean isFile, Integer searchType, Boolean isCollect, String seachDate, Integer condition,Pager pager) {
        return this.getFiles(userId, keyValue,docType, dateType, fileType, parentId, isFile, searchType, isCollect, seachDate, condition, pager, null);
    }

    /**
     * Builds one page of a user's non-vault, enabled entries as maps, using the same filter
     * sequence as getFilesCount. It then adds a day filter and ordering chosen by dateType, pages
     * the result and attaches owner access ids.
     */
    public List<Map> getFiles(Long userId, String keyValue,Integer docType,Integer dateType,Integer fileType,Long parentId, Boolean isFile, Integer searchType, Boolean isCollect, String seachDate, Integer condition,Pager pager, Boolean isSort) {

        // labelId and labelName come only from the label_num counter: 1 and 'x' when the entry has
        // at least one label, null otherwise. They are presence flags, not real label data, which
        // keeps incr/decLabelNum and updateLabelNum relevant here.
        Sql sql = Sqls.create("select info.id, info.user_id, info.name, info.file_md5 as fileMd5, info.size, 1 as isFile, info.is_collect as isCollect,info.is_pri as publicType,info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type, info.file_len as fileLen, case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName from file_info info where info.disk_status =true and  info.user_id=@userId and   info.safety_type=0 ").setParam("userId", userId);
        if(parentId != null){
            sql.appendSourceSql(" and  info.parent_id=@parentId ").setParam("parentId", parentId);
        }
        if(isFile != null){
            sql.appendSourceSql(" and info.is_file = @isFile ").setParam("isFile",isFile?1:0);
        }
        if (isCollect != null && isCollect) {
            sql.appendSourceSql(" and info.is_collect = 1 ");
        }
        if(docType != null){
            sql.appendSourceSql(" and info.file_doc_type=@fileDocType ").setParam("fileDocType",docType);
        }

        handSearchTypeSql(keyValue, searchType, sql);

        if(fileType != null){
            sql.appendSourceSql(" and  info.file_type=@fileType ").setParam("fileType",fileType);

            if(fileType==FileType.VIDEO.getType()&&condition!=null){
                switch (condition){
                    case 1:
                        sql.appendSourceSql(" and info.video_time <= 60000 and info.video_time > 0 ");
                        break;
                    case 2:
                        sql.appendSourceSql(" and info.video_time > 60000 and info.video_time <= 600000 ");
                        break;
                    case 3:
                        sql.appendSourceSql(" and info.video_time > 600000 ");
                        break;
                }
            }
        }


        // dateType 1 works on ori_date_time and dateType 2 on create_date. seachDate must be a day
        // string in the format fmtDay produces. Any other non-null dateType skips the day filter
        // but still sorts by create_date.
        if(dateType != null) {
            if(seachDate!=null&&dateType==1){
                sql.appendSourceSql(" and  "+fmtDay("info.ori_date_time") +"= @dateValue ").setParam("dateValue", seachDate);
            }else if(seachDate!=null&&dateType==2){
                sql.appendSourceSql(" and  "+fmtDay("info.create_date") +"= @dateValue ").setParam("dateValue", seachDate);
            }

            // Only an explicit true sorts ascending. Null or false gives "desc".
            String sort = (isSort != null && isSort) ? "asc" : "desc";

            if(dateType==1){
                sql.appendSourceSql(" order by info.ori_date_time $sort_cnd").setVar("sort_cnd",sort).setVar("dateTime", "info.ori_date_time");
            }else{
                sql.appendSourceSql(" order by info.create_date $sort_cnd").setVar("sort_cnd",sort).setVar("dateTime", "info.create_date");
            }
        }else{
            sql.appendSourceSql(" order by info.create_date desc");
        }

        List<Map> maps;
        // The pager must be a non-null BasePage, because it is cast and dereferenced. In offset
        // mode the LIMIT/OFFSET comes from its page size and custom offset and no pager is passed
        // to the query. Otherwise the Nutz pager applies its own paging.
        BasePage page = (BasePage) pager;
        if (page.getUseOffSet()) {
            sql.appendSourceSql(" limit @pageSize offset @offIdx  ").setParam("pageSize", page.getPageSize()).setParam("offIdx", page.getCusOffset());
            maps = queryMapBySql(sql, null);
        } else {
            maps = queryMapBySql(sql, pager);
        }
        // Runs after the query because it reads user_id from each returned map.
        this.setFileListOfAccessId(maps);

        return maps;
    }

    /**
     * Adds an "ower" entry to each row, holding the access id that AccessIdUserIdManager maps to
     * the row's user_id. The maps are changed in place.
     */
    public void setFileListOfAccessId(List<Map> maps) {
        if(!maps.isEmpty()){
            for (Map elem : maps) {
                // Each map must carry a non-null user_id key, which is why selects that alias it
                // to userId do not call this method.
                long userId = Long.valueOf(elem.get("user_id").toString());
                elem.put("ower", AccessIdUserIdManager.getAccessId(userId));
            }
        }
    }

    /**
     * Appends the keyword clause for a search mode. Mode 1 matches the name, modes 2 and 3 match
     * the day or month of ori_date_time, and mode 4 keeps files that have a label whose name
     * contains keyValue. Unknown modes add nothing. With no mode, a non-blank keyValue falls back
     * to a name match.
     */
    private void handSearchTypeSql(String keyValue, Integer searchType, Sql sql) {
        if(searchType!=null){
            switch (searchType) {
                case 1:
                    // The LIKE pattern is pasted into the SQL text as a $ variable, so the value
                    // is escaped with Sqls.escapeFieldValue and wrapped in quotes by hand. For
                    // example, keyValue "ab" becomes '%ab%'.
                    sql.appendSourceSql(" and info.name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
                    break;
                case 2:
                    //实际值2017-10-16
                    sql.appendSourceSql(" and "+fmtDay("info.ori_date_time")+"=@keyValue ").setParam("keyValue", keyValue);
                    break;
                case 3:
                    //实际值2017-10
                    sql.appendSourceSql(" and "+fmtMonth("info.ori_date_time")+"=@keyValue ").setParam("keyValue", keyValue);
                    break;
                case 4:
                    // The subquery collects the ids of files linked through file_label_relation to
                    // any label whose name contains keyValue.
                    sql.appendSourceSql(" and info.id in (select rb.file_id from file_label_relation rb join file_label lb on rb.label_id=lb.id where lb.name like $keyValue) ").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
                    break;
                default:
                    break;
            }
        }else {
            // A blank or null keyValue with no search mode leaves the query unfiltered by name.
            if (StrUtil.isNotBlank(keyValue)) {
                sql.appendSourceSql(" and info.name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
            }
        }
    }

    /**
     * Turns a millisecond epoch column into a "yyyy-MM-dd" string expression for the configured
     * database. The value is divided by 1000 before formatting, because FROM_UNIXTIME and SQLite
     * 'unixepoch' both expect seconds.
     */
    private String fmtDay(String field) {
        String db_type = PropertyHelper.db_type;
        String res;
        if (GlobalConstants.DB_TYPE_MYSQL.equalsIgnoreCase(db_type)){
            res = " FROM_UNIXTIME(" + field+ "/1000,'%Y-%m-%d') ";
        }else if (GlobalConstants.DB_TYPE_SQLITE.equalsIgnoreCase(db_type)){
            res = " strftime('%Y-%m-%d',datetime("+field+"/1000,'unixepoch'))";
        }else {
            // Database types other than MySQL or SQLite get an empty string. Callers place this
            // expression directly before "=".
            return "";
        }
        return res;
    }

    /**
     * Same as fmtDay but truncates to "yyyy-MM", which matches the month values used by search
     * mode 3.
     */
    private String fmtMonth(String field) {
        String db_type = PropertyHelper.db_type;
        String res;
        if (GlobalConstants.DB_TYPE_MYSQL.equalsIgnoreCase(db_type)){
            res = " FROM_UNIXTIME(" + field+ "/1000,'%Y-%m') ";
        }else if (GlobalConstants.DB_TYPE_SQLITE.equalsIgnoreCase(db_type)){
            res = " strftime('%Y-%m',datetime("+field+"/1000,'unixepoch'))";
        }else {
            return "";
        }
        return res;
    }

    /**
     * Returns the distinct days, as strings, on which a user's enabled non-vault files were taken
     * (dateType 1) or uploaded (otherwise). Each day is returned only once and the list can be
     * paged, for a date-grouped view. isSort must be non-null because it is unboxed.
     */
    public List<String> getFileDates(Long userId, Integer fileType, Integer condition, int dateType, Boolean isCollect, Boolean isSort, Pager pager) {

        // fmtDay receives the literal "$dateType", so the day expression contains that variable.
        // setVar then replaces it with the chosen column, once the whole SQL text is assembled.
        Sql dateSql = Sqls.create("select DISTINCT "+fmtDay("$dateType") + "  from file_info info where info.disk_status =true and info.user_id=@userId  and info.safety_type=0 and info.is_file=1  ")
                .setParam("userId", userId)
                .setVar("dateType", (dateType == 1) ? "info.ori_date_time" : "info.create_date");
        if (isCollect != null && isCollect) {
            dateSql.appendSourceSql(" and info.is_collect = 1 ");
        }
        if(fileType!=null){
            dateSql.appendSourceSql(" and info.file_type=@fileType ").setParam("fileType",fileType);

            if(fileType==FileType.VIDEO.getType()&&condition!=null){
                switch (condition){
                    case 1:
                        dateSql.appendSourceSql(" and video_time <= 60000 and video_time > 0 ");
                        break;
                    case 2:
                        dateSql.appendSourceSql(" and video_time > 60000 and video_time <= 600000 ");
                        break;
                    case 3:
                        dateSql.appendSourceSql(" and video_time > 600000 ");
                        break;
                }
            }
        }
        // The ORDER BY uses the raw timestamp column, while the SELECT returns only the day part
        // of it.
        if (dateType == 1) {
            dateSql.appendSourceSql(" ORDER BY info.ori_date_time $isSort ");
        } else {
            dateSql.appendSourceSql(" ORDER BY info.create_date $isSort ");
        }

        if (isSort) {
            dateSql.setVar("isSort", "ASC");
        } else {
            dateSql.setVar("isSort", "DESC");
        }
        // The strList callback collects the single selected column as strings. getList then
        // returns them once execute has run.
        dateSql.setCallback(Sqls.callback.strList());
        if (pager != null) {
            dateSql.setPager(pager);
        }
        nutzDao.execute(dateSql);
        return dateSql.getList(String.class);
    }

    /**
     * Lists a user's enabled non-vault files for one day, as produced by getFileDates. Both
     * lastModified and createTime hold the column chosen by dateType, so the client sees one date
     * in both fields.
     */
    public List<Map> getFilesByDates(Long userId, Integer fileType, Integer condition, int dateType, Boolean isCollect, String date, Boolean isSort, Pager pager) {
        // $dateTime appears twice in the SELECT. The setVar calls near the ORDER BY fill in both
        // places before the query runs.
        Sql sql = Sqls.create("select info.id,info.user_id, info.name, info.file_md5 as fileMd5, info.size, true as isFile,  info.is_collect as isCollect,info.is_pri as publicType, $dateTime as lastModified, $dateTime as createTime, info.mime_type as mime_type, info.file_len as fileLen,  case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName from file_info info  where info.disk_status =true and info.user_id=@userId and   info.safety_type=0 and info.is_file=1  ").setParam("userId", userId);
        if (isCollect != null && isCollect) {
            sql.appendSourceSql(" and info.is_collect = 1");
        }
        if(fileType!=null){
            sql.appendSourceSql(" and info.file_type=@fileType ").setParam("fileType",fileType);
            if(fileType==FileType.VIDEO.getType()&&condition!=null){
                switch (condition){
                    case 1:
                        sql.appendSourceSql(" and video_time <= 60000 and video_time > 0 ");
                        break;
                    case 2:
                        sql.appendSourceSql(" and video_time > 60000 and video_time <= 600000 ");
                        break;
                    case 3:
                        sql.appendSourceSql(" and video_time > 600000 ");
                        break;
                }
            }
        }

        // A null date lists every day, still ordered by the chosen column.
        if (date != null) {
            if (dateType == 1) {
                sql.appendSourceSql(" and "+fmtDay("info.ori_date_time") +" = @dateValue ")
                		.setParam("dateValue", date);
            } else {
                sql.appendSourceSql(" and "+fmtDay("info.create_date") +" =@dateValue ")
                		.setParam("dateValue", date);
            }
        }

        if (dateType == 1) {
            sql.appendSourceSql(" ORDER BY info.ori_date_time $isSort ").setVar("dateTime", "info.ori_date_time");
        } else {
            sql.appendSourceSql(" ORDER BY info.create_date $isSort ").setVar("dateTime", "info.create_date");
        }

        if (isSort) {
            sql.setVar("isSort", "ASC");
        } else {
            sql.setVar("isSort", "DESC");
        }

        // Paging is left fully to the Nutz pager. A null pager returns every matching row.
        List<Map> maps = queryMapBySql(sql, pager);
        this.setFileListOfAccessId(maps);

        return maps;
    }

    /**
     * Overload for ordinary entries only (isSafty false).
     */
    public List<Map> getFilesByOffset(int offsetIdx, int size, Long parentId, Long userId, String keyValue, Integer diskKey, Integer condition, Boolean isSort) {
        return this.getFilesByOffset(offsetIdx, size, parentId, userId,keyValue, diskKey, condition, isSort,false);
    }

    /**
     * Returns size rows, starting at offsetIdx, from the files of one folder. It can filter by
     * name and disk, and chooses the sort column from condition. condition and isSort must be
     * non-null because they are unboxed.
     */
    public List<Map> getFilesByOffset(int offsetIdx, int size, Long parentId, Long userId, String keyValue, Integer diskKey, Integer condition, Boolean isSort,boolean isSafty) {
        Sql sql = Sqls.create("select info.id,info.user_id, info.name, 1 as isFile, info.is_collect as isCollect, info.ori_date_time as lastModified,info.is_pri as publicType, info.create_date createTime,  info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen,case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName  from file_info info  where info.disk_status =true and  info.user_id=@userId and parent_id=@parentId  and info.is_file=1 ").setParam("userId", userId).setParam("parentId", parentId);
        if (StrUtil.isNotBlank(keyValue)) {
            sql.appendSourceSql(" and info.name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        }

        if(isSafty){
            sql.appendSourceSql(" and info.safety_type>0 ");
        }else{
            sql.appendSourceSql(" and info.safety_type=0 ");
        }
        if(diskKey != null){
            sql.appendSourceSql(" and  info.disk_key=@diskKey ").setParam("diskKey", diskKey);
        }
        // 2 sorts by create_date, 3 by ori_date_time and 4 by file_len. Every other value,
        // including 1, sorts by name.
        switch (condition) {
            //创建时间
            case 2:
                sql.appendSourceSql(" ORDER BY info.create_date ");
                break;
            //修改时间
            case 3:
                sql.appendSourceSql(" ORDER BY info.ori_date_time  ");
                break;
            //大小
            case 4:
                sql.appendSourceSql(" ORDER BY info.file_len  ");
                break;
            default:
                sql.appendSourceSql(" ORDER BY info.name ");
                break;
        }
        // The direction follows whichever ORDER BY column was appended above.
        sql.appendSourceSql(" $sortCnd ").setVar("sortCnd", isSort ? "asc" : "desc");
        // The offset counts rows, not pages. For example, offsetIdx 40 with size 20 returns rows
        // 41 to 60.
        sql.appendSourceSql(" limit @pageSize offset @offIdx").setParam("pageSize", size).setParam("offIdx", offsetIdx);

        List<Map> maps = queryMapBySql(sql, null);
        this.setFileListOfAccessId(maps);
        return maps;
    }

    /**
     * Fixed-order variant: newest upload first, ordinary entries only, no sort options.
     */
    public List<Map> getFilesByOffset(int offsetIdx, int size, Long parentId, Long userId,String keyValue, Integer diskKey) {
        Sql sql = Sqls.create("select info.id,info.user_id, info.name, 1 as isFile, info.is_collect as isCollect, info.ori_date_time as lastModified,info.is_pri as publicType, info.create_date createTime,  info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen,case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName  from file_info info  where info.disk_status =true and  info.user_id=@userId and parent_id=@parentId and info.safety_type=0 and info.is_file=1 ").setParam("userId", userId).setParam("parentId", parentId);
        if (StrUtil.isNotBlank(keyValue)) {
            sql.appendSourceSql(" and info.name like $keyValue").setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        }
        if(diskKey != null){
            sql.appendSourceSql(" and  info.disk_key=@diskKey ").setParam("diskKey", diskKey);
        }
        sql.appendSourceSql(" ORDER BY info.create_date desc limit @pageSize offset @offIdx").setParam("pageSize", size).setParam("offIdx", offsetIdx);
        List<Map> maps = queryMapBySql(sql, null);
        this.setFileListOfAccessId(maps);

        return maps;
    }

    /**
     * Counts a user's enabled files that are either public (is_pri = 0) or appear in
     * file_share_relation. When shareUserId is given, only shares to that user count.
     */
    public Long getShareFileCount(Long userId, Long shareUserId) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT count(0) FROM file_info info  ");
        sqlBuilder.append(" WHERE info.disk_status = true AND info.user_id = @userId ");
        sqlBuilder.append(" AND (info.is_pri = 0 or EXISTS ( ");
        sqlBuilder.append(" SELECT sr.file_id FROM file_share_relation sr WHERE sr.file_id = info.id ");
        // The SQL is assembled as a string first, so the shareUserId parameter is set only when
        // its placeholder was actually added.
        if (shareUserId != null) {
            sqlBuilder.append(" and sr.shared_user_id = @shareUserId ");
        }
        sqlBuilder.append("))");

        Sql sql = Sqls.create(sqlBuilder.toString()).setParam("userId", userId);
        if (shareUserId != null) {
            sql.setParam("shareUserId", shareUserId);
        }

        return queryCountBySql(sql);
    }
    /**
     * Total file_len of the files in both the live table and the recycle table, so recycled files
     * still count toward storage. Either filter is skipped when its argument is null.
     */
    public long getUsedStorage(Long userId,Integer diskKey) {
        Sql sql = Sqls.create("select sum(file_len) from file_info  where is_file=1 ");

        if(userId!=null){
            sql.appendSourceSql(" and user_id=@userId").setParam("userId",userId);
        }
        if(diskKey != null){
            sql.appendSourceSql(" and disk_key=@diskKey").setParam("diskKey",diskKey);
        }

        Sql sql2 = Sqls.create("select sum(file_len) from file_info_recycle  where is_file=1 ");
        if(userId!=null){
            sql2.appendSourceSql(" and user_id=@userId").setParam("userId",userId);
        }
        if(diskKey != null){
            sql2.appendSourceSql(" and disk_key=@diskKey").setParam("diskKey",diskKey);
        }

        // Adds the two per-table sums returned by queryCountBySql.
        return this.queryCountBySql(sql)+this.queryCountBySql(sql2);
    }

    /**
     * Unlike the two-argument form, this covers the live table only and has no user filter.
     */
    public long getUsedStorage(Integer diskKey) {
        Sql sql = Sqls.create("select sum(file_len) from file_info  where is_file=1 ");

        if(diskKey != null){
            sql.appendSourceSql(" and disk_key=@diskKey").setParam("diskKey",diskKey);
        }

        return this.queryCountBySql(sql);
    }

    /**
     * Finds a user's enabled files with the given MD5 inside any of the listed folders on one
     * disk. This makes it possible to check whether the same content already sits in those
     * folders.
     */
    public List<FileInfoEntity> getFiles(Long userId, String fileMd5, List<Long> dirIds, boolean isSafety, Integer diskKey) {
        return nutzDao.query(entryClass
                , Cnd.where("disk_status", "=",true)
                        .and("user_id", "=", userId)
                        .and("is_file", "=", 1)
                        .and("disk_key", "=",diskKey)
                        .and("safety_type", isSafety?"!=":"=", 0)
                        .and("parent_id", "in", dirIds)
                        .and("file_md5", "=", fileMd5)
        );
    }

    /**
     * Lists a user's enabled non-vault files of type 1 or 3, newest capture time first. When
     * albumId > 0, files already linked to that album are left out. albumId must be non-null
     * because it is unboxed.
     */
    public List<Map> getDateOfPhotoFileList(Long userId, Long albumId, Pager pager) {

        Sql sql = Sqls.create("SELECT info.id,info.user_id, info.file_len as fileLen,  info.name, info.size, info.file_md5 as fileMd5, info.is_pri as publicType, info.is_collect as isCollect, info.create_date as date, info.video_time as videoTime, info.ori_date_time as lastModified, info.create_date as createTime, info.mime_type as mime_type FROM file_info info  where info.disk_status =true");
        if(albumId>0){
            sql.appendSourceSql(" and not exists(select id from album_relation ar where ar.album_id=@albumId and ar.file_id = info.id) ").setParam("albumId", albumId);
        }
        sql.appendSourceSql(" and info.user_id = @userId and info.is_file = 1  and info.safety_type = 0 and (file_type=1 or file_type=3 ) ").setParam("userId", userId);

        sql.appendSourceSql(" order by info.ori_date_time DESC ");


        List<Map> maps = queryMapBySql(sql, pager);
        this.setFileListOfAccessId(maps);

        return maps;
    }

    /**
     * Deletes rows by id using a Cnd "in" condition that is injected into $condition.
     */
    public void delByIds(List<Long> ids) {
        Sql sql = Sqls.create("delete from file_info  $condition ").setCondition(Cnd.where("id", "in", ids));
        execSQL(sql);
    }

    /**
     * Counts a user's non-vault files whose name contains keyValue, optionally only under a path
     * prefix. Unlike getFilesCount, it does not check disk_status.
     */
    public Long getFilesCount(String keyValue, Long userId, String path, Integer diskKey) {
        Sql sql = Sqls.create("select count(1) from file_info where user_id=@userId and safety_type=0 and is_file=1 and name like $keyValue").setParam("userId", userId).setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        if(diskKey != null){
            sql.appendSourceSql("  and disk_key=@diskKey  ").setParam("diskKey",diskKey);
        }

        if(StrUtil.isNotBlank( path)){
            // The path is matched as a prefix: "'path%'" also matches entries in every subfolder
            // below it.
            sql.appendSourceSql(" and parent_path like $path").setVar("path","'"+ Sqls.escapeFieldValue(path)+"%'");
        }

        return queryCountBySql(sql);
    }

    /**
     * Paged listing that matches the path-prefix count above, newest upload first.
     */
    public List<Map> getFilesByOffset(int offsetIdx, int size,Long userId,String keyValue, String path, Integer diskKey) {
        Sql sql = Sqls.create("select info.id, info.user_id, info.name, 1 as isFile, info.is_collect as isCollect, info.ori_date_time as lastModified,info.is_pri as publicType, info.create_date createTime,  info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen, case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName  from file_info info  where  info.user_id=@userId and  info.safety_type=0 and info.is_file=1 ").setParam("userId",userId);

        if(diskKey != null){
            sql.appendSourceSql("  and info.disk_key=@diskKey  ").setParam("diskKey",diskKey);
        }
        if (StrUtil.isNotBlank(keyValue)) {
            sql.appendSourceSql(" and info.name like $keyValue")         .setVar("keyValue", "'%" + Sqls.escapeFieldValue(keyValue) + "%'");
        }
        if(StrUtil.isNotBlank( path)){
            sql.appendSourceSql(" and parent_path like $path").setVar("path","'"+ Sqls.escapeFieldValue(path)+"%'");
        }

        sql.appendSourceSql(" ORDER BY info.create_date desc limit @pageSize offset @offIdx").setParam("pageSize", size).setParam("offIdx", offsetIdx);
        List<Map> maps = queryMapBySql(sql, null);
        this.setFileListOfAccessId(maps);
        return maps;
    }

    /**
     * Removes every row belonging to one disk.
     */
    public void delByKey(int diskKey) {
        Sql sql = Sqls.create("delete from file_info  where disk_key= @diskKey").setParam("diskKey",diskKey);
        execSQL(sql);
    }

    /**
     * Returns the chosen rows as maps with user_id aliased to userId. Those maps have no user_id
     * key, so they are not passed to setFileListOfAccessId.
     */
    public List<Map> selectByIds(List<Long> fileIds) {
        Sql sql = Sqls.create("select info.user_id as userId, info.id, info.name, 1 as isFile, info.is_collect as isCollect, info.ori_date_time as lastModified,info.is_pri as publicType,   info.create_date createTime,  info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen   from file_info info  $condition ").setCondition(Cnd.where("id","in",fileIds));
        return queryMapBySql(sql,null);
    }

    /**
     * Passes a null condition to the base query, so only the pager limits the result.
     */
    public List<FileInfoEntity> selectAll(Pager pager) {
        return super.query(null, pager);
    }

    /**
     * Builds a map from each row's storage file path to its id, covering every row of the table.
     */
    public Map<String, Long> selectFilePaths() {
        // Uses SQLite operators: == for comparison and || for concatenation. For a child row, the
        // first character of parent_path serves as the separator, so "/docs" plus "a.txt" gives
        // "/docs/a.txt". For a parent_id 0 row, the two are simply joined.
        Sql sql = Sqls.create(" SELECT id, case when (parent_id == 0) then parent_path || real_name  else parent_path || SUBSTR(parent_path,1,1) || real_name  end as filepath FROM file_info  ");
        Map<String, Long> fileMap = new HashMap<>();
        List<Map> list = this.queryMapBySql(sql, null);
        for (Map map:list) {
            // Rows that produce the same path overwrite each other, and the id put last is kept.
            fileMap.put(map.get("filepath").toString(), Long.valueOf(map.get("id").toString()));
        }
        return fileMap;
    }

    /**
     * Adds 1 to label_num for every listed id with a single UPDATE. The ids are Longs written
     * straight into the SQL text.
     */
    public void incrLabelNumByIds(List<Long> fileIds) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update file_info set  label_num=(label_num+1) where id in(");
        for (Long id:fileIds) {
            sqlBuilder.append(id);
            // Adds a comma unless this id's last position in the list is the final index.
            if (fileIds.lastIndexOf(id) != (fileIds.size() - 1)) {
                sqlBuilder.append(",");
            }
        }
        sqlBuilder.append(") ");
        Sql sql = Sqls.create(sqlBuilder.toString());
        nutzDao.execute(sql);
    }

    /**
     * The label_num > 0 guard keeps the counter from going below zero.
     */
    public void decLabelNumByIds(List<Long> fileIds) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update file_info set  label_num=(label_num-1) where label_num > 0 and id in(");
        for (Long id:fileIds) {
            sqlBuilder.append(id);
            if (fileIds.lastIndexOf(id) != (fileIds.size() - 1)) {
                sqlBuilder.append(",");
            }
        }
        sqlBuilder.append(") ");
        Sql sql = Sqls.create(sqlBuilder.toString());
        nutzDao.execute(sql);
    }

    /**
     * Single-row form of incrLabelNumByIds.
     */
    public void incrLabelNum(Long fileId) {
        Sql sql = Sqls.create("update file_info set  label_num=(label_num+1) where id =@fileId").setParam("fileId", fileId);
        nutzDao.execute(sql);
    }

    /**
     * Single-row form of decLabelNumByIds, with the same guard against going below zero.
     */
    public void decLabelNum(Long fileId) {
        Sql sql = Sqls.create("update file_info set  label_num=(label_num-1) where label_num > 0 and id =@fileId").setParam("fileId", fileId);
        nutzDao.execute(sql);
    }

    /**
     * Resets the counter to zero. Rows that are already at zero are not touched.
     */
    public void clearLabelNum(Long fileId) {
        Sql sql = Sqls.create("update file_info set  label_num=0 where label_num > 0 and id =@fileId").setParam("fileId", fileId);
        nutzDao.execute(sql);
    }

    /**
     * Lists the files of one folder for any user, because there is no user or disk_status filter,
     * newest upload first.
     */
    public List<Map> getFilesByOffset(int offsetIdx, int size, Long parentId, Integer diskKey) {
        Sql sql = Sqls.create("select info.id,info.user_id, info.name, 1 as isFile, info.is_collect as isCollect, info.ori_date_time as lastModified,info.is_pri as publicType, info.create_date createTime,  info.file_md5 as fileMd5, info.size, info.mime_type as mime_type, info.file_len as fileLen,case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName  from file_info info  where  parent_id=@parentId and info.safety_type=0 and info.is_file=1 ").setParam("parentId", parentId);

        if(diskKey != null){
            sql.appendSourceSql(" and  info.disk_key=@diskKey ").setParam("diskKey", diskKey);
        }

        sql.appendSourceSql(" ORDER BY info.create_date desc limit @pageSize offset @offIdx").setParam("pageSize", size).setParam("offIdx", offsetIdx);

        List<Map> maps = queryMapBySql(sql, null);
        this.setFileListOfAccessId(maps);

        return maps;
    }


    /**
     * Returns the ids of all rows on one disk.
     */
    public List<Long> selectByDiskKey(Integer diskKey) {
        Sql sql = Sqls.create("select id from file_info where disk_key = @diskKey").setParam("diskKey", diskKey);
        return queryLongListBySql(sql);
    }

    /**
     * Sets disk_status for every row of a disk. Listings that require disk_status true stop
     * showing those rows while it is false.
     */
    public void updateDiskStatus(Integer diskKey, boolean diskStatus) {
        Sql sql = Sqls.create(" update file_info set disk_status= @diskStatus where disk_key= @diskKey ").setParam("diskKey", diskKey).setParam("diskStatus", diskStatus);
        execSQL(sql);
    }

    /**
     * Looks up one entity by content hash through the base selectByCnd.
     */
    public FileInfoEntity selectByMd5(String fileMd5) {
        return selectByCnd(Cnd.where("file_md5", "=", fileMd5));
    }

    /**
     * Loads full entities for the given ids.
     */
    public List<FileInfoEntity> selectEntitiesByIds(List<Long> ids) {
        Sql sql = Sqls.create("select info.*   from file_info info  $condition ").setCondition(Cnd.where("id","in",ids));
        return queryEntities(sql);
    }

    /**
     * property is pasted into the SQL as text, so it must be a column name of file_info. The value
     * and the id list are bound as parameters.
     */
    public void updatePropertyByIds(String property, Object value, List<Long> ids) {
        Sql sql = Sqls.create(" update file_info set $property = @pValue where id in ( @fileId )").setVar("property",property)
                .setParam("pValue", value).setParam("fileId", ids);
        execSQL(sql);
    }

    /**
     * Checks for files in one folder of one user, narrowed by name and/or MD5. A blank name or MD5
     * drops that filter. Only id and file_md5 are selected, so the other fields of the returned
     * entities are not loaded.
     */
    public List<FileInfoEntity> selectByMd5AndUserId(Long parentId, String name, String fileMd5, long userId) {
        Sql sql = Sqls.create("select info.id,info.file_md5   from file_info info  where  parent_id=@parentId and user_id=@userId and info.is_file=1 ").setParam("parentId", parentId).setParam("userId", userId);
        if (StrUtil.isNotBlank(name)) {
            sql.appendSourceSql(" and  name=@name ").setParam("name", name);
        }
        if (StrUtil.isNotBlank(fileMd5)) {
            sql.appendSourceSql(" and  file_md5=@fileMd5 ").setParam("fileMd5", fileMd5);
        }

        return queryEntities(sql);
    }

    /**
     * Recounts label_num for every row from file_label_relation, which brings the counter back in
     * line after incremental changes.
     */
    public void updateLabelNum() {
        Sql sql = Sqls.create("update file_info set  label_num=(select count(0) from file_label_relation r where file_info.id = r.file_id)");
        execSQL(sql);
    }

    /**
     * Sets is_pri to the given value on every file that has at least one share relation.
     */
    public void updateFileIsPri(Integer isPri) {
        Sql sql = Sqls.create(" update file_info  set is_pri = @isPri where EXISTS (select file_id from file_share_relation sr where sr.file_id = file_info.id) ").setParam("isPri", isPri);
        execSQL(sql);
    }

    /**
     * Returns the real_path of each of a user's files. Folders are skipped because of the
     * is_file=1 filter.
     */
    public List<String> queryFileRealPath(Long userId) {
        Sql sql = Sqls.create(" select real_path from file_info where user_id=@userId and is_file=1").setParam("userId", userId);
        sql.setCallback(Sqls.callback.strs());
        nutzDao.execute(sql);
        return (List<String>) sql.getList(String.class);
    }

    /**
     * Loads the rows that have no real_path yet, with the columns needed to work out that path.
     */
    public List<FileInfoEntity> queryRealPathNull() {
        Sql sql = Sqls.create(" select id, name, parent_path,safety_type, is_file, disk_key, real_name,parent_ids_path,user_id  from file_info where real_path is null");
        return queryEntities(sql);
    }

    /**
     * True when at least one row still lacks real_path.
     */
    public boolean hasOldData() {
        Sql sql = Sqls.create(" select count(1) from file_info where real_path is null");
        Long cnt = queryCountBySql(sql);
        return cnt>0;
    }


    /**
     * Pages through a user's enabled non-vault entries with a given dtype and action_type, whose
     * ids fall in the inclusive range stId to edId, oldest upload first. user_id is aliased to
     * userId, so access ids are not added.
     */
    public List<Map> selectFileByActionKey(Long userId, Integer actionType, Integer dtype, Long stId, Long edId, Integer pageSize, Integer offset) {
        Sql sql = Sqls.create("select info.id, info.user_id as userId, info.name, 1 as isFile, info.is_collect as isCollect, info.ori_date_time as lastModified,info.is_pri as publicType,  info.create_date createTime,  info.file_md5 as fileMd5, info.size, info.mime_type as mime_type,  info.file_len as fileLen, case when label_num > 0 then 1 else null  end as labelId, case when label_num > 0 then 'x' else null  end as labelName  from file_info info   where  info.disk_status =true  and info.safety_type = 0 and info.dtype=@dtype and info.action_type=@actionType and info.user_id=@userId and info.id >= @stId and info.id <= @edId order by info.create_date asc")
                .setParam("userId", userId)
                .setParam("actionType", actionType)
                .setParam("dtype", dtype)
                .setParam("stId", stId)
                .setParam("edId", edId);
        sql.appendSourceSql(" limit @pageSize offset @offset ");
        sql.setParam("pageSize",pageSize).setParam("offset",offset);

        return queryMapBySql(sql,null);
    }

    /**
     * Total for the same filters as selectFileByActionKey, so callers can work out the page count.
     */
    public Long countFileByActionKey(Long userId, Integer actionType, Integer dtype, Long stId, Long edId) {
        Sql sql = Sqls.create("select count(0)   from file_info info   where  info.disk_status =true and info.safety_type = 0  and info.dtype=@dtype and info.action_type=@actionType and info.user_id=@userId and info.id >= @stId and info.id <= @edId ")
                .setParam("userId", userId)
                .setParam("actionType", actionType)
                .setParam("dtype", dtype)
                .setParam("stId", stId)
                .setParam("edId", edId);
        return queryCountBySql(sql);
    }

    /**
     * Deletes every row whose parent_ids_path starts with the given prefix. This removes
     * everything under that ancestor chain.
     */
    public void delByIdsPath(String parentIdsPath) {
        Sql sql = Sqls.create(" delete from file_info where parent_ids_path like $idsPath").setVar("idsPath","'"+Sqls.escapeFieldValue(parentIdsPath)+"%'");
        this.execSQL(sql);
    }

    /**
     * Totals file_len per user across the live and recycle tables. Each table is grouped by user
     * first, and the outer query then adds the two partial sums for each user.
     */
    public List<Map> getUserPersonFileSize() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT SUM(fileSize) as fileTotal, user_id from (");
        sqlBuilder.append(" SELECT SUM(file_len) as fileSize, user_id  from file_info  WHERE is_file = 1 GROUP BY user_id ");
        sqlBuilder.append(" UNION ");
        sqlBuilder.append(" SELECT SUM(file_len) as fileSize, user_id  from file_info_recycle  WHERE is_file = 1 GROUP BY user_id ");
        sqlBuilder.append(") GROUP BY user_id");

        Sql sql = Sqls.create(sqlBuilder.toString());
        return queryMapBySql(sql, null);
    }
}
