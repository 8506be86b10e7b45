/*
 * Converts one migrated public-disk group membership into a PubGroupAuthEntity. It keeps the
 * source id, group, owner flag, authority level and creation time.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.pubfile.entity.PubGroupAuthEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import lombok.Data;

/**
 * 迁移时发送的公共盘群组成员权限；memberUserId为成员accessId
 */
@Data
public class PubGroupAuthVo implements BaseVo<PubGroupAuthEntity> {
    private Long id;
    private Long groupId;
    private Boolean isOwner;
    private Integer memberAuthority;
    private Long createTime;
    private String memberUserId;

    @Override
    public PubGroupAuthEntity convert() {
        // memberUserId is passed to the lookup as an accessId. An unmapped member makes convert
        // return null instead of an entity.
        Long userId = AccessIdUserIdManager.getUserId(getMemberUserId());
        if (userId == null) {
            return null;
        }
        PubGroupAuthEntity authEntity = new PubGroupAuthEntity();
        authEntity.setId(getId());
        authEntity.setGroupId(getGroupId());
        authEntity.setUserId(userId);
        // isOwner goes into the owner property, which is persisted as is_owner.
        authEntity.setOwner(getIsOwner());
        authEntity.setMemberAuthority(getMemberAuthority());
        authEntity.setCreateDate(getCreateTime());
        return authEntity;
    }
}
