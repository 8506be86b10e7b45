/*
 * Carries album, access and add-data ids and builds an attention entity from them, after resolving
 * the access id to a user id.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.AlbumActionAttentionEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

@Data
public class AlbumAttVo implements BaseVo<AlbumActionAttentionEntity> {

    private Long albumId;
    private String accessId;
    private Long addDataId;


    @Override
    public AlbumActionAttentionEntity convert() {
        Long userId = AccessIdUserIdManager.getUserId(getAccessId());
        // An access id with no known user yields null instead of an entity, so callers must check
        // the result.
        if (userId == null){
            return null;
        }
        AlbumActionAttentionEntity albumActionAttentionEntity = new AlbumActionAttentionEntity();
        albumActionAttentionEntity.setAlbumId(getAlbumId());
        albumActionAttentionEntity.setUserId(userId);
        albumActionAttentionEntity.setAddDataId(getAddDataId());
        return albumActionAttentionEntity;
    }
}
