/*
 * Manages shared groups: creating, renaming and deleting them, adding, updating and removing
 * members, transferring ownership, leaving a group, and listing groups, members and group details.
 * Each public entry point parses the MsgModel's recData as JSON and resolves the caller's user id
 * from the accessId. It then checks its input with CumeAssertUtils before any write. Group rows go
 * through the base PubGroupDao, while each user's membership row, with its owner flag and
 * memberAuthority, goes through PubGroupAuthDao. exitPubGroup and clearGroupData both use
 * handExitGroup, and group deletion always goes through delGroupFiles, which queues the group's
 * files for asynchronous removal.
 */
package alnenex.pub.modules.pubfile.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import alnenex.common.base.BaseService;
import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.ActionType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.PubGroupAuthEnums;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.modules.action.dao.ActionRecordDao;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.dao.PubGroupAuthDao;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.entity.PubGroupAuthEntity;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class PubGroupService extends BaseService<PubGroupDao, PubGroupEntity> {

    @Inject
    private PubGroupAuthDao pubGroupAuthDao;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private PubFileInfoDao pubFileInfoDao;

    @Inject
    private ActionRecordDao actionRecordDao;

    /**
     * Both name checks use a strict less-than, so a name may have at most 99 characters; a
     * 100-character name fails the check.
     */
    int NAME_MAX_LENGTH = 100;

    /**
     * Creates a group on a mounted disk and makes the caller its owner, returning the new groupId.
     */
    public ResultMsg createPubGroup(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        String name = jsonData.optString("name");
        String diskSerial = jsonData.optString("diskSerial");
        CumeAssertUtils.notBlank(name, "群组名称不能为空", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.notBlank(diskSerial, "磁盘序列号不能为空", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.isTrue(name.length() < NAME_MAX_LENGTH, "群组名称不能大于100", ResultCode.DATA_ERROR.getCode());
        // A disk serial that does not resolve to a mounted file system fails the notNull check
        // below, so no group is created for it.
        DeviceFileSysEntity fileSysEntity = DiskInfoUtils.getDeviceFileSysBySn(diskSerial);
        CumeAssertUtils.notNull(fileSysEntity, "磁盘未挂载", ResultCode.DATA_ERROR.getCode());
        PubGroupEntity entity = new PubGroupEntity();
        entity.setGroupCreator(userId);
        entity.setGroupName(name);
        // The disk is stored as DiskInfoUtils.toOldHash(diskSerial); the list and detail queries
        // map this key back to a serial through getFileSysByDiskKey.
        entity.setDiskKey(DiskInfoUtils.toOldHash(diskSerial));
        // The group must be saved first so that entity.getId() is filled in for the owner's
        // membership row below.
        baseDao.save(entity);
        PubGroupAuthEntity auth = new PubGroupAuthEntity();
        auth.setGroupId(entity.getId());
        auth.setOwner(true);
        auth.setUserId(userId);
        auth.setMemberAuthority(PubGroupAuthEnums.EDIT.getType());
        pubGroupAuthDao.save(auth);
        JSONObject res = new JSONObject();
        res.put("groupId", entity.getId());
        return ResultMsg.success(res);
    }

    /**
     * Renames a group; only the owner may do it, and the group row must still exist.
     */
    public ResultMsg modifyPubGroupName(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        String name = jsonData.optString("gName");
        // optLong yields the primitive 0 for a missing or non-numeric gId, so the notNull check
        // below always passes and a missing id reaches the owner check as 0.
        Long gId = jsonData.optLong("gId");
        CumeAssertUtils.notBlank(name, "群组名称不能为空", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.isTrue(name.length() < NAME_MAX_LENGTH, "群组名称不能大于100", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.notNull(gId, ResultCode.DATA_ERROR.getInfo(), ResultCode.DATA_ERROR.getCode());
        boolean isOwner = pubGroupAuthDao.isOwner(userId, gId);
        CumeAssertUtils.isTrue(isOwner, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        PubGroupEntity entity = baseDao.selectById(gId);
        CumeAssertUtils.notNull(entity, "群组已被删除", ResultCode.DATA_ERROR.getCode());
        entity.setGroupName(name);
        baseDao.update(entity);
        return ResultMsg.success();
    }

    /**
     * Deletes several groups at once; ids the caller has no membership row for are skipped without
     * error.
     */
    public ResultMsg delPubGroup(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONArray gIds = jsonData.optJSONArray("gIds");
        CumeAssertUtils.isTrue(gIds != null && !gIds.isEmpty(), ResultCode.DATA_ERROR.getInfo(), ResultCode.DATA_ERROR.getCode());
        List<Long> gidList = new ArrayList<>(gIds.length());
        // All ownership checks run in this loop before any deletion, so no group is deleted until
        // every listed group the caller belongs to has passed the check.
        for (Object e : gIds) {
            // Elements may be JSON numbers or numeric strings, since each is parsed from its
            // string form; for example, [5, "7"] yields ids 5 and 7.
            Long gid = Long.valueOf(e.toString());
            PubGroupAuthEntity group = pubGroupAuthDao.select(userId, gid);
            if (group != null) {
                CumeAssertUtils.isTrue(group.getOwner(), ResultCode.PUB_GROUP_NO_AUTH_ERROR);
                gidList.add(gid);
            }
        }
        gidList.forEach(id -> {
            baseDao.delGroup(id);
            delGroupFiles(id);
        });
        return ResultMsg.success();
    }

    /**
     * Adds members to a group, or changes their authority if they already belong to it; only the
     * owner may call it.
     */
    public ResultMsg editPubGroupMember(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        Long gId = jsonData.optLong("gId");
        JSONArray accessIds = jsonData.optJSONArray("accessIds");
        int memberAuth = jsonData.optInt("memberAuth");
        CumeAssertUtils.isTrue(accessIds != null && !accessIds.isEmpty(), ResultCode.DATA_ERROR);
        // Only authority values 1 and 2 are accepted; any other value, including the default 0 for
        // a missing memberAuth, fails.
        CumeAssertUtils.isTrue(memberAuth == 1 || memberAuth == 2, ResultCode.DATA_ERROR);
        PubGroupEntity group = baseDao.selectById(gId);
        CumeAssertUtils.notNull(group, "群组不存在", ResultCode.DATA_ERROR.getCode());
        boolean owner = pubGroupAuthDao.isOwner(userId, gId);
        CumeAssertUtils.isTrue(owner, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        List<Long> userIds = new LinkedList<>();
        // Access ids that are not in the cache or whose user is not authorised are dropped without
        // error.
        for (Object e : accessIds) {
            UserEntity user = cacheManager.getUser(e.toString());
            if (user != null && user.getIsAuth()) {
                userIds.add(user.getId());
            }
        }
        // This is an upsert: new users get a non-owner row, and existing rows keep their owner
        // flag but take the new authority, including the owner's own row if it is listed.
        for (Long uid : userIds) {
            PubGroupAuthEntity auth = pubGroupAuthDao.select(uid, gId);
            if (auth == null) {
                auth = new PubGroupAuthEntity();
                auth.setGroupId(gId);
                auth.setMemberAuthority(memberAuth);
                auth.setUserId(uid);
                auth.setOwner(false);
                pubGroupAuthDao.save(auth);
            } else {
                auth.setMemberAuthority(memberAuth);
                pubGroupAuthDao.update(auth);
            }
        }
        return ResultMsg.success();
    }

    /**
     * Removes the listed users' membership rows; only the owner may call it.
     */
    public ResultMsg delPubGroupMember(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        Long gId = jsonData.optLong("gId");
        JSONArray accessIds = jsonData.optJSONArray("accessIds");
        CumeAssertUtils.isTrue(accessIds != null && !accessIds.isEmpty(), ResultCode.DATA_ERROR);
        PubGroupEntity group = baseDao.selectById(gId);
        CumeAssertUtils.notNull(group, "群组不存在", ResultCode.DATA_ERROR.getCode());
        boolean owner = pubGroupAuthDao.isOwner(userId, gId);
        CumeAssertUtils.isTrue(owner, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        List<Long> userIds = new LinkedList<>();
        // Unlike editPubGroupMember, this loop does not check isAuth, so any cached user in the
        // list is removed.
        for (Object e : accessIds) {
            UserEntity user = cacheManager.getUser(e.toString());
            if (user != null) {
                userIds.add(user.getId());
            }
        }
        userIds.forEach(uid -> {
            pubGroupAuthDao.delete(uid, gId);
        });
        return ResultMsg.success();
    }

    /**
     * Removes the caller from a group through handExitGroup, which may pass ownership on or delete
     * the group.
     */
    public ResultMsg exitPubGroup(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String accessId = msgModel.getAccessId();
        Long gId = jsonData.optLong("gId");
        PubGroupEntity group = baseDao.selectById(gId);
        CumeAssertUtils.notNull(group, "群组不存在", ResultCode.DATA_ERROR.getCode());
        CumeAssertUtils.notBlank(accessId, ResultCode.PARAM_ERROR.getInfo(), ResultCode.DATA_ERROR.getCode());
        handExitGroup(gId, accessId);
        return ResultMsg.success();
    }

    /**
     * Returns one page of the caller's groups, enriched per row with status, size, disk serial,
     * the caller's authority and the owner's access id and name.
     */
    public ResultMsg getPubGroupList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        int offset = jsonData.optInt("offset", 0);
        int pageSize = jsonData.optInt("pageSize", 60);
        boolean isSort = jsonData.optBoolean("isSort", false);
        int condition = jsonData.optInt("condition", 0);
        int queryType = jsonData.optInt("queryType", 0);
        // condition must be 0 to 3 and queryType 0 to 2; filterAuth is passed to the DAO
        // unchecked.
        CumeAssertUtils.isTrue(condition > -1 && condition < 4, ResultCode.DATA_ERROR);
        CumeAssertUtils.isTrue(queryType > -1 && queryType < 3, ResultCode.DATA_ERROR);
        int filterAuth = jsonData.optInt("filterAuth", 0);
        Long cnt = baseDao.count(queryType, userId, filterAuth);
        // The pager is built from an offset, and its record count is set from the same count query
        // so that totalPages matches the filtered list.
        Pager pager = baseDao.createPagerByOffset(offset, pageSize);
        pager.setRecordCount(cnt.intValue());
        List<Map> list;
        if (cnt > 0) {
            list = baseDao.queryList(isSort, condition, queryType, userId, filterAuth, pager);
            // The caller's authorities are loaded in one query and mapped by group id, which
            // avoids a lookup per row; a group without a row for the caller gets a null
            // memberAuthority.
            List<PubGroupAuthEntity> auths = pubGroupAuthDao.selectGroupAuths(userId);
            Map<Long, Integer> authsMap = Maps.newHashMap();
            auths.forEach(e -> authsMap.put(e.getGroupId(), e.getMemberAuthority()));
            for (Map map : list) {
                Object lastModified = map.get("lastModified");
                Object createTime = map.get("createTime");
                // Status is 0 when the group was never modified or lastModified equals createTime
                // as a string, and 1 otherwise; for example, createTime 42 with lastModified 42
                // gives 0, and with 57 gives 1.
                if (lastModified == null || createTime.toString().equals(lastModified.toString())) {
                    map.put("status", 0);
                } else {
                    map.put("status", 1);
                }
                Object tlObj = map.get("totalLength");
                if (tlObj == null) {
                    map.put("totalSize", 0);
                } else {
                    Long totalLength = Long.valueOf(tlObj.toString());
                    map.put("totalSize", totalLength);
                }
                // The stored diskKey is turned back into the disk serial, and diskKey and userId
                // are removed before the map is returned.
                DeviceFileSysEntity fileSysEntity = DiskInfoUtils.getFileSysByDiskKey(Integer.valueOf(map.get("diskKey").toString()));
                map.put("diskSerial", fileSysEntity.getDiskSerial());
                Object uObj = map.get("userId");
                Object gObj = map.get("id");
                Long uid = Long.valueOf(uObj.toString());
                map.put("memberAuthority", authsMap.get(Long.valueOf(gObj.toString())));
                // The owner is reported by access id under the key "ower", derived from the row's
                // userId; userName falls back to an empty string when that user is not cached.
                map.put("ower", AccessIdUserIdManager.getAccessId(uid));
                map.put("userName", cacheManager.getUser(uid) == null ? "" : cacheManager.getUser(uid).getUserName());
                map.remove("diskKey");
                map.remove("userId");
            }
        } else {
            list = new ArrayList<>(0);
        }
        JSONObject res = new JSONObject();
        res.put("listPath", list);
        res.put("offset", offset);
        res.put("totalNum", cnt);
        res.put("totalPages", pager.getPageCount());
        return ResultMsg.success(res);
    }

    /**
     * Does nothing when the access id does not resolve to a cached user.
     */
    private void handExitGroup(Long groupId, String accessId) {
        UserEntity user = cacheManager.getUser(accessId);
        if (user != null) {
            boolean hasOther = pubGroupAuthDao.hasOtherUser(user.getId(), groupId);
            // When others remain and the leaving user is the owner, ownership goes first to the
            // device owner if they are another member, then to the selectFirstUpload member, then
            // to the selectFirst member. The leaving user's row is deleted only after the new
            // owner is saved.
            if (hasOther) {
                //设置新群主，
                UserEntity owner = CacheManager.getDeviceOwnerUserInfo();
                // The successor is chosen even when the leaving user is not the owner, but it is
                // only promoted and saved when leavingIsOwner is true.
                boolean leavingIsOwner = pubGroupAuthDao.isOwner(user.getId(), groupId);
                // The device owner is not considered when they are the one leaving, so the search
                // moves on to the upload-based and first-member lookups.
                PubGroupAuthEntity auth = owner.getId().equals(user.getId()) ? null : pubGroupAuthDao.select(owner.getId(), groupId);
                // 判断设备拥有者是否在该群用户列表中
                if (auth == null) {
                    auth = pubGroupAuthDao.selectFirstUpload(user.getId(), groupId);
                    if (auth == null) {
                        auth = pubGroupAuthDao.selectFirst(user.getId(), groupId);
                    }
                }
                // A promoted member always receives EDIT authority as well as the owner flag.
                if (leavingIsOwner) {
                    auth.setOwner(true);
                    auth.setMemberAuthority(PubGroupAuthEnums.EDIT.getType());
                    pubGroupAuthDao.update(auth);
                }
                //删除用户
                pubGroupAuthDao.delete(user.getId(), groupId);
            } else {
                //群组无其他用户，删除群组
                pubGroupAuthDao.delete(user.getId(), groupId);
                // This branch runs when the leaving user was the last member, so the group row and
                // all of its files are removed as well.
                baseDao.delete(groupId.longValue());
                delGroupFiles(groupId);
            }
            // This runs in both branches and clears the user's PUB_GROUP_FILE_ADD action records;
            // the call takes the user id and action type but no group id.
            actionRecordDao.deleteByActionType(user.getId(), ActionType.PUB_GROUP_FILE_ADD);
        }
    }

    /**
     * Queues every file of the group for physical deletion and then removes the group's file
     * records, in that order.
     */
    private void delGroupFiles(Long groupId) {
        // The insert-select copies each file's real_path and id into file_del_task with create and
        // update times set to the current milliseconds and file_category 1; it must run before the
        // delete below, because afterwards the paths no longer exist.
        Sql sql = Sqls.create("insert into file_del_task (file_path, file_id, create_date, update_date, file_category) select real_path,id, @nowTime, @nowTime, 1 from  pub_file_info where group_id=@groupId")
                .setParam("groupId", groupId)
                .setParam("nowTime", System.currentTimeMillis());
        Sql sql2 = Sqls.create("delete from pub_file_info where group_id = @groupId").setParam("groupId", groupId);
        ArrayList<Sql> list = Lists.newArrayList(sql, sql2);
        Sql[] sqlArr = list.stream().filter(e -> e != null).toArray(Sql[]::new);
        // Both statements are handed to execSQL together, in list order.
        baseDao.execSQL(sqlArr);
        // The deletion manager is fetched from the IoC container and told to run its jobs so that
        // the newly queued tasks are processed.
        IocBeanManager.ioc.get(AsyncFileDelManager.class).triggerJobs();
    }

    /**
     * Transfers ownership from the caller to another authorised user who must already be a member
     * of the group.
     */
    public ResultMsg changePubGroupOwner(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long fromUserId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        String toAccId = jsonData.optString("toUser");
        Long gId = jsonData.optLong("gId");
        PubGroupEntity group = baseDao.selectById(gId);
        CumeAssertUtils.notNull(group, "群组不存在", ResultCode.DATA_ERROR.getCode());
        UserEntity user = cacheManager.getUser(toAccId);
        CumeAssertUtils.isTrue(user != null && user.getIsAuth(), ResultCode.DATA_ERROR);
        boolean owner = pubGroupAuthDao.isOwner(fromUserId, gId);
        CumeAssertUtils.isTrue(owner, ResultCode.PUB_GROUP_NO_AUTH_ERROR);
        PubGroupAuthEntity oldAuth = pubGroupAuthDao.select(fromUserId, gId);
        PubGroupAuthEntity newAuth = pubGroupAuthDao.select(user.getId(), gId);
        CumeAssertUtils.notNull(newAuth, ResultCode.DATA_ERROR);
        CumeAssertUtils.notNull(oldAuth, ResultCode.DATA_ERROR);
        // The two flags are swapped by two separate updates, and the new owner's authority is set
        // to 1.
        oldAuth.setOwner(false);
        newAuth.setOwner(true);
        newAuth.setMemberAuthority(1);
        pubGroupAuthDao.update(oldAuth);
        pubGroupAuthDao.update(newAuth);
        return ResultMsg.success();
    }

    /**
     * Runs the exit path for every group that queryByUserId returns for the user, so each group
     * either gets a successor owner or is deleted when the user was its only member.
     */
    public void clearGroupData(Long userId) {
        List<PubGroupEntity> list = baseDao.queryByUserId(userId);
        for (PubGroupEntity e : list) {
            // The user id is converted back to an access id because handExitGroup looks the user
            // up in the cache by access id.
            handExitGroup(e.getId(), AccessIdUserIdManager.getAccessId(userId));
        }
    }


    /**
     * Returns one page of a group's members, filtered by type, to any user whose hasAuth check
     * passes for the group.
     */
    public ResultMsg getPubGroupMemList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // getLong, unlike optLong, throws a JSONException when groupId is missing or not numeric.
        long groupId = jsonData.getLong("groupId");
        int offset = jsonData.optInt("offset", 0);
        int type = jsonData.optInt("type", 1);
        int pageSize = jsonData.optInt("pageSize", 60);
        boolean hasAuth = pubGroupAuthDao.hasAuth(null, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, "用户无权限访问", ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode());
        Pager pager = baseDao.createPagerByOffset(offset, pageSize);
        Long cnt = baseDao.countMember(groupId, type);
        pager.setRecordCount(cnt.intValue());
        List<Map> list;
        if (cnt > 0) {
            list = baseDao.queryMemByPager(groupId, userId, type, pager);
        } else {
            list = new ArrayList<>(0);
        }
        JSONObject res = new JSONObject();
        res.put("listPath", list);
        res.put("offset", offset);
        res.put("totalNum", cnt);
        res.put("totalPages", pager.getPageCount());
        return ResultMsg.success(res);
    }

    /**
     * Returns a single group's details for a caller whose hasAuth check passes.
     */
    public ResultMsg getPubGroupDetail(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        long groupId = jsonData.getLong("groupId");
        boolean hasAuth = pubGroupAuthDao.hasAuth(null, userId, groupId);
        CumeAssertUtils.isTrue(hasAuth, "用户无权限访问", ResultCode.PUB_GROUP_NO_AUTH_ERROR.getCode());
        List<Map> list = baseDao.selectDetail(groupId);
        // This assumes selectDetail returns at least one row for the group; with an empty list,
        // get(0) throws.
        Map map = list.get(0);
        Object tlObj = map.get("totalLength");
        if (tlObj == null) {
            map.put("totalSize", 0);
            map.put("status", 0);
        } else {
            Long totalLength = Long.valueOf(tlObj.toString());
            map.put("totalSize", totalLength);
            // Here status comes from the total file length (0 when empty or null, otherwise 1),
            // not from the timestamps used by getPubGroupList.
            map.put("status", totalLength == 0 ? 0 : 1);
        }
        DeviceFileSysEntity fileSysEntity = DiskInfoUtils.getFileSysByDiskKey(Integer.valueOf(map.get("diskKey").toString()));
        map.put("diskSerial", fileSysEntity.getDiskSerial());
        Object uObj = map.get("userId");
        Long uid = Long.valueOf(uObj.toString());
        // The caller's own membership row supplies memberAuthority; a null row here would throw
        // when getMemberAuthority is called.
        PubGroupAuthEntity auth = pubGroupAuthDao.select(userId, groupId);
        map.put("memberAuthority", auth.getMemberAuthority());
        map.put("ower", AccessIdUserIdManager.getAccessId(uid));
        map.remove("diskKey");
        map.remove("userId");
        return ResultMsg.success(map);
    }



}
