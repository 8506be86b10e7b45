/*
 * Converts one migrated user-group membership into a GroupRelationEntity that keeps the source id.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.sys.entity.GroupRelationEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

/**
 * 迁移用户组成员关系；accessId为成员accessId
 */
@Data
public class GroupRelateVo implements BaseVo<GroupRelationEntity> {
    private Long id;
    private Long groupId;
    private String accessId;

    @Override
    public GroupRelationEntity convert() {
        // Returns null when the member's accessId has no local user id, so the caller has to
        // filter such records out.
        Long userId = AccessIdUserIdManager.getUserId(getAccessId());
        if (userId == null) {
            return null;
        }
        GroupRelationEntity relationEntity = new GroupRelationEntity(getGroupId(), userId);
        relationEntity.setId(getId());
        return relationEntity;
    }
}
