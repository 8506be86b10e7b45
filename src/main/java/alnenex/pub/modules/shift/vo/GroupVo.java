/*
 * Converts one migrated user group into a UserGroupEntity. It keeps the source id and resolves the
 * creator's accessId to a local user id.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.sys.entity.UserGroupEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

/**
 * 迁移用户组；owner为创建者accessId，gropImg对应group_img
 */
@Data
public class GroupVo implements BaseVo<UserGroupEntity> {
    private Long id;
    private String name;
    private String owner;
    private Integer userNum;
    /**
     * The field is spelled gropImg and is copied into groupImg during convert.
     */
    private String gropImg;
    private Long createTime;

    @Override
    public UserGroupEntity convert() {
        Long userId = AccessIdUserIdManager.getUserId(getOwner());
        if (userId == null) {
            return null;
        }
        UserGroupEntity groupEntity = new UserGroupEntity();
        groupEntity.setId(getId());
        groupEntity.setName(getName());
        groupEntity.setUserId(userId);
        // userNum is copied as given, not recounted from memberships.
        groupEntity.setUserNum(getUserNum());
        groupEntity.setGroupImg(getGropImg());
        groupEntity.setCreateDate(getCreateTime());
        return groupEntity;
    }
}
