/*
 * Implements the album features: creating, editing, deleting and listing albums, linking files to
 * them, the home activity feed, album details and settings, leaving an album, copying an album
 * into a shared one, and reassigning albums when a user is removed. Each public method reads JSON
 * from the request's recData and maps accessIds to user ids through AccessIdUserIdManager. Albums
 * are stored through baseDao (inherited from BaseService) and albumDao, and album-to-file links
 * through albumRelationDao. Adding files to a type-1 album creates a SHARE action record whose id
 * is stored as addDataId on each new link, and the home feed groups its entries by that id.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseService;
import alnenex.common.enums.ActionType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.exception.NoPriException;
import alnenex.pub.modules.action.dao.ActionRecordDao;
import alnenex.pub.modules.action.entity.ActionRecordEntity;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.dao.AlbumRelationDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.AlbumEntity;
import alnenex.pub.modules.files.entity.AlbumRelationEntity;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.trans.Trans;
import org.slf4j.LoggerFactory;
import org.sqlite.util.StringUtils;

@IocBean
public class AlbumService extends BaseService<AlbumDao, AlbumEntity> {
    /**
     * The slf4j logger is cast to the logback class, so loading this class throws
     * ClassCastException if slf4j is bound to a different backend.
     */
    private static final Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger
            (AlbumService.class);
    @Inject
    private AlbumDao                  albumDao;
    @Inject
    private AlbumRelationDao          albumRelationDao;
    @Inject
    private FileInfoDao               fileInfoDao;
    @Inject
    private UserDao                   userDao;
    @Inject
    private AlbumActionAttentionDao   albumActionAttentionDao;
    @Inject
    private ActionRecordDao           actionRecordDao;
    @Inject
    private ActionRecordService       actionRecordService;
    /**
     * Upper bound for getHomeActionList: a recentDay of 366 or more means no time limit on the
     * feed.
     */
    int MAX_RECENT_DAY = 366;
    @Inject
    private CacheManager              cacheManager;

    /**
     * Builds an AlbumEntity from the request, validates it with validAlbumParams before any write,
     * saves it, and returns the generated id as albumId; missing JSON fields fall back to the opt*
     * defaults ("" for text, 0 for numbers, false for flags).
     */
    public ResultMsg createPhotoAlbum(MsgModel msgModel) {
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String name = jsonData.optString("name");
        int type = jsonData.optInt("type");
        int subject = jsonData.optInt("subject");
        Long albumTime = jsonData.optLong("albumtime");
        int gender = jsonData.optInt("gender");
        Boolean isForbid = jsonData.optBoolean("isforbid");
        int openType = jsonData.optInt("opentype");
        List<String> accessIdList = null;
        String accessIds = null;
        // Only a type-1 album with openType 2 keeps an access list, and the caller is appended to
        // it; for example ["a","b"] sent by caller "c" is stored as "a,b,c".
        if (type == 1 && openType == 2) {
            JSONArray accessIdArray = jsonData.optJSONArray("accessIds");
            accessIdList = (List) accessIdArray.toList();
            accessIdList.add(accessId);
            accessIds = StringUtils.join(accessIdList, ",");
        }
        // A non-null result is a DATA_ERROR message, returned before anything is saved.
        ResultMsg validRes = validAlbumParams(name, type, subject, gender, albumTime);
        if (validRes != null) {
            return validRes;
        }
        AlbumEntity albumEntity = new AlbumEntity();
        albumEntity.setUserId(userId);
        albumEntity.setName(name);
        albumEntity.setType(type);
        albumEntity.setSubject(subject);
        // Gender is kept only for subject 1; for every other subject the column is written as
        // null.
        albumEntity.setGender(subject == 1 ? gender : null);
        albumEntity.setAlbumTime(albumTime);
        albumEntity.setAccessIds(accessIds);
        albumEntity.setIsForbid(isForbid);
        // Type-2 albums store a null openType; other types keep the requested value.
        albumEntity.setOpenType(type == 2 ? null : openType);
        // The saved entity carries the generated key, which is what the caller receives as
        // albumId.
        AlbumEntity data = baseDao.save(albumEntity);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("albumId", data.getId());
        return ResultMsg.success(map);

    }

    /**
     * Returns null when the parameters are acceptable, otherwise a DATA_ERROR message: the name
     * must not be blank, type must be 1 or 2, and subject must not be negative.
     */
    private ResultMsg validAlbumParams(String name, int type, int subject, int gender, Long albumTime) {
        if (StrUtil.isBlank(name) || type < 1 || type > 2 || subject < 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        // Subject 0 skips the time and gender checks, so albumTime 0 passes there; any positive
        // subject needs a positive albumTime, and subject 1 also needs gender 1 or 2.
        if (subject > 0) {
            if (albumTime <= 0) {
                return ResultMsg.message(ResultCode.DATA_ERROR);
            }
            if (subject == 1 && (gender < 1 || gender > 2)) {
                return ResultMsg.message(ResultCode.DATA_ERROR);
            }
        }
        return null;
    }

    /**
     * Renames an album and sets its cover image, changing gender and album time only when they are
     * positive; an unknown albumId still returns success without writing anything.
     */
    public ResultMsg modifyAlbum(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String newName = jsonData.optString("newName");
        Long photoId = jsonData.optLong("photoId");
        Long albumId = jsonData.optLong("albumId");
        Long albumtime = jsonData.optLong("albumtime");
        int gender = jsonData.optInt("gender");
        // The checks run before the lookup, so a blank name or a non-positive albumId never
        // reaches the database.
        if (StrUtil.isBlank(newName) || albumId <= 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        AlbumEntity albumEntity = albumDao.selectById(albumId);
        if (albumEntity != null) {
            UserEntity user = cacheManager.getUser(msgModel.getAccessId());
            // Only the album's creator or a user whose isOwner flag is TRUE may edit; a caller
            // with no cached user is refused.
            if (user == null || !(albumEntity.getUserId().equals(user.getId()) || Boolean.TRUE.equals(user.getIsOwner()))) {
                return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
            }
            // Zero (the optInt/optLong default when a field is missing) keeps the stored gender
            // and album time.
            if (gender > 0) {
                albumEntity.setGender(gender);
            }
            if (albumtime > 0) {
                albumEntity.setAlbumTime(albumtime);
            }
            albumEntity.setName(newName);
            // The cover id is written on every call, so a request without photoId stores 0.
            albumEntity.setImgId(photoId);
            baseDao.update(albumEntity);
        }

        return ResultMsg.success();

    }

    /**
     * Handles each id in albumIds separately and reports it as {albumId, isDelete}, with 1 when it
     * was deleted and 0 when the album is missing or the caller is neither its creator nor the
     * owner.
     */
    public ResultMsg deleteAlbum(MsgModel msgModel) {
        String accessId = msgModel.getAccessId();
        UserEntity user = cacheManager.getUser(accessId);
        // hutool's Assert.notNull throws IllegalArgumentException when no cached user matches the
        // accessId.
        Assert.notNull(user);
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray albumIds = jsonData.optJSONArray("albumIds");
        JSONObject jsonDataFile = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int length = albumIds.length();
        // No transaction wraps the loop, so albums deleted before a failing iteration stay
        // deleted.
        for(int i = 0; i < length; i++) {
            JSONObject json = new JSONObject();
            Long albumId = albumIds.optLong(i);
            AlbumEntity albumEntity = baseDao.selectById(albumId);
            if(albumEntity == null){
                json.put("albumId", albumId);
                json.put("isDelete", 0);
                jsonArray.put(json);
            } else if(albumEntity.getUserId().equals(user.getId()) || user.getIsOwner()) {
                // Removes the album row first, then its file links and its attention records, so
                // none of them are left pointing at the deleted album.
                baseDao.delete(albumId.longValue());
                albumRelationDao.deleteRelationById(albumId);
                albumActionAttentionDao.delByAlbumId(albumId);
                json.put("albumId", albumId);
                json.put("isDelete", 1);
                jsonArray.put(json);
            } else {
                json.put("albumId", albumId);
                json.put("isDelete", 0);
                jsonArray.put(json);
            }
        }
        jsonDataFile.put("deleteAlbums", jsonArray);
        return ResultMsg.success(jsonDataFile);
    }

    /**
     * 获取相册列表信息.
     *
     * @param msgModel the msg model
     * @return the photo album
     */
    public ResultMsg getPhotoAlbumList(MsgModel msgModel) {
        // Returns one page of albums filtered by albumType and albumSubjectType, each with its
        // cover file, file count and contributors, plus the caller's user list; a count query runs
        // first so the page query and user lookup are skipped when the count is 0.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        int subject = jsonData.optInt("albumSubjectType");
        int type = jsonData.optInt("albumType");
        int pageNo = jsonData.optInt("pageNo");
        Integer pageSize = jsonData.optInt("pageSize");
        // Subject may be 0, but pageNo and albumType must be positive; pageSize falls back to 0
        // when absent.
        if (pageNo <= 0 || type <= 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray jsonUserArray = new JSONArray();
        List<Long> ownerIds = new ArrayList<>();
        try {
            Pager pager = baseDao.createPager(pageNo, pageSize);
            Long count = baseDao.selectListCount(userId, type, subject);
            // When count is 0 the pager's record count is never set, and the response still
            // reports AlbumNum 0 with an empty Albums array.
            if (count != 0) {
                List<AlbumEntity> albumList = baseDao.selectList(userId, type, subject, pager);
                pager.setRecordCount(count.intValue());
                for (AlbumEntity albumEntity : albumList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", albumEntity.getId());
                    jsonObject.put("name", albumEntity.getName());
                    jsonObject.put("createTime", albumEntity.getCreateDate());
                    jsonObject.put("albumtime", albumEntity.getAlbumTime());
                    jsonObject.put("subject", albumEntity.getSubject());
                    jsonObject.put("type", albumEntity.getType());
                    jsonObject.put("isforbid", albumEntity.getIsForbid());
                    jsonObject.put("openType", albumEntity.getOpenType());
                    jsonObject.put("owner", AccessIdUserIdManager.getAccessId(albumEntity.getUserId()));
                    // 处理头像相关信息
                    if (!ownerIds.contains(String.valueOf(albumEntity.getUserId()))) {
                        ownerIds.add(albumEntity.getUserId());
                    }
                    JSONObject jsonFile = new JSONObject();
                        // The album's full link list is fetched with no pager, so fileNum is its
                        // size and the first row becomes the cover.
                        List<Map> maps = albumRelationDao.selectFileInfoForAlbum(albumEntity.getId(), null,null);
                        //为了把人员去重
                        Set<String> fileOwers =  new HashSet<>();
                        // The HashSet removes repeated contributors; a user who added three files
                        // appears once in fileOwers.
                        maps.stream().forEach(e -> fileOwers.add(AccessIdUserIdManager.getAccessId(Long.valueOf(e.get("user_id").toString()))));
                        jsonObject.put("fileOwers",fileOwers);
                        // Albums with no files get fileNum 0 and an empty fileModel object.
                        if (maps.size() > 0) {
                            Map map = maps.get(0);
                            jsonFile.put("id", map.get("id"));
                            jsonFile.put("name", map.get("name"));
                            jsonFile.put("fileMd5", map.get("fileMd5"));
                            jsonFile.put("ower", map.get("ower"));
                            jsonObject.put("fileNum",maps.size());
                        }else{
                            jsonObject.put("fileNum",0);
                        }
                    jsonObject.put("fileModel", jsonFile);
                    jsonArray.put(jsonObject);
                }
                if (ownerIds.size() > 0) {
                    // The user list is looked up by the caller's id, not by the album owners, and
                    // each entry's markName is copied into nickName.
                    List<Map> userEntities = userDao.getUserInfoList(userId);
                    if (userEntities != null && userEntities.size() > 0) {
                        for (Map map : userEntities) {
                            map.put("nickName",map.get("markName"));
                            jsonUserArray.put(map);
                        }
                    }
                    json.put("UserInfos", jsonUserArray);
                }
            }
            json.put("AlbumNum", count);
            json.put("Albums", jsonArray);
            json.put("totalPages", pager.getPageCount());
            json.put("pageNo", pageNo);
        } catch (JSONException e) {
            logger.info("method:getPhotoAlbumList(): 获取相册列表异常  ");
        }
        return ResultMsg.success(json);
    }

    /**
     * 添加图片到相册.
     *
     * @param msgModel the msg model
     * @return result msg
     */
    public ResultMsg addImgToAlbum(MsgModel msgModel) {
        // Links every file in fileIds to every album in albumIds through saveAlbumAction;
        // NoPriException maps to USER_NO_AUTH_ERROR and any other Exception to a failed result.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long currentUserId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONArray albumIds = jsonData.optJSONArray("albumIds"); // 加入到的相册IDs
        JSONArray fileIds = jsonData.optJSONArray("fileIds"); // 添加的图片/视频IDs
        Integer dtype = msgModel.getDtype();
        if (albumIds == null || fileIds == null) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        // One timestamp is taken for the whole call, so the action records and links created here
        // share the same time.
        long curtime = System.currentTimeMillis();
        try {
            // With a dtype the work runs in a Nutz transaction, so throwing NoPriException rolls
            // back any links already saved; Trans.close in finally runs on every path.
            if (dtype != null) {
                try{
                    Trans.begin();
                    ResultMsg resultMsg = saveAlbumAction(currentUserId, curtime, dtype, albumIds, fileIds);
                    if (resultMsg != null) {
                        // A refusal is turned into an exception so that the rollback path above
                        // undoes the earlier writes.
                        throw new NoPriException();
                    }
                    Trans.commit();
                }catch(Throwable e){
                    Trans.rollback();
                    throw e;
                }finally{
                    Trans.close();
                }
            } else {
                // Without a dtype there is no transaction, so links saved for earlier albums stay
                // in place when a later album is refused.
                ResultMsg resultMsg = saveAlbumAction(currentUserId, curtime, dtype, albumIds, fileIds);
                if (resultMsg != null) {
                    throw new NoPriException();
                }
            }
        }catch(NoPriException e){
            // Both paths report a refusal as USER_NO_AUTH_ERROR rather than a failure.
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        } catch (Exception e) {
            return ResultMsg.failed();
        }
        return ResultMsg.success();
    }

    /**
     * Returns null when done, or USER_NO_AUTH_ERROR when the request names a single album that is
     * forbidden to the caller; album ids that do not exist are skipped.
     */
    private ResultMsg saveAlbumAction(long currentUserId, long curtime, Integer dtype, JSONArray albumIds, JSONArray fileIds) {
        for (Object elem : albumIds) {
            Long albumId = Long.valueOf(elem.toString());
            Long addDataId = null;
            // A null dtype is stored as 0 in the action record; only the local parameter changes.
            if (dtype == null) {
                dtype = 0;
            }
            AlbumEntity albumEntity = baseDao.selectById(albumId);
            if (albumEntity == null) {
                continue;
            }
            boolean notSamePerson = !Objects.equals(albumEntity.getUserId(), Long.valueOf(currentUserId));
            // A forbidden album is refused only for callers other than its creator; with several
            // album ids it is skipped, for example [5,6] with album 5 forbidden still links the
            // files to 6, while [5] alone returns an error.
            if (notSamePerson && albumEntity.getIsForbid()) {
                logger.error("method:addImgToAlbum(): 禁止他人添加图片--> albumId:{} ,name:{}",
                        albumId, albumEntity.getName());
                if (albumIds.length() > 1) {
                    continue;
                } else {
                    return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
                }
            }
            // 只有共享相册才增加动态
            if (albumEntity.getType() == 1) {
                // Only type-1 albums get a SHARE action record, and its id becomes addDataId on
                // each link saved below; type-2 links keep a null addDataId.
                ActionRecordEntity actionRecordEntity = actionRecordService.generateActionRecord(null, curtime,
                        currentUserId, dtype,
                        ActionType.SHARE.getType(), albumId, 1);
                addDataId = actionRecordEntity.getId();
            }
            for (Object fileIdObj : fileIds) {
                Long fileId = Long.valueOf(fileIdObj.toString());
                // An existing album/file pair is not inserted again, but the action record above
                // is still created even when every file is already linked.
                boolean isExist = albumRelationDao.isExist(albumId, fileId);
                if (!isExist) {
                    AlbumRelationEntity albRelationEntity = new AlbumRelationEntity();
                    albRelationEntity.setUserId(currentUserId);
                    albRelationEntity.setAddTime(curtime);
                    albRelationEntity.setAddDataId(addDataId);
                    albRelationEntity.setAlbumId(albumId);
                    albRelationEntity.setFileId(fileId);
                    albumRelationDao.save(albRelationEntity);
                }
            }
        }
        return null;
    }

    /**
     * Removes album-file links either by link ids (rIds) or by albumId plus fileIds, applying the
     * same creator-or-owner rule as the other album edits.
     */
    public ResultMsg delRelateAlbum(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int albumId = jsonData.optInt("albumId");
        JSONArray rIds = jsonData.optJSONArray("rIds");
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // In the rIds mode each link is checked on its own album; ids that do not exist or are not
        // permitted are dropped silently, and the call still returns success.
        if (rIds != null) {
            JSONArray allowed = new JSONArray();
            for (Object rId : rIds) {
                AlbumRelationEntity relation = albumRelationDao.selectById(Long.parseLong(rId.toString()));
                if (relation != null && mayChangeAlbum(user, relation.getAlbumId())) {
                    allowed.put(rId);
                }
            }
            // Only the permitted ids reach the delete, so an empty array is passed when none are
            // permitted.
            albumRelationDao.deleteRelationInfoByIds(allowed);
        } else {
            // In the albumId mode a single check covers the whole album before any fileIds are
            // removed.
            if (!mayChangeAlbum(user, (long) albumId)) {
                return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
            }
            JSONArray fileIds = jsonData.optJSONArray("fileIds");
            albumRelationDao.deleteRelationInfo(albumId, fileIds);
        }
        return ResultMsg.success();
    }

    /**
     * As for the album's other changes: its creator or the device owner. A missing album has nothing to guard.
     */
    private boolean mayChangeAlbum(UserEntity user, Long albumId) {
        AlbumEntity albumEntity = albumDao.selectById(albumId);
        // A null user is refused only when the album exists; for an album id with no row the
        // method returns true for anyone.
        return albumEntity == null
                || (user != null && (albumEntity.getUserId().equals(user.getId()) || Boolean.TRUE.equals(user.getIsOwner())));
    }


    /**
     * 获取某相册的图像文件列表.
     *
     * @param msgModel the msg model
     * @return result msg
     */
    public ResultMsg getAlbumFileList(MsgModel msgModel) {
        // Returns one page of an album's files: the count comes first and sets the pager's record
        // count, and the page query is skipped when the count is 0.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        long albumId = jsonData.optLong("albumId");

        if (pageNo <= 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        JSONObject json = new JSONObject();
        // pageSize falls back to 0 when absent and is passed to createPager unchanged; only pageNo
        // is validated.
        Pager pager = baseDao.createPager(pageNo, pageSize);
        int count = albumRelationDao.selectFileCountForAlbum(albumId, null);
        pager.setRecordCount(count);
        List<Map> fileInfoList;
        if (count == 0) {
            fileInfoList = new ArrayList<>();
        } else {
            fileInfoList = albumRelationDao.selectFileInfoForAlbum(albumId, null, pager);
        }
        json.put("fileNum", count);
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("listPath", fileInfoList);
        return ResultMsg.success(json);
    }

    /**
     * 首页获取最近N天的动态列表.
     *
     * @param msgModel the msg model
     * @return result msg
     */
    public ResultMsg getHomeActionList(MsgModel msgModel) {
        // Builds the home feed: one entry per action row in the time window, each with up to
        // fileSize files, plus the paging numbers and the caller's user list.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int recentDay = jsonData.optInt("recentDay");
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        int fileSize = jsonData.optInt("fileSize"); // 每次显示的文件记录条数
        // pageSize 0 is accepted here; only a negative value is rejected.
        if (pageNo <= 0 || recentDay <=0 || pageSize < 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        JSONObject result = new JSONObject();
        JSONArray jsonMain = new JSONArray();
        Pager pager = baseDao.createPager(pageNo, pageSize);
        Long dayTime = null; // 为空表示不限时间
        // The cutoff is now minus recentDay days in epoch milliseconds, for example recentDay 7
        // gives the moment seven days before the call; 366 or more leaves dayTime null and removes
        // the limit.
        if (recentDay < MAX_RECENT_DAY) {
            Date endTime = DateUtil.offset(new Date(), DateField.DAY_OF_YEAR, -recentDay);
            dayTime = endTime.getTime();
        }
        Long cnt = albumRelationDao.getHomeActionCount(dayTime, userId);
        // An empty feed returns early with totalPages 0 and no UserInfos.
        if (cnt.longValue() == 0) {
            result.put("totalPages", 0);
            result.put("pageNo", pageNo);
            result.put("listPath", jsonMain);
            return ResultMsg.success(result);
        } else {
            List<Map> maps = albumRelationDao.getHomeActionList(dayTime, userId, pager);
            for (Map map : maps) {
                // Each row's addDataId and album id select the files added together in that
                // action; fileSize and 0 are passed as the remaining query arguments.
                Long addDataId = Long.valueOf(map.get("addDataId").toString());
                Long albumId = Long.valueOf(map.get("id").toString());
                map.put("owner",AccessIdUserIdManager.getAccessId(Long.valueOf(map.get("userId").toString())));
                // Every file row gets "ower" set to its adder's accessId, and each feed row gets
                // "owner" set to its own user's accessId.
                List<Map> files = baseDao.selectFileInfosByIds(addDataId, albumId, fileSize, 0);
                files.forEach(elem->elem.put("ower", AccessIdUserIdManager.getAccessId(Long.valueOf(elem.get("userId").toString()))));
                map.put("list", files);
            }
            // The record count is set after the page is read; only totalPages depends on it.
            pager.setRecordCount(cnt.intValue());
            result.put("totalPages", pager.getPageCount());
            result.put("pageNo", pageNo);
            JSONArray jsonArray = new JSONArray();
            List<Map> userInfos = userDao.getUserInfoList(userId);
            if (userInfos != null && userInfos.size() > 0) {
                for (Map map : userInfos) {
                    JSONObject jsonMemb = new JSONObject();
                    jsonMemb.put("accessId", map.get("accessId"));
                    jsonMemb.put("headImg", map.get("headImg"));
                    jsonMemb.put("nickName", map.get("markName"));
                    jsonArray.put(jsonMemb);
                }
            }
            result.put("UserInfos", jsonArray);
            result.put("fileNum", cnt);
            result.put("listPath", maps);
            JSONObject jsonReturn =  new JSONObject();
            jsonReturn.put("data", result);
            return ResultMsg.success(result);
        }
    }
    /**
     * 首页点击动态进入查看更多组图的分页查询.
     *
     * @param msgModel the msg model
     * @return result msg
     */
    public ResultMsg getHomeActionPhotoList(MsgModel msgModel) {
        // Pages through the files of one action (addDataId) by raw offset and pageSize instead of
        // a page number.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());

        Long addDataId = jsonData.optLong("addDataId");
        // getInt throws JSONException when offset or pageSize is missing, unlike the optInt calls
        // used elsewhere.
        int offset = jsonData.getInt("offset");
        int pageSize = jsonData.getInt("pageSize");
        Long cnt = baseDao.selectCount(addDataId);
        List<Map> list;
        if(cnt == 0 ){
            list = new ArrayList<>();
        }else {
            list = baseDao.selectList(addDataId, offset, pageSize);
        }
        JSONObject result = new JSONObject();
        // Ceiling division: 25 files with pageSize 10 give (25 + 9) / 10 = 3 pages; a pageSize of
        // 0 or less reports 1 page.
        result.put("totalPages", pageSize > 0 ? (cnt + pageSize - 1) / pageSize : 1);
        result.put("fileNum", cnt);
        result.put("listPath", list);
        return ResultMsg.success(result);
    }

    /**
     * Returns the caller's photo files for the page, as grouped by fileInfoDao, with no checks on
     * pageNo or pageSize.
     */
    public ResultMsg getDateOfPhotoFileList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        //当前页码
        int pageNo = jsonData.optInt("pageNo");
        //每页记录数
        int pageSize = jsonData.optInt("pageSize");
        //相册id，默认为0
        Long albumId = jsonData.optLong("albumId", 0);
        //用户id
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject json = new JSONObject();
        Pager pager = baseDao.createPager(pageNo, pageSize);
        // albumId 0 (the default) is passed through unchanged; the DAO decides what it means.
        List<Map> maps = fileInfoDao.getDateOfPhotoFileList(userId, albumId, pager);
        json.put("listPath", maps);
        return ResultMsg.success(json);
    }

    /**
     * 获取相册(图像文件)的详细信息.
     *
     * @param msgModel the msg model
     * @return result msg
     */
    public ResultMsg getAlbumInfo(MsgModel msgModel)  {
        // Returns an album's settings, owner, collect flag and file count; for type-1 albums it
        // also returns the users involved with it.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long albumId = jsonData.optLong("albumId");
        JSONObject result = new JSONObject();
        AlbumEntity albumEntity = baseDao.selectById(albumId);
        if (albumEntity == null) {
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        Long currentUserId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // An album with openType 2 is visible only to its creator or to a caller whose accessId
        // appears in the stored accessIds text.
        if (Objects.equals(albumEntity.getOpenType(), 2)
            && !albumEntity.getUserId().equals(currentUserId)
            && !albumEntity.getAccessIds().contains(msgModel.getAccessId())) {
            return ResultMsg.message(ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        }
        result.put("id", albumEntity.getId());
        result.put("name", albumEntity.getName());
        result.put("isforbid", albumEntity.getIsForbid());
        result.put("opentype", albumEntity.getOpenType());
        result.put("createTime", albumEntity.getCreateDate());
        result.put("owner", AccessIdUserIdManager.getAccessId(albumEntity.getUserId()));
        result.put("albumtime", albumEntity.getAlbumTime());
        result.put("gender", albumEntity.getGender());
        result.put("subject", albumEntity.getSubject());
        result.put("type", albumEntity.getType());
        // isCollect tells whether the caller has an attention record for this album.
        result.put("isCollect",albumActionAttentionDao.isAttention(albumEntity.getId(), currentUserId));
        int fileNum = albumRelationDao.selectFileCountForAlbum(albumEntity.getId(), null);
        result.put("fileNum", fileNum);

        List userList = new ArrayList<>();
        if (albumEntity.getType() == 1) {
            // userIds comes from the album's link rows and is matched against the caller's user
            // list below.
            List<Long> userIds = albumRelationDao.queryUserIds(albumId);
            List<Map> addUserIds = userDao.getUserInfoList(currentUserId, null,false);
            Boolean isFullyOpen = true;
            List<Long> authUserIds = new ArrayList<>();
            // An album is fully open unless it has openType 2 and a non-blank access list; in that
            // case the caller and every listed accessId become authorised users.
            if (albumEntity.getOpenType() == 2 && StrUtil.isNotBlank(albumEntity.getAccessIds())) {
                isFullyOpen = false;
                authUserIds.add(currentUserId);
                for (String accId : albumEntity.getAccessIds().split(",")) {
                    authUserIds.add(AccessIdUserIdManager.getUserId(accId));
                }
            }
            for (Map user: addUserIds) {
                Long vuserId = AccessIdUserIdManager.getUserId(user.get("accessId").toString());
                // A candidate appears only if it is in userIds or is an authorised user; anyone
                // else is left out of UserInfos.
                if (!userIds.contains(vuserId) && !authUserIds.contains(vuserId)) {
                    continue;
                }
                user.put("nickName", user.get("markName"));
                user.remove("markName");
                // Example for a restricted album listing "a,b": user c, who is in userIds but not
                // listed, gets isAddPhoto true and isUser false; in a fully open album isAddPhoto
                // is always true and isUser always false.
                user.put("isAddPhoto", isFullyOpen ? true :userIds.contains(vuserId));
                user.put("isUser", authUserIds.contains(vuserId));
                userList.add(user);
            }
        }
        result.put("UserInfos", userList);
        return ResultMsg.success(result);
    }

    /**
     * 修改相册设置.
     *
     * @param msgModel the msg model
     * @return result msg
     */
    public ResultMsg modifyAlbumSetting(MsgModel msgModel)  {
        // Applies isforbid, opentype and accessIds to an existing album for its creator or the
        // owner; the type value read from the request is not used.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long albumId = jsonData.optLong("albumId");
        boolean isForbid = jsonData.optBoolean("isforbid");
        int openType = jsonData.optInt("opentype");
        jsonData.optInt("type");
        AlbumEntity albumEntity = baseDao.selectById(albumId);
        if (albumEntity == null) {
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if (user == null || !(albumEntity.getUserId().equals(user.getId()) || Boolean.TRUE.equals(user.getIsOwner()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        // setHomeAlbumProperty also forces the album's type to 1.
        setHomeAlbumProperty(jsonData,isForbid, openType, albumEntity);
        baseDao.update(albumEntity);
        return  ResultMsg.success();
    }

    /**
     * Writes the sharing settings onto the entity without saving it, so callers must call update
     * or save afterwards; any openType other than 2 clears the access list to null.
     */
    private void setHomeAlbumProperty(JSONObject jsonData, boolean isForbid, int openType, AlbumEntity albumEntity) {
        String accessIds = null;
        if (openType == 2) {
            JSONArray accIds = jsonData.optJSONArray("accessIds");
            // JSONArray.join wraps strings in quotes, so they are removed: ["a","b"] joins to
            // "a","b" and is stored as a,b.
            accessIds = accIds.join(",").replaceAll("\"", "");
        }
        albumEntity.setAccessIds(accessIds);
        albumEntity.setIsForbid(isForbid);
        albumEntity.setOpenType(openType);
        // Every album passed through here becomes type 1, which is how copyPerToHome turns its
        // copy into a shared album.
        albumEntity.setType(1);
    }
    // 退出家庭相册
    public ResultMsg exitFamilyAlbum(MsgModel msgModel)  {
        // Removes one user's links from an album; getLong and getString throw JSONException when
        // albumId or delAccessId is missing.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long albumId = jsonData.getLong("albumId");
        String delAccessId = jsonData.getString("delAccessId");
        Long userId = AccessIdUserIdManager.getUserId(delAccessId);
        AlbumEntity albumEntity = baseDao.selectById(albumId);
        if (albumEntity == null) {
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        // A user may remove themselves; removing someone else requires being the album's creator
        // or the owner.
        if (user == null || !(delAccessId.equals(msgModel.getAccessId())
            || albumEntity.getUserId().equals(user.getId()) || Boolean.TRUE.equals(user.getIsOwner()))) {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
        // Only link rows for this album and user are deleted; the album row itself stays.
        albumRelationDao.del(albumId,userId);

        return  ResultMsg.success();

    }

    /**
     * Lists the albums the caller can upload to, one page at a time, enriching each row like
     * getPhotoAlbumList: contributors, file count and cover file.
     */
    public ResultMsg getSelectPhotoAlbumList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        Pager pager = baseDao.createPager(pageNo, pageSize);
        // When the count is 0 the list query is skipped and the response reports AlbumNum 0 with
        // an empty list.
        Long count = baseDao.selectCanUploadCount(userId);
        List<Map> list;
        if (count == 0) {
            list = new ArrayList<>();
        } else {
            list = baseDao.selectAlbumCanUpload(userId, pager);
            pager.setRecordCount(count.intValue());
            for (Map elem : list) {
                JSONObject jsonFile = new JSONObject();
                // The full link list has no pager; unlike getPhotoAlbumList, fileNum is written
                // even when it is 0, and the cover here has no ower field.
                List<Map> maps = albumRelationDao.selectFileInfoForAlbum(Long.valueOf(elem.get("id").toString()), null, null);
                //为了把人员去重
                Set<String> fileOwers = new HashSet<>();
                maps.stream().forEach(e -> fileOwers.add(AccessIdUserIdManager.getAccessId(Long.valueOf(e.get("user_id").toString()))));
                elem.put("fileOwers", fileOwers);
                if (maps.size() > 0) {
                    Map firstFile = maps.get(0);
                    jsonFile.put("id", firstFile.get("id"));
                    jsonFile.put("name", firstFile.get("name"));
                    jsonFile.put("fileMd5", firstFile.get("fileMd5"));
                }
                elem.put("fileNum", maps.size());
                elem.put("fileModel", jsonFile);
            }

        }
        JSONObject json = new JSONObject();
        json.put("AlbumNum", count);
        json.put("totalPages", pager.getPageCount());
        json.put("Albums", list);
        json.put("pageNo", pageNo);

        return ResultMsg.success(json);
    }

    /**
     * Copies an album into a new type-1 album with the requested sharing settings, then copies its
     * file links onto the copy.
     */
    public ResultMsg copyPerToHome(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long albumId = jsonData.optLong("albumId");
        Boolean isForbid = jsonData.optBoolean("isforbid");
        int openType = jsonData.optInt("opentype");
        AlbumEntity albumEntity = baseDao.selectById(albumId);
        if (albumEntity == null) {
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        long createDate = System.currentTimeMillis();
        // Clearing the id makes save insert a new row; the copy keeps the original creator's
        // userId.
        albumEntity.setId(null);
        albumEntity.setCreateDate(createDate);
        albumEntity.setUpdateDate(createDate);
        // Setting the properties before save means the new row is stored as type 1 from the start.
        setHomeAlbumProperty(jsonData, isForbid, openType, albumEntity);
        baseDao.save(albumEntity);
        // The links are read by the original albumId, so the loop below copies them while the
        // originals stay attached to the source album.
        List<AlbumRelationEntity> relationList = albumRelationDao.queryByAlbumId(albumId);
        Long addDataId = null;
        try{

            Integer dtype = msgModel.getDtype();
            // The SHARE record is attributed to the album's creator and points at the new album,
            // because save has filled in the copy's id.
            ActionRecordEntity actionRecordEntity = actionRecordService.generateActionRecord(null, createDate,
                    albumEntity.getUserId(), dtype,
                    ActionType.SHARE.getType(), albumEntity.getId(), 1);
            if (actionRecordEntity != null){
                addDataId = actionRecordEntity.getId();
            }
        }catch(Exception e){
            // If recording the action fails, the copy still goes ahead, and its links get a null
            // addDataId.
            logger.error("复制相册时保存相册动态失败");
        }

        // The lambda below can only capture an effectively final variable, so addDataId is copied
        // here.
        Long finalAddDataId = addDataId;
        relationList.forEach(elem->{
            elem.setId(null);
            elem.setAddDataId(finalAddDataId);
            elem.setAlbumId(albumEntity.getId());
            elem.setCreateDate(createDate);
            elem.setUpdateDate(createDate);
            albumRelationDao.save(elem);

        });
        return  ResultMsg.success();
    }

    /**
     * Runs when a user is removed: after baseDao.deleteByOtherIsNull, each of the user's type-1
     * albums whose access list names the owner is handed to the owner.
     */
    public void deleteByOtherIsNull(Long userId) {
        baseDao.deleteByOtherIsNull(userId);
        Long ownerId = userDao.selectOwner().getId();
        String owerAccessId = AccessIdUserIdManager.getAccessId(ownerId);
        List<AlbumEntity> list = baseDao.selectListByUserId(userId, 1);
        for (AlbumEntity albumEntity:
             list) {
            if (StrUtil.isNotBlank(albumEntity.getAccessIds())) {
                String[] userids = albumEntity.getAccessIds().split(",");
                // The access list is split and matched exactly, so an accessId only matches a
                // whole entry.
                boolean hasowner= Arrays.asList(userids).contains(owerAccessId);
                if (hasowner) {
                    // Example: accessIds "x,y" where y is the owner's accessId moves the album's
                    // user_id to the owner's id.
                    baseDao.updateProperties(Chain.make("user_id", ownerId),Cnd.where("id", "=", albumEntity.getId()));
                    continue;
                }
            }
            // Albums that do not list the owner keep their user_id; the value written is the one
            // already stored.
            baseDao.updateProperties(Chain.make("user_id", albumEntity.getUserId()),Cnd.where("id", "=", albumEntity.getId()));
        }

    }
}
