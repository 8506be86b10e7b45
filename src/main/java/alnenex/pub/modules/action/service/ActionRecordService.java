/*
 * Builds and reads user activity entries. generateActionRecord merges upload-style actions: it
 * finds the latest matching entry for the same user, device type, action type and reference inside
 * a time window and widens its file id range, with writers for each key serialized through a
 * shared lock map. Share actions get a fresh entry on every call. The two read methods parse JSON
 * paging input, choose a count query and a fetch query per action type across several DAOs, and
 * tag rows with owner access ids. deleteActionsByLimit trims old entries for every known user in
 * one transaction, and regenFromOldAlbumData turns legacy album relation data into share entries.
 */
package alnenex.pub.modules.action.service;

import com.google.common.collect.Maps;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.enums.ActionType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.modules.action.dao.ActionRecordDao;
import alnenex.pub.modules.action.entity.ActionRecordEntity;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.AlbumEntity;
import alnenex.pub.modules.files.entity.AlbumRelationEntity;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.trans.Trans;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class ActionRecordService extends BaseService<ActionRecordDao, ActionRecordEntity> {
    private static final Logger log = LoggerFactory.getLogger(ActionRecordService.class);

    @Inject
    private AlbumDao albumDao;

    @Inject
    private AlbumRelationDao albumRelationDao;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private UserDao userDao;

    @Inject
    private PubFileInfoDao pubFileInfoDao;

    @Inject
    private ShareRelationDao shareRelationDao;

    private static final String idSplit = ",";

    private static final int showidnum = 4;

    /**
     * Creates one SHARE entry per legacy data id, taking the user and album from the first
     * relation row and the album name as memo. It then repoints every relation row carrying that
     * data id at the new entry's id, so album queries keyed by entry id find them. Data ids with
     * no relation rows are skipped.
     */
    public void regenFromOldAlbumData() {
        List<Long> dataIds = albumRelationDao.queryOldDataIds();
        for (Long dataId : dataIds) {
            List<AlbumRelationEntity> relaLists = albumRelationDao.queryByDataId(dataId);
            if (relaLists.isEmpty()) {
                continue;
            }
            ActionRecordEntity act = new ActionRecordEntity();
            act.setActionType(ActionType.SHARE.getType());
            act.setUserId(relaLists.get(0).getUserId());
            act.setRefId(relaLists.get(0).getAlbumId());
            act.setMix(1);
            AlbumEntity albumEntity = albumDao.selectById(relaLists.get(0).getAlbumId());
            if (albumEntity != null) {
                act.setMemo(albumEntity.getName());
            }
            // save must run before the update below, because it fills act.getId(), which is
            // written into add_data_id.
            baseDao.save(act);
            albumRelationDao.updateProperties(Chain.make("add_data_id", act.getId()), Cnd.where("add_data_id", "=", dataId));
        }
    }

    /**
     * One lock per user-device-action key, kept for the life of the service. Concurrent calls for
     * the same key read and update the entry one at a time, while other keys proceed in parallel.
     */
    private Map<String, ReentrantLock> genActLockMap = Maps.newConcurrentMap();
    /**
     * 生成动态记录
     * @param curtime
     * @param userId
     * @param dtype
     * @param actionType
     */
    public ActionRecordEntity generateActionRecord(Long fileId, long curtime, long userId, int dtype, int actionType, Long refId, Integer mix){
        // Only entries inside this window are reused. If curtime were 100000 and the interval
        // 60000, the lookup would be bounded at 40000, so older activity starts a new entry.
        long cndtime = curtime - GlobalConstants.ACTION_INTERVAL;
        // User 7 on device type 1 doing action 3 gives key 7-1-3. refId is not part of the key, so
        // different references share one lock.
        String key = userId + "-" + dtype + "-" + actionType;
        ReentrantLock lock;
        if (genActLockMap.containsKey(key)) {
            lock = genActLockMap.get(key);
        } else {
            lock = new ReentrantLock();
            genActLockMap.put(key, lock);
        }
        ActionRecordEntity actionRecordEntity = null;
        lock.lock();
        try {
            // Reuses the last entry matching user, device type, action type and refId inside the
            // window. Only when none exists is a new one built, with both dates set to curtime.
            actionRecordEntity = baseDao.selectLastActionEntityByUserAndDtypeAndType(userId, dtype, actionType, cndtime, refId);
            //如果没记录则创建
            if(actionRecordEntity == null){
                actionRecordEntity = new ActionRecordEntity();
                actionRecordEntity.setDtype(dtype);
                actionRecordEntity.setUserId(userId);
                actionRecordEntity.setRefId(refId);
                actionRecordEntity.setActionType(actionType);
                actionRecordEntity.setCreateDate(curtime);
                actionRecordEntity.setUpdateDate(curtime);
            }
            // A new entry takes the caller's mix, and afterwards mix only ever changes to 2. Once
            // any call reports mode 2, later calls passing 1 do not reset it.
            if (actionRecordEntity.getMix() == null) {
                actionRecordEntity.setMix(mix);
            } else if (mix == 2) {
                actionRecordEntity.setMix(mix);
            }
            // Non-share actions track a file id range: startId keeps the first id and endId
            // follows the latest. Files 10, 11 and 12 give the range 10..12. SHARE entries leave
            // the range untouched.
            if (actionType != ActionType.SHARE.getType()) {
                if (actionRecordEntity.getStartId() == null) {
                    actionRecordEntity.setStartId(fileId);
                }
                actionRecordEntity.setEndId(fileId);
            }
            // Inserts the new entry or updates the reused one while the key's lock is still held.
            baseDao.saveOrUpdate(actionRecordEntity);
        } catch (Exception e) {
            // Errors are logged and swallowed. The entity is still returned and may then be
            // unsaved, with no id.
            log.error("method:generateActionRecord(): {}", e);
        } finally {
            lock.unlock();
        }
        return actionRecordEntity;
    }

    /**
     * Share-to-everyone entry. startId stores the creation time rather than a file id, and endId
     * stays null, which is why getActionList accepts a missing edId for SHARE_FILE rows.
     */
    public void generateFileShare2AllActionRecord(long currentTime, Long userId, int mix, Integer dtype) {
        ActionRecordEntity actionRecordEntity = new ActionRecordEntity();
        actionRecordEntity.setDtype(dtype);
        actionRecordEntity.setUserId(userId);
        actionRecordEntity.setActionType(ActionType.SHARE_FILE.getType());
        actionRecordEntity.setCreateDate(currentTime);
        actionRecordEntity.setUpdateDate(currentTime);
        actionRecordEntity.setStartId(currentTime);
        actionRecordEntity.setMix(mix);
        baseDao.save(actionRecordEntity);
    }

    /**
     * Share-to-selected-users entry. Unlike the method above, it takes the id range from the
     * caller and stamps its own current time.
     */
    public void generateFileShare2SomeActionRecord(Long stId, Long endId, Long userId, Integer dtype, int mix) {
        long currentTime = System.currentTimeMillis();
        ActionRecordEntity actionRecordEntity = new ActionRecordEntity();
        actionRecordEntity.setDtype(dtype);
        actionRecordEntity.setUserId(userId);
        actionRecordEntity.setActionType(ActionType.SHARE_FILE.getType());
        actionRecordEntity.setCreateDate(currentTime);
        actionRecordEntity.setUpdateDate(currentTime);
        actionRecordEntity.setStartId(stId);
        actionRecordEntity.setEndId(endId);
        actionRecordEntity.setMix(mix);
        baseDao.save(actionRecordEntity);

    }

    /**
     * Returns one page of the files behind a single entry. The entry's action type picks the same
     * DAO pair getActionList uses, but SHARE_FILE is queried with mode 1 and paging comes from
     * offset and pageSize rather than a pager.
     */
    public ResultMsg getActionDetail(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int offset = jsonData.getInt("offset");
        int pageSize = jsonData.getInt("pageSize");
        // optLong yields 0 for a missing id, which the id >= 1 test then rejects.
        Long id = jsonData.optLong("id");
        if (offset >= 0 && pageSize >= 0 && id != null && id >= 1) {
            String accessId = msgModel.getAccessId();
            Long userId = AccessIdUserIdManager.getUserId(accessId);
            JSONObject result = new JSONObject();
            JSONArray jsonMain = new JSONArray();
            ActionRecordEntity recordEntity = baseDao.selectById(id);
            if (recordEntity == null) {
                return ResultMsg.message(ResultCode.DATA_ERROR);
            }
            Long cnt = 0l;
            if (recordEntity.getActionType() == ActionType.SHARE.getType()) {
                cnt = albumDao.countFileInfosByIds(id, recordEntity.getRefId());
            } else if (recordEntity.getActionType() == ActionType.SHARE_FILE.getType()){
                cnt = shareRelationDao.fileCount(userId,recordEntity.getStartId(),recordEntity.getEndId(),1);
            } else if (recordEntity.getActionType() == ActionType.PUB_GROUP_FILE_ADD.getType()) {
                cnt = pubFileInfoDao.fileCount(recordEntity.getRefId(), ActionType.PUB_GROUP_FILE_ADD.getType(), recordEntity.getStartId(), recordEntity.getEndId(), recordEntity.getUserId());
            } else {
                cnt = fileInfoDao.countFileByActionKey(userId, recordEntity.getActionType(), recordEntity.getDtype(), recordEntity.getStartId(), recordEntity.getEndId());
            }
            // With no files, an empty page with zero pages is returned and the file query is
            // skipped.
            if (cnt == 0) {
                result.put("totalPages", 0);
                result.put("fileNum", cnt);
                result.put("list", jsonMain);
                return ResultMsg.success(result);
            }
            List<Map> files;
            if (recordEntity.getActionType() == ActionType.SHARE.getType()) {
                files = albumDao.selectFileInfosByIds(id, recordEntity.getRefId(), pageSize, offset);
            } else if (recordEntity.getActionType() == ActionType.SHARE_FILE.getType()){
                files = shareRelationDao.selectFilesByIds(userId,recordEntity.getStartId(),recordEntity.getEndId(),pageSize,offset,1);
            } else if (recordEntity.getActionType() == ActionType.PUB_GROUP_FILE_ADD.getType()) {
                files = pubFileInfoDao.selectFileInfosByIds(recordEntity.getRefId(), ActionType.PUB_GROUP_FILE_ADD.getType(), recordEntity.getStartId(), recordEntity.getEndId(), pageSize, offset, recordEntity.getUserId());
            } else {
                files = fileInfoDao.selectFileByActionKey(userId, recordEntity.getActionType(), recordEntity.getDtype(), recordEntity.getStartId(), recordEntity.getEndId(), pageSize, offset);
            }
            if (files != null) {
                files.forEach(elem->{
                    // Each file row gets its owner's access id under the key ower, looked up from
                    // its userId column.
                    elem.put("ower", AccessIdUserIdManager.getAccessId(Long.valueOf(elem.get("userId").toString())));
                });
            }
            result.put("list", files);
            result.put("mix", recordEntity.getMix());
            // Ceiling division: cnt 10 with pageSize 4 gives (10+3)/4 = 3 pages. A pageSize of 0
            // passes the check above and reports one page.
            result.put("totalPages", pageSize > 0 ? (cnt + pageSize - 1) / pageSize : 1);
            result.put("fileNum", cnt);
            JSONObject jsonReturn = new JSONObject();
            jsonReturn.put("data", result);
            return ResultMsg.success(result);
        }
        return ResultMsg.message(ResultCode.DATA_ERROR);
    }

    /**
     * 动态列表获取
     * @param msgModel
     * @return
     */
    public ResultMsg getActionList(MsgModel msgModel) {
        // Builds one page of the feed. It counts entries for the chosen view, fetches the page,
        // then for each entry counts and previews its files, dropping entries that have none.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        //动态类型 1.全部动态 2.我的动态 3.其他分享
        int type = jsonData.optInt("type");
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        int fileSize = jsonData.optInt("fileSize");
        // pageNo must be at least 1. A pageSize of 0 passes this check and goes to createPager as
        // is.
        if(pageNo > 0 && type >= 0 && pageSize >=0){
            String accessId = msgModel.getAccessId();
            Long userId = AccessIdUserIdManager.getUserId(accessId);
            JSONObject result = new JSONObject();
            JSONArray jsonMain = new JSONArray();
            Pager pager = baseDao.createPager(pageNo, pageSize);
            Long cnt = 0l;
            // type 1 is all entries, 2 the caller's own, 3 other users'. Any other type leaves cnt
            // at 0 and returns an empty page.
            if(type == 1){
                cnt = baseDao.getActionCount(userId,accessId);
            }else if(type == 2){
                cnt = baseDao.getMyActionCount(userId,accessId);
            }else if(type == 3){
                cnt = baseDao.getNotMyActionCount(userId,accessId);
            }
            if(cnt == 0){
                result.put("totalPages", 0);
                result.put("pageNo", pageNo);
                result.put("listPath", jsonMain);
                return ResultMsg.success(result);
            }
            List<Map> maps = null;
            if (type == 1) {
                maps = baseDao.getActionList(userId, accessId, pager);
            } else if (type == 2) {
                maps = baseDao.getMyActionList(userId, accessId, pager);
            } else {
                maps = baseDao.getOtherActionList(userId, accessId, pager);
            }
            // An explicit iterator is used so entries can be removed while the list is walked.
            Iterator<Map> mapIterator = maps.iterator();
            while (mapIterator.hasNext()) {
                Map map = mapIterator.next();
                Integer actionType = Integer.valueOf(map.get("actionType").toString());
                List<Map> files = null;
                long num = 0;
                if (actionType == ActionType.SHARE.getType()) {
                    Long addDataId = Long.valueOf(map.get("id").toString());
                    Long albumId = Long.valueOf(map.get("refId").toString());
                    num = albumDao.countFileInfosByIds(addDataId, albumId);
                    if (num > 0) {
                        // Only the first fileSize files are fetched as a preview, always from
                        // offset 0.
                        files = albumDao.selectFileInfosByIds(addDataId, albumId, fileSize, 0);
                    }
                } else if (actionType == ActionType.PUB_GROUP_FILE_ADD.getType()) {
                    Long groupId = Long.valueOf(map.get("refId").toString());
                    Long stId = Long.valueOf(map.get("stId").toString());
                    Long edId = Long.valueOf(map.get("edId").toString());
                    Long uid = Long.valueOf(map.get("userId").toString());
                    num = pubFileInfoDao.fileCount(groupId, actionType, stId, edId, uid);
                    if (num > 0) {
                        files = pubFileInfoDao.selectFileInfosByIds(groupId, actionType, stId, edId, fileSize, 0, uid);
                    }
                } else if (actionType == ActionType.SHARE_FILE.getType()){
                    Long stId = Long.valueOf(map.get("stId").toString());
                    Long edId = null;
                    // edId may be absent or null for share-to-everyone entries, which never set an
                    // end id.
                    if (map.containsKey("edId") && map.get("edId") !=null) {
                        Object edIdObj = map.get("edId");
                        edId = Long.valueOf(edIdObj.toString());
                    }
                    // The list type is passed through as the share query's mode, where
                    // getActionDetail always passes 1.
                    num = shareRelationDao.fileCount(userId,stId,edId,type);
                    if (num > 0) {
                        files = shareRelationDao.selectFilesByIds(userId, stId, edId, fileSize, 0, type);
                    }
                } else {
                    Integer dtype = Integer.valueOf(map.get("dtype").toString());
                    Long stId = Long.valueOf(map.get("stId").toString());
                    Long edId = Long.valueOf(map.get("edId").toString());
                    num = fileInfoDao.countFileByActionKey(userId, actionType, dtype, stId, edId);
                    if (num > 0) {
                        files = fileInfoDao.selectFileByActionKey(userId, actionType, dtype, stId, edId, fileSize, 0);
                    }
                }
                // Entries whose file count is zero are removed from the returned page.
                if (num == 0) {
                    mapIterator.remove();
                    continue;
                }
                // The range ids are only needed for the queries above, so they are removed from
                // the response.
                map.remove("stId");
                map.remove("edId");
                //动态最原始的发起人
                map.put("owner", AccessIdUserIdManager.getAccessId(Long.valueOf(map.get("userId").toString())));
                map.put("num", num);
                if (files != null) {
                    files.forEach(elem->{
                        elem.put("ower", AccessIdUserIdManager.getAccessId(Long.valueOf(elem.get("userId").toString())));
                    });
                    map.put("list", files);
                }
            }
            // The page count comes from the earlier count query; cnt 25 with pageSize 10 gives 3
            // pages.
            pager.setRecordCount(cnt.intValue());
            result.put("totalPages", pager.getPageCount());
            result.put("pageNo", pageNo);
            result.put("fileNum", cnt);
            result.put("listPath", maps);
            JSONObject jsonReturn = new JSONObject();
            jsonReturn.put("data", result);
            return ResultMsg.success(result);
        }
        return ResultMsg.message(ResultCode.DATA_ERROR);
    }

    /**
     * Keeps a reserved number of recent entries per user. For each user id held by
     * AccessIdUserIdManager, it asks for a boundary record id separately for file entries and
     * share entries, then deletes that user's entries past it. A null or -1 boundary means nothing
     * is deleted.
     */
    public void deleteActionsByLimit() {
        try {
            try {
                // All users are trimmed in one transaction, so a failure rolls back every
                // deletion. The failure is rethrown, and an Exception is then logged by the outer
                // catch rather than reaching the caller.
                Trans.begin();
                for (Long userId : AccessIdUserIdManager.userIdAccMap.keySet()) {
                    Long recordId = baseDao.getLimitFileRecord(userId, GlobalConstants.ACTION_RESERVED);
                    if (recordId != null && recordId != -1) {
                        baseDao.deleteLimitFileActions(userId, recordId);
                    }
                    recordId = baseDao.getLimitShareRecord(userId, GlobalConstants.ACTION_RESERVED);
                    if (recordId != null && recordId != -1) {
                        baseDao.deleteLimitShareActions(userId, recordId);
                    }
                }
                Trans.commit();
            } catch (Throwable e) {
                Trans.rollback();
                throw e;
            } finally {
                Trans.close();
            }
        } catch (Exception e) {
            log.error("定时删除动态失败", e);
        }
    }

    /**
     * Loads every entry, with no filter or paging.
     */
    public List<ActionRecordEntity> findAll() {
        return baseDao.queryAll();
    }
}
