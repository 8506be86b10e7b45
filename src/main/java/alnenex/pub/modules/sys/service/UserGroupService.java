/*
 * Handles a user's contact groups from request messages. Each public method parses the JSON in the
 * message's received data, resolves the caller's access id to a user id through
 * AccessIdUserIdManager, and returns a ResultMsg. A group is a row owned by one user, and its
 * membership is held in separate group-relation rows keyed by group id and member user id, so
 * creating, editing and deleting groups touches both tables. Methods that change or remove an
 * existing group first check ownership with isGroupOwner. The list methods share one paging
 * pattern: count the rows first, return an empty page with totalPages 1 when the count is zero,
 * and otherwise build a Pager with that record count.
 */
package alnenex.pub.modules.sys.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.sys.dao.GroupRelationDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.dao.UserGroupDao;
import alnenex.pub.modules.sys.entity.GroupRelationEntity;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.entity.UserGroupEntity;
import alnenex.pub.vo.MsgModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class UserGroupService extends BaseService<UserGroupDao, UserGroupEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(UserGroupService.class);

    @Inject
    private GroupRelationDao groupRelationDao;
    @Inject
    private UserDao userDao;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private ShareRelationDao shareRelationDao;
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * Creates a group from the request fields name and members, where members holds access ids;
     * the name must not already be used among the caller's groups. The group is saved before its
     * members so that its generated id can go into each relation row. userNum comes from the array
     * length, so three access ids give userNum 3 and three relation rows. The response returns the
     * new groupId.
     */
    public ResultMsg createGroup(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String name = jsonData.optString("name");
        JSONArray membs = jsonData.optJSONArray("members");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // An empty name or an empty member array is rejected before any database work is done.
        if (StrUtil.isEmpty(name) || membs.isEmpty()) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        //判断名称是否存在,存在则返回
        UserGroupEntity groupEntity = baseDao.select(name, userId);
        if (groupEntity != null) return ResultMsg.message(ResultCode.GROUP_EXISTED);
        // 保存群
        logger.info("method:createGroup(): 保存组信息-->name:{},userId:{}", name, userId);
        groupEntity = new UserGroupEntity();
        groupEntity.setUserId(userId);
        groupEntity.setName(name);
        groupEntity.setUserNum(membs.length());
        baseDao.save(groupEntity);
        // 保存群成员
        for (int i = 0; i < membs.length(); i++) {
            // Each member entry is an access id, translated to a user id the same way as the
            // caller's.
            Long memberUserId = AccessIdUserIdManager.getUserId(membs.getString(i));
            GroupRelationEntity groupRelation = new GroupRelationEntity(groupEntity.getId(), memberUserId);
            groupRelationDao.save(groupRelation);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupId", groupEntity.getId());
        return ResultMsg.success(jsonObject);
    }

    //修改群名称
    public ResultMsg updateGroupName(MsgModel msgModel) {
        // The request fields are gName and gId. DATA_ERROR covers an empty name, a group that
        // isn't found and a group owned by another user, so the caller cannot tell these cases
        // apart.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String name = jsonData.optString("gName");
        Long groupId = jsonData.optLong("gId");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        UserGroupEntity exist = baseDao.selectById(groupId);
        if (StrUtil.isEmpty(name) || exist == null || exist.getUserId() == null || !exist.getUserId().equals(userId)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }

        // 判断名称是否存在
        if (!exist.getName().equals(name)) {
            // The uniqueness check runs only when the name actually changes, so renaming a group
            // to its current name succeeds instead of reporting GROUP_EXISTED.
            Boolean nameExist = baseDao.isExist(exist.getUserId(), name);
            if (nameExist) {
                return ResultMsg.message(ResultCode.GROUP_EXISTED);
            }
        }
        // 更新名称
        exist.setName(name);
        logger.info("method:updateGroupName(): 组名称更新--> name:{},groupId:{}", name, groupId);
        // The whole loaded entity is written back, with the new name as its only change.
        baseDao.update(exist);
        return ResultMsg.success();
    }

    /**
     * Only the owner can delete a group. Relation rows are removed before the group row so that no
     * membership rows are left pointing at a deleted group id.
     */
    public ResultMsg delGroup(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long groupId = jsonData.optLong("gId");
        if (!isGroupOwner(groupId, msgModel)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        // 删除组关系
        groupRelationDao.delByGroupId(groupId);
        // 删除组
        baseDao.delete(groupId.longValue());
        return ResultMsg.success();
    }

    /**
     * Pages over the caller's groups and returns each group on the page with its member rows and a
     * member count gmNum. The page size is whatever baseDao.createPager uses by default.
     */
    public ResultMsg getGroupList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // 查一下是否存在
        Long cnt = baseDao.getCount(userId);
        JSONObject json = new JSONObject();
        if (cnt == 0) {
            json.put("totalPages", 1);
            json.put("pageNo", pageNo);
            json.put("list", Lists.newArrayList());
            return ResultMsg.success(json);
        }
        //结果分页返回
        Pager pager = baseDao.createPager(pageNo);
        pager.setRecordCount(cnt.intValue());
        List<UserGroupEntity> list = baseDao.getList(userId, pager);
        List<Long> groupIds = Lists.newArrayList();
        for (UserGroupEntity elem : list) {
            groupIds.add(elem.getId());
        }
        //组包含的成员
        List<Map> userList = userDao.getAliasNameInfoByGroupIds(groupIds, userId, null);
        //format
        HashMap<String, JSONObject> groupMap = Maps.newLinkedHashMap();
        for (Map elem : userList) {
            // The lookup key (gId + "") and the insert key (toString) give the same string. For
            // example, rows with gId 7, 7 and 9 produce two entries: gmNum 2 for group 7 and gmNum
            // 1 for group 9.
            JSONObject res = groupMap.get(elem.get("gId") + "");
            if (res == null) {
                res = new JSONObject();
                res.put("members", new JSONArray());
                res.put("gmNum", 0);
                groupMap.put(elem.get("gId").toString(), res);
            }
            res.getJSONArray("members").put(elem);
            res.put("gmNum", res.getInt("gmNum") + 1);
            // gId and gName are rewritten on every row, but every row of one group carries the
            // same values.
            res.put("gId", elem.get("gId"));
            res.put("gName", elem.get("gName"));
        }
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("list", groupMap.values());
        return ResultMsg.success(json);
    }


    //获取组成员
    public ResultMsg getGroupMembers(MsgModel msgModel) {
        // Pages over the members of gId with a fixed page size of 20. The caller's user id is
        // passed to the member query together with the group id.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long groupId = jsonData.optLong("gId");
        int pageNo = jsonData.optInt("pageNo");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        JSONObject json = new JSONObject();
        // The number of relation rows for the group drives totalPages.
        Long cnt = groupRelationDao.getCount(groupId);
        if (cnt == 0) {
            json.put("totalPages", 1);
            json.put("pageNo", pageNo);
            json.put("list", Lists.newArrayList());
            return ResultMsg.success(json);
        }
        //分页返回结果
        Pager pager = baseDao.createPager(pageNo, 20);
        pager.setRecordCount(cnt.intValue());
        List<Map> list = userDao.getAliasNameInfoByGroupIds(Lists.newArrayList(groupId), userId, pager);
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("list", list);
        return ResultMsg.success(json);
    }

    //添加组成员
    public ResultMsg addGroupMember(MsgModel msgModel) {
        // Adds the users in accessIds to group gId once the owner check passes. Users already in
        // the group are skipped by isExist, so repeating a request never adds anyone twice.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long groupId = jsonData.optLong("gId");
        JSONArray jsonArray = jsonData.optJSONArray("accessIds");
        if (!isGroupOwner(groupId, msgModel)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            long uid = AccessIdUserIdManager.getUserId(jsonArray.getString(i));
            //判断数据是否存在
            Boolean isExist = groupRelationDao.isExist(groupId, uid);
            if (!isExist) {
                // 不存在插入
                logger.info("method:addGroupMember():添加组成员--> groupId:{},userId:{}", groupId, uid);
                GroupRelationEntity relation = new GroupRelationEntity(groupId, uid);
                groupRelationDao.save(relation);
            }
        }
        return ResultMsg.success();
    }

    //删除组成员
    public ResultMsg delGroupMember(MsgModel msgModel) {
        // Removes all the listed members in one delete call, then recounts the remaining relation
        // rows. A group left with no members is deleted; otherwise its userNum is set to the real
        // count. For example, a group with 3 relation rows that loses 2 keeps userNum 1, and one
        // that loses all 3 is deleted.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long groupId = jsonData.optLong("gId");
        JSONArray jsonArray = jsonData.optJSONArray("accessIds");
        if (!isGroupOwner(groupId, msgModel)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        ArrayList<Long> uids = Lists.newArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Long uid = AccessIdUserIdManager.getUserId(jsonArray.getString(i));
            uids.add(uid);
        }
        groupRelationDao.delByGroupId(groupId, uids);
        // 判断组是否应该删除
        // 如果组成员数<=0 则删除
        // 否则更新成员数
        UserGroupEntity group = baseDao.selectById(groupId);
        if (group != null) {
            // The recount and the following delete or update run under a lock on this service
            // object, so two calls through the same object cannot interleave between counting and
            // writing.
            synchronized (this) {
                // 以剩余成员数为准(addGroupMember、editOrAddGroups不更新user_num)
                int left = groupRelationDao.getCount(groupId).intValue();
                if (left <= 0) {
                    logger.info("method:delGroupMember(): 删除群组--> groupId:{}", groupId);
                    baseDao.delete(groupId.longValue());
                } else {
                    group.setUserNum(left);
                    baseDao.update(group);
                    logger.info("method:delGroupMember(): 更新成员数量-->groupId: {},num:{}", groupId, group.getUserNum());
                }
            }
        }
        return ResultMsg.success();
    }

    //获取用户和组的分享数统计信息
    public ResultMsg getUserShareAndGroupInfo(MsgModel msgModel) {
        //操作者用户ID
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // The request's accessId names the user being viewed, while msgModel's own access id
        // identifies the caller.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        //被操作者acessID
        String accessId = jsonData.optString("accessId");
        //被操作者用户ID
        Long otherUserId = AccessIdUserIdManager.getUserId(accessId);
        JSONObject json = new JSONObject();
        // An access id that doesn't resolve to a user returns USER_NO_AUTH_ERROR before any query
        // runs.
        if (otherUserId == null) return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        //查询被操作者分享用户信息
        Map userDetail = userDao.getUserDetail(userId, otherUserId);
        // wxname takes markName from getUserDetail, which is looked up using the caller and the
        // viewed user together.
        json.put("wxname", userDetail.get("markName"));
        json.put("headImg", userDetail.get("headImg"));
        json.put("accessId", userDetail.get("accessId"));
        //查询被操作者分组信息
        List<Map> groupList = baseDao.selectList(userId, otherUserId);
        // Only the names of the caller's groups that involve the viewed user are returned, in the
        // order selectList gives them.
        List<Object> groupNames = groupList.stream().map((elem) -> elem.get("gName")).collect(Collectors.toList());
        // When users view themselves, userId is cleared to null, so the share count query receives
        // no caller id; otherwise it receives both ids.
        if (userId.equals(otherUserId)) userId = null;
        //查询被操作者所分享的数量
        Long cnt = fileInfoDao.getShareFileCount(otherUserId, userId);
        json.put("shareNum", cnt);
        json.put("groups", groupNames);
        return ResultMsg.success(json);
    }

    /**
     * pageNo defaults to 1 when it is absent. The paging total counts every user with is_auth = 1,
     * while the page rows come from getUserInfoList called with the caller's id and the flag true.
     */
    public ResultMsg getChooseUserList(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // 默认是第一页
        int pageNo = jsonData.optInt("pageNo", 1);
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        // 查一下是否存在
        Integer cnt = userDao.queryCount(Cnd.where("is_auth", "=", 1));
        JSONObject json = new JSONObject();
        if (cnt == 0) {
            json.put("totalPages", 1);
            json.put("pageNo", pageNo);
            json.put("list", Lists.newArrayList());
            return ResultMsg.success(json);
        }
        //用户分享分组分页
        Pager pager = baseDao.createPager(pageNo);
        pager.setRecordCount(cnt);
        List<Map> userInfoList = userDao.getUserInfoList(userId, pager, true);
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("list", userInfoList);
        return ResultMsg.success(json);
    }

    //获取自己的组，与微盒上的用户
    public ResultMsg getShareUserAndGroupList(MsgModel msgModel) {
        // Returns all of the caller's groups without paging, each with its members' access ids,
        // plus the full user list. Members are loaded with one getUserByGroupId query per group.
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        // 获取用户的分组
        List<UserGroupEntity> groups = baseDao.query(userId);
        ArrayList<Long> gids = Lists.newArrayList();

        // 为分组添加用户信息
        JSONArray goupArray = new JSONArray();
        JSONObject json = new JSONObject();
        for (UserGroupEntity elem : groups) {
            gids.add(elem.getId());
            // 封装分组信息
            JSONObject groupElem = new JSONObject();
            groupElem.put("gId", elem.getId());
            groupElem.put("gName", elem.getName());
            // 封装用户信息
            List<UserEntity> userList = userDao.getUserByGroupId(elem.getId());
            ArrayList<String> accIds = Lists.newArrayList();
            for (UserEntity user : userList) {
                accIds.add(user.getAccessId());
            }
            groupElem.put("members", accIds);
            goupArray.put(groupElem);
        }
        json.put("groupList", goupArray);

        // 获取所有用户
        List<Map> userInfos = userDao.getUserInfoList(userId);
        json.put("userList", userInfos);
        return ResultMsg.success(json);
    }

    // 以多个用户保存一个新组
    public void saveUserGroup(Long userId, List<Long> userIds) {
        //获取用户的备注名或昵称组成组名
        List<String> userNames = userDao.findAliasByUserIds(userId, userIds, false);
        String groupName = StrUtil.join(",", userNames);

        // 保存组
        UserGroupEntity groupEntity = new UserGroupEntity();
        groupEntity.setUserId(userId);
        groupEntity.setUserNum(userIds.size());
        groupEntity.setName(groupName);
        // The group is saved before the relation rows so that groupEntity has its generated id.
        baseDao.save(groupEntity);
        logger.info("method:shareFileToUsers(): 保存组关系{}", groupName);

        // 保存组与成员的关系
        for (Long elem : userIds) {
            GroupRelationEntity relation = new GroupRelationEntity(groupEntity.getId(), elem);
            groupRelationDao.save(relation);
            logger.info("method:saveUserGroup(): 保存组成员关系-->groupId:{},userId:{}", groupEntity.getId(), elem);
        }
    }

    /**
     * Sets which of the caller's groups contain one other user; the request field userId holds
     * that user's access id. Every group named in gName ends up containing the user, a named group
     * that doesn't exist is created with the user as its only member, and the user is removed from
     * every other group the caller owns. For example, if the caller has groups A and B, the user
     * is in B and gName is [A, C], the user is added to A, group C is created, and the user is
     * removed from B.
     */
    public ResultMsg editOrAddGroups(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);
        String otherAccessId = jsonData.getString("userId");
        Long otherUserId = AccessIdUserIdManager.getUserId(otherAccessId);
        List gNames = jsonData.optJSONArray("gName").toList();
        List<Map> allGroupList = baseDao.getAllGroupList(userId);
        // gnameList is a snapshot of the existing names, taken before the loop runs.
        List<String> gnameList = allGroupList.stream().map((elem) -> elem.get("gName").toString()).collect(Collectors.toList());
        if (gNames != null && !gNames.isEmpty()) {
            for (Object gname : gNames) {
                if (gnameList.contains(gname.toString())) {
                    // If several groups share the name, the first match is used.
                    Optional<Map> group = allGroupList.stream().filter((elem) -> gname.toString().equals(elem.get("gName"))).findFirst();
                    if (group.isPresent()) {
                        Long gId = Long.valueOf(group.get().get("gId").toString());
                        Boolean exist = groupRelationDao.isExist(gId, otherUserId);
                        if (!exist) {
                            GroupRelationEntity groupRelationEntity = new GroupRelationEntity();
                            groupRelationEntity.setGroupId(gId);
                            groupRelationEntity.setUserId(otherUserId);
                            groupRelationDao.save(groupRelationEntity);
                        }
                    }
                } else {
                    // 添加组成员
                    UserGroupEntity group = new UserGroupEntity();
                    // 设置组名称
                    group.setName(gname.toString());
                    group.setUserId(userId);
                    group.setUserNum(1);
                    UserGroupEntity save = baseDao.save(group);
                    GroupRelationEntity groupRelationEntity = new GroupRelationEntity();
                    groupRelationEntity.setGroupId(save.getId());
                    groupRelationEntity.setUserId(otherUserId);
                    groupRelationDao.save(groupRelationEntity);
                    Map<String, Object> newRecord = new HashMap<>(2);
                    newRecord.put("gId", groupRelationEntity.getGroupId());
                    newRecord.put("gName", save.getName());
                    // The new group is appended to allGroupList so that the removal pass below
                    // sees it; because its name is in gNames, it is kept.
                    allGroupList.add(newRecord);
                }
            }
        }
        List<Long> groupIds = Lists.newArrayList();
        // Every group whose name is missing from gNames is collected, and the user's relation to
        // all of them is removed in a single delByGroupIds call.
        for (Map elem : allGroupList) {
            String gName = elem.get("gName").toString();
            if (!gNames.contains(gName)) {
                groupIds.add(Long.valueOf(elem.get("gId").toString()));
            }
        }
        // This step is skipped when every group is kept, so the delete is never called with an
        // empty id list.
        if (!groupIds.isEmpty()) {
            groupRelationDao.delByGroupIds(groupIds, otherUserId);
        }
        return ResultMsg.success();
    }

    public ResultMsg getAllGroupList(MsgModel msgModel) {
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // Returns all of the caller's groups without paging, using the same rows that
        // editOrAddGroups reads for gId and gName.
        List<Map> list = baseDao.getAllGroupList(userId);
        JSONObject res = new JSONObject();
        res.put("list", list);
        return ResultMsg.success(res);
    }

    /**
     * Returns true only when the group exists, has an owner, and that owner equals the caller's
     * user id; a null caller id never matches a non-null owner.
     */
    private boolean isGroupOwner(Long groupId, MsgModel msgModel) {
        UserGroupEntity group = baseDao.selectById(groupId);
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        return group != null && group.getUserId() != null && group.getUserId().equals(userId);
    }

}
