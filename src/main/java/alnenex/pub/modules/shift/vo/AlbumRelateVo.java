/*
 * Holds one album-to-file link read during migration and turns it into an AlbumRelationEntity
 * through convert.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.AlbumRelationEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

/**
 * 迁移相册与文件关系；owner为添加者accessId
 */
@Data
public class AlbumRelateVo implements BaseVo<AlbumRelationEntity> {
    private Long id;
    private Long albumId;
    private Long fileId;
    private Long addTime;
    private String owner;
    private Long addDataId;
    private Long createTime;

    @Override
    public AlbumRelationEntity convert() {
        // The adder's accessId is translated to a local user id first. If no mapping exists,
        // convert returns null, so callers have to handle null.
        Long userId = AccessIdUserIdManager.getUserId(getOwner());
        if (userId == null) {
            return null;
        }
        AlbumRelationEntity relationEntity = new AlbumRelationEntity();
        relationEntity.setAlbumId(getAlbumId());
        relationEntity.setFileId(getFileId());
        relationEntity.setAddTime(getAddTime());
        relationEntity.setUserId(userId);
        relationEntity.setAddDataId(getAddDataId());
        // createTime goes into createDate, and the id field is never copied into the relation
        // entity, unlike AlbumVo, which keeps the source id.
        relationEntity.setCreateDate(getCreateTime());
        return relationEntity;
    }
}
