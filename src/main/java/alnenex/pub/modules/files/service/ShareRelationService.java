/*
 * Serves the file-sharing requests: listing what other users have shared with the caller, changing
 * how the caller's files are shared, and copying shared files into the caller's own folders. Each
 * public method parses the JSON in the message's received data and resolves access ids to user ids
 * through AccessIdUserIdManager. Share state is kept in two places that the write methods update
 * together: the is_pri and share_time columns of file_info, and the share relation rows reached
 * through baseDao and shareRelationDao. The sharing methods also write an action record and send a
 * push message once the data changes are made.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import alnenex.common.base.BaseService;
import alnenex.common.enums.FileType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.FileIsPriEnums;
import alnenex.pub.common.enums.Yn;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.common.utils.MethodUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.ShareRelationEntity;
import alnenex.pub.modules.files.vo.PIdDiskKeyModel;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.dao.UserGroupDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserGroupService;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ShareRelationService extends BaseService<ShareRelationDao, ShareRelationEntity>{
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ShareRelationService.class);

    @Inject
    private ShareRelationDao shareRelationDao;

    @Inject
    private FileInfoDao fileInfoDao;

    @Inject
    private UserDao userDao;

    @Inject
    private DirInfoDao dirInfoDao;

    @Inject
    private UserGroupService userGroupService;

    @Inject
    private UserGroupDao userGroupDao;

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    @Inject
    private CopyFileService copyFileService;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private ActionRecordService actionRecordService;

    /**
     * 查询共享给当前用户的文件列表
     * @param msgModel
     * @return
     */
    public ResultMsg getShareFile(MsgModel msgModel){
        // Every request field is optional. A missing pageNo, condition or isSort reads as 0 or
        // false, and a missing keyValue is null, which selects the paged branch below.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String keyValue = jsonData.has("keyValue") ? jsonData.getString("keyValue") : null;
        int pageNo = jsonData.optInt("pageNo");
        int condition = jsonData.optInt("condition");
        boolean isSort = jsonData.optBoolean("isSort");

        JSONObject json = new JSONObject();
        int pageSize = 20;
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        Long cnt = 0L;
        List<Map> fileList = null;
        // The same pager serves both branches: the database pages the results when there is no
        // keyword, and its offset is used to slice the in-memory list when there is one.
        Pager pager = baseDao.createPager(pageNo,pageSize);
        int totalPages = 0;
        // With no keyword the count and the page both come from the database. The search branch
        // has to load the whole unpaged list, because matches inside shared folders are added and
        // re-sorted in memory.
        if(StrUtil.isBlank(keyValue)){ //关键字为空时，取有分页的数据
            cnt = shareRelationDao.getShareFileCount(userId,keyValue);
            totalPages = pager.setRecordCount(cnt.intValue()).getPageCount();

            // An empty result returns early with totals of zero, so the user lookup below runs
            // only when there are files to list.
            if(cnt == 0 ){
                json.put("totalPages", 0);
                json.put("pageNo", pageNo);
                json.put("totalNum", cnt);
                json.put("fileList", Lists.newArrayList());
                json.put("userList",Lists.newArrayList());
                return ResultMsg.success(json);
            }

            fileList = baseDao.getShareFiles(userId,pager,keyValue, condition, isSort);
        }else{
            List<Map> vfileList = baseDao.getShareFiles(userId, keyValue, condition, isSort); //取没有分页的数组

            if(vfileList == null || vfileList.size() == 0 ){
                json.put("totalPages", 0);
                json.put("pageNo", pageNo);
                json.put("totalNum", cnt);
                json.put("fileList", Lists.newArrayList());
                json.put("userList",Lists.newArrayList());
                return ResultMsg.success(json);
            }

            fileList = new ArrayList<>();   //对搜索的结果进行处理

            Map<String,Object> parentIds = null;
            // Keeps entries whose name contains the keyword, ignoring case. totalNum is counted
            // here from these direct matches only; the folder contents added later are not
            // included in it.
            for(Map map: vfileList){
                if(map.get("name") != null && map.get("name").toString().toLowerCase().indexOf(keyValue.toLowerCase()) >= 0){
                    fileList.add(map);
                    cnt++;
                }

                // Folders are entries whose isFile equals Yn.N. Each folder's own path prefix (its
                // parentIdsPath plus its id plus the separator) is mapped to the folder's
                // lastModified, so that its contents can be searched and dated below.
                if(map.get("isFile") != null && Yn.N.getType().equals(Integer.valueOf(map.get("isFile").toString()))){
                    if (parentIds == null)
                        parentIds = new HashMap<String, Object>();

                    if(map.get("parentIdsPath") != null)
                        parentIds.put(map.get("parentIdsPath").toString() + map.get("id").toString() + File.separator , map.get("lastModified"));
                }
            }

            // Adds the keyword matches found under any of the collected folder path prefixes. This
            // runs only when at least one folder was listed.
            if(parentIds != null){
                List<Map> list = baseDao.searchNextByKeyValue(keyValue, parentIds.keySet(), null);
                fileList.addAll(list);
            }

            // The page count is taken before the sort and the slice, from the full combined list.
            totalPages = pager.setRecordCount(fileList.size()).getPageCount();

            Map<String, Object> finalParentIds = parentIds;
            // Sorts newest first by lastModified. An entry without a date first takes the date of
            // the folder whose path prefix starts its parentIdsPath, and the put writes that date
            // back into the row map. An entry that still has no date sorts after every dated one.
            Collections.sort(fileList, new Comparator<Map>() {
                @Override
                public int compare(Map o1, Map o2) {
                    if( o1.get("lastModified") == null || o2.get("lastModified") == null){
                        for(String idpath : finalParentIds.keySet()){
                            if(o1.get("parentIdsPath") != null && o1.get("parentIdsPath").toString().indexOf(idpath) == 0)
                                o1.put("lastModified", finalParentIds.get(idpath));
                            if(o2.get("parentIdsPath") != null && o2.get("parentIdsPath").toString().indexOf(idpath) == 0)
                                o2.put("lastModified", finalParentIds.get(idpath));
                        }
                    }
                    if(o2.get("lastModified") == null)
                        return -1;
                    if(o1.get("lastModified") == null)
                        return 1;
                    return Long.valueOf(o2.get("lastModified").toString()).compareTo(Long.valueOf(o1.get("lastModified").toString()));
                }
            });

            // Pages in memory. For example, with pageNo 2 the pager offset is 20 and the end is
            // 40; with 27 results the end is clipped to 27 and the page holds items 20 to 26.
            if(fileList.size() > 0){
                int end = pager.getOffset() + pageSize;
                if(end > fileList.size())
                    end = fileList.size();
                fileList = fileList.subList(pager.getOffset(), end);
            }
        }

        // Collects the owners of the files on this page only, so the returned userList holds just
        // the sharers who appear on the current page.
        Set<Long> userIdSet = fileList.stream().map(elem -> Long.valueOf(elem.get("user_id").toString())).collect(Collectors.toSet());
        // 返回共享给你的所有用户列表给前端做条件查询
        List<Map> userInfoList = userDao.getUserInfoList(userId);
        List<Map> userList;
        if(!userInfoList.isEmpty()){
            userList = userInfoList.stream().filter(elem -> userIdSet.contains(Long.valueOf(elem.get("user_id").toString())))
                    .collect(Collectors.toList());
        }else
            userList = Lists.newArrayList();
        json.put("totalPages", totalPages);
        json.put("pageNo", pageNo);
        json.put("totalNum", cnt);
        json.put("fileList", fileList);
        json.put("userList",userList);

        return ResultMsg.success(json);
    }

    /**
     * 查询分享给当前用户的用户列表
     * @param msgModel
     * @return
     */
    public ResultMsg getShareUserList(MsgModel msgModel){
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        JSONObject json = new JSONObject();
        // A page number of zero or below is treated as page 1, so the pager and the returned
        // pageNo both start at 1.
        pageNo = pageNo <= 0 ? 1 : pageNo;
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        Long cnt = baseDao.getShareUserCount(userId);

        // With no sharers it reports one page rather than zero, and it leaves out totalNum.
        if(cnt == 0 ){
            json.put("totalPages", 1);
            json.put("pageNo", pageNo);
            json.put("list", Lists.newArrayList());
            return ResultMsg.success(json);
        }

        int pageSize = 20;
        Pager pager = baseDao.createPager(pageNo,pageSize);

        List<Map> userList = baseDao.getShareUserList(userId,pager);

        // The record count is set after the query, since the pager is only needed here to compute
        // totalPages.
        pager.setRecordCount(cnt.intValue());

        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("totalNum", cnt);
        json.put("list", userList);

        return ResultMsg.success(json);
    }

    /**
     * 与文件共享同样的查询方式
     * 按用户查询共享的文件
     * accessId 是分享用户的accessId
     * @param msgModel
     * @return
     */
    public ResultMsg getUserShareFile(MsgModel msgModel){
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        int condition = jsonData.optInt("condition");
        boolean isSort = jsonData.optBoolean("isSort");
        String ownerAccessId = jsonData.optString("accessId");
        int pageSize = 20;

        JSONObject json = new JSONObject();
        // The files are looked up for the owner named by accessId in the request data, not for the
        // caller. The caller's own id is resolved separately below.
        Long userId = AccessIdUserIdManager.getUserId(ownerAccessId);
        Long cnt = baseDao.getUserShareFilesCount(userId);
        if(cnt == 0){
            json.put("totalPages", 1);
            json.put("pageNo", pageNo);
            json.put("list", Lists.newArrayList());
            json.put("totalNum", 0);
            return ResultMsg.success(json);
        }
        Pager pager = baseDao.createPager(pageNo,pageSize);

        Long shareUserId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // When callers view their own shares, null is passed as the share user id instead of their
        // own id.
        if(userId.equals(shareUserId)){
            shareUserId = null;
        }
        List<Map> list = baseDao.getUserShareFiles(userId, shareUserId,pager,isSort);
        pager.setRecordCount(cnt.intValue());

        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("list", list);
        json.put("totalNum", cnt);

        return ResultMsg.success(json);
    }


    /**
     * 取消分享操作
     * file_info的 is_pri 改为私有
     * @param msgModel
     * @return
     */
    public ResultMsg shareFileToCancel(MsgModel msgModel){
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray jsonArray = jsonData.optJSONArray("fileIds");
        ArrayList<Long> ids = Lists.newArrayList();
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // Every id is checked before anything is written, so one missing or foreign file rejects
        // the whole request and nothing changes. A null caller id is rejected in the same way.
        for(Object idObj : jsonArray){
            Long fileId = Long.valueOf(idObj.toString());
            FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);
            if(fileInfo == null || userId == null || !userId.equals(fileInfo.getUserId()))
                return ResultMsg.message(ResultCode.DATA_ERROR);
            ids.add(fileId);
        }
        if(!ids.isEmpty()){
            // Both the share relations and the public state are cleared, so the files drop out of
            // shared-with-me lists and become private again with a null share_time.
            baseDao.delByFileIds(ids); //删除对应的分享关系
            fileInfoDao.updateProperties(Chain.make("is_pri", FileIsPriEnums.PRIVATE.getValue()).add("share_time",null), Cnd.where("id","in",ids));//修改文件的公开私有状态

        }
        return ResultMsg.success();
    }

    /**
     * 全部共享操作
     * file_info的 is_pri 改为全部公开
     * @param msgModel
     * @return
     */
    public ResultMsg shareFileToAll(MsgModel msgModel){
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileIds = jsonData.optJSONArray("fileIds");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        long currentTime = System.currentTimeMillis();
        // mix describes the shared set for the action record: it stays 1 while every file is a
        // picture or a video, and becomes 2 at the first other type and keeps that value. For
        // [pic, doc, video] it goes 1, 2, 2.
        int mix=1;

        // Ownership is checked for all ids before the bulk update, so a partial update cannot
        // happen.
        if(!ownsAll(userId, fileIds))
            return ResultMsg.message(ResultCode.DATA_ERROR);

        fileInfoDao.updateProperties(Chain.make("is_pri",FileIsPriEnums.PUBLIC_ROOT.getValue()).add("share_time",currentTime), Cnd.where("id","in",fileIds.toList())); //update file_info

        for(int i = 0; i < fileIds.length(); i++){

            Long fileId = fileIds.optLong(i);
            FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);
            if(mix==1){
                mix = (FileType.PIC.getIntegerType().equals(fileInfo.getFileType())||FileType.VIDEO.getIntegerType().equals(fileInfo.getFileType()))?1:2;
            }

            // Per-user relations for each file are deleted, since a file public to everyone no
            // longer needs per-user share rows.
            baseDao.delByFileId(fileId);

        }
        //生成分享文件夹动态
        actionRecordService.generateFileShare2AllActionRecord(currentTime,userId,mix,msgModel.getDtype());

        //异步推送分享消息
        ThreadPoolManager.threadPool.execute(() -> {
            List<String> accessIds = userDao.queryAccessIds(userId);
            JSONObject jsonObject = HttpJsonData.pushShareMsg(msgModel.getAccessId(), new JSONArray(accessIds), fileIds.length());
            MethodUtils.requestPushMsg(jsonObject);
        });

        return ResultMsg.success();
    }


    /** Whether every file id names an existing file of this user. */
    private boolean ownsAll(Long userId, JSONArray fileIds){
        for(int i = 0; i < fileIds.length(); i++){
            FileInfoEntity ownInfo = fileInfoDao.selectById(fileIds.optLong(i));
            if(ownInfo == null || userId == null || !userId.equals(ownInfo.getUserId()))
                return false;
        }
        return true;
    }

    /**
     * 分享给某些用户
     * msg 指定分享的对象 ,
     * 1: 更新file_info为部分分享
     * 2: 保存shareRelation
     * 3: 保存用户组信息-userGroupService
     * @param msgModel
     * @return
     */
    public ResultMsg shareFileToUsers(MsgModel msgModel){
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileIds = jsonData.optJSONArray("fileIds");
        JSONArray accessIds = jsonData.optJSONArray("accessIds"); //分享给的用户列表
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // The recipient count is read up front. It decides below whether a user group is stored,
        // and it is sent as the count in the push message.
        int len = accessIds.length();

        // Without fileIds the files are skipped, but the group saving and the push below still
        // run.
        if(fileIds != null){
            if(!ownsAll(userId, fileIds))
                return ResultMsg.message(ResultCode.DATA_ERROR);
            long currentTimeMillis = System.currentTimeMillis();
            logger.info("method:shareFileToUsers(): 文件更新为部分分享");
            // All files are marked as partly shared with one timestamp before the relations are
            // built, and the same time is used for the relation dates and the action record.
            fileInfoDao.updateProperties(Chain.make("is_pri",FileIsPriEnums.PART_PUB_ROOT.getValue()).add("share_time", currentTimeMillis), Cnd.where("id","in",fileIds.toList()));
            List<ShareRelationEntity> relationList = Lists.newArrayList();

            int mix=1; //是否全是图片或者视频，1：是图片或视频；2：文档或混合

            for(int i = 0; i < fileIds.length(); i++) {
                Long fileId = fileIds.optLong(i);
                FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);

                if(mix==1){
                    mix = (FileType.PIC.getIntegerType().equals(fileInfo.getFileType())||FileType.VIDEO.getIntegerType().equals(fileInfo.getFileType()))?1:2;
                }

                // One relation is built for each pair of file and recipient, for example 2 files
                // and 3 recipients give up to 6. Pairs that already have a relation come back as
                // null and are skipped, so repeating a share does not duplicate rows.
                accessIds.forEach(accId -> {
                    ShareRelationEntity shareRelationEntity = newShareRelation(accessId, accId.toString(), fileId, true,currentTimeMillis);
                    if(shareRelationEntity != null)
                        relationList.add(shareRelationEntity);
                });
            }

            // The action record is written only when at least one new relation was saved.
            if(!relationList.isEmpty()){
                for(ShareRelationEntity e: relationList){
                    baseDao.saveOrUpdate(e);
                }
                //分享文件夹到指定人，生成的分享文件夹动态
                actionRecordService.generateFileShare2SomeActionRecord(currentTimeMillis,currentTimeMillis,userId,msgModel.getDtype(),mix);
            }


        }

        //用户组信息保存
        if(len >= 2){
            ArrayList<Long> userIds = Lists.newArrayList();
            for(int i = 0; i < accessIds.length(); i++){
                userIds.add(AccessIdUserIdManager.getUserId(accessIds.optString(i)));
            }
            Boolean isExist = userGroupDao.isExist(userId, userIds);
            if(!isExist)
                userGroupService.saveUserGroup(userId,userIds);
        }

        // Unlike shareFileToAll, this push is sent on the calling thread before the method
        // returns.
        JSONObject jsonObject = HttpJsonData.pushShareMsg(accessId, accessIds, len);
        MethodUtils.requestPushMsg(jsonObject);

        return ResultMsg.success();

    }

    /**
     * Returns null when a relation for this owner, recipient and file already exists. Otherwise it
     * returns an unsaved entity whose create and update dates are both the given time, leaving the
     * caller to persist it. isFile is stored exactly as it is passed in.
     */
    private ShareRelationEntity newShareRelation(String accessId,String toAccessId,Long fileId,Boolean isFile, long currentTimeMillis){
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        Long toUserId = AccessIdUserIdManager.getUserId(toAccessId);
        ShareRelationEntity exist = shareRelationDao.isExist(userId, toUserId, fileId);
        if(exist == null){
            ShareRelationEntity relation = new ShareRelationEntity();
            relation.setUserId(userId);
            relation.setSharedUserId(toUserId);
            relation.setFileId(fileId);
            relation.setCreateDate(currentTimeMillis);
            relation.setUpdateDate(currentTimeMillis);
            relation.setIsFile (isFile);
            return relation;
        }
        return null;
    }

    /**
     * 获取文件的分享列表
     * @param msgModel
     * @return
     */
    public ResultMsg getFileShareUserList(MsgModel msgModel){
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // A missing fileId reads as 0 and normally ends in the DATA_NO_EXIST reply.
        Long fileId = jsonData.optLong("fileId");
        FileInfoEntity infoEntity = fileInfoDao.selectById(fileId);
        if (infoEntity == null){
            return ResultMsg.message(ResultCode.DATA_NO_EXIST);
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject json = new JSONObject();
        JSONArray userArray = new JSONArray();
        // A null is_pri is treated like public to all. Partly shared files return the recipient
        // list without an isAll key, and any other state returns isAll false with an empty list.
        if(infoEntity.getIsPri() == null || infoEntity.getIsPri() == FileIsPriEnums.PUBLIC_ROOT.getValue() ){
            json.put("isAll",true);
            json.put("userList",userArray);
        }else if(infoEntity.getIsPri() == FileIsPriEnums.PART_PUB_ROOT.getValue()){
            // The recipients are looked up for the caller's id together with the file id.
            JSONArray userList = shareRelationDao.selectShareUsersByFileId(userId,fileId);
            json.put("userList",userList);
        }else{
            json.put("isAll",false);
            json.put("userList",userArray);
        }


        return ResultMsg.success(json);
    }

    public ResultMsg copyFilesUserToUser(MsgModel msgModel){

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // optLong returns 0 when saveDirId is absent, and 0 selects the root folder below.
        Long saveDirId = jsonData.optLong("saveDirId");
        String diskSerial = jsonData.optString("diskSerial");
        boolean isShare = jsonData.optBoolean("isShare", false);
        JSONArray idsArray = jsonData.optJSONArray("ids");

        if(StrUtil.isEmpty(diskSerial) || saveDirId == null){
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        if(idsArray == null || idsArray.length() == 0)
            return ResultMsg.message(ResultCode.DATA_ERROR);

        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        if(user == null){
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        //校验存放的文件夹是否存在
        if(saveDirId > 0){ //如果不是根目录
            DirInfoEntity dirInfoEntity = dirInfoDao.selectById(saveDirId);
            if(dirInfoEntity == null)
                return ResultMsg.message(ResultCode.DATA_ERROR);

        }else { //没有传递存放的父文件夹id
            saveDirId = 0L;
        }

        // The disk key is resolved from the target folder and the disk serial, and it is passed on
        // to the copy.
        PIdDiskKeyModel pidDiskKeyModel = dirFileInfoUtils.getPidDiskKey(saveDirId, diskSerial);
        Integer diskKey = pidDiskKeyModel.getDiskKey();

        // A non-null result from the copy service is returned to the client unchanged. Null is
        // treated as success.
        ResultMsg resultMsg = copyFileService.copyUserToUser(idsArray, user.getId(), saveDirId, diskKey, isShare, msgModel.getDtype());
        if (resultMsg != null)
            return resultMsg;

        return ResultMsg.success();
    }

}
