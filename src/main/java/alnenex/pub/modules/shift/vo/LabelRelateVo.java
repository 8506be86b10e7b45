/*
 * Converts one migrated label-to-file link into a LabelRelationEntity that keeps the source id.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.LabelRelationEntity;
import lombok.Data;

/**
 * 迁移标签与文件关系
 */
@Data
public class LabelRelateVo implements BaseVo<LabelRelationEntity> {
    private Long id;
    private Long labelId;
    private Long fileId;

    @Override
    public LabelRelationEntity convert() {
        // This convert needs no accessId lookup, so unlike the other VOs it never returns null.
        LabelRelationEntity relationEntity = new LabelRelationEntity(getLabelId(), getFileId());
        relationEntity.setId(getId());
        return relationEntity;
    }
}
