/*
 * Holds one share record whose users are given as access ids, and turns it into a
 * ShareRelationEntity by resolving the owner and recipient through AccessIdUserIdManager into
 * numeric user ids.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.ShareRelationEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

@Data
public class ShareRelateVo implements BaseVo<ShareRelationEntity>{
    private Long id;
    private Long fileId;
    private String passiveUserId;
    private String shareOwnerId;
    private Long shareTime;
    @Override
    public ShareRelationEntity convert() {
        Long modifyId = AccessIdUserIdManager.getUserId(getPassiveUserId());
        Long userId = AccessIdUserIdManager.getUserId(getShareOwnerId());
        // If either access id does not resolve, no entity is built and null is returned, so
        // callers must handle a null result.
        if (modifyId == null || userId == null){
            return null;
        }
        ShareRelationEntity shareRelationEntity = new ShareRelationEntity();
        shareRelationEntity.setId(getId());
        shareRelationEntity.setFileId(getFileId());
        shareRelationEntity.setUserId(userId);
        //被分享的用户存为 sharedUserId
        shareRelationEntity.setSharedUserId(modifyId);
        shareRelationEntity.setCreateDate(getShareTime());
        return shareRelationEntity;
    }
}
