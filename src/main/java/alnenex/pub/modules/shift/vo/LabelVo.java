/*
 * Converts one migrated label into a LabelEntity owned by the local user mapped from its accessId.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.LabelEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

/**
 * 迁移标签；owner为所属用户accessId
 */
@Data
public class LabelVo implements BaseVo<LabelEntity> {
    private Long id;
    private String name;
    private String owner;
    private Long updateTime;

    @Override
    public LabelEntity convert() {
        Long userId = AccessIdUserIdManager.getUserId(getOwner());
        if (userId == null) {
            return null;
        }
        // Only updateTime is carried over, into updateDate, and the create date is never set. A
        // null return means the owner has no local user.
        LabelEntity labelEntity = new LabelEntity(getName(), userId);
        labelEntity.setId(getId());
        labelEntity.setUpdateDate(getUpdateTime());
        return labelEntity;
    }
}
