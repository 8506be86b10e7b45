/*
 * Turns a received nickname record, with both users given as access ids, into a UserAliasEntity by
 * resolving each access id to a user id through AccessIdUserIdManager.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.sys.entity.UserAliasEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

@Data
public class UserAliasVo implements BaseVo<UserAliasEntity> {
    /** 用户给别人起的备注 */
    private String name;

    private String modifyId;

    private String initiativeId;

    @Override
    public UserAliasEntity convert() {
        Long modifyId = AccessIdUserIdManager.getUserId(this.getModifyId());
        Long userId = AccessIdUserIdManager.getUserId(this.getInitiativeId());
        // If either access id has no known user id, no entity is built and the caller gets null.
        if (null == modifyId || null == userId) {
            return null;
        }
        UserAliasEntity userAliasEntity = new UserAliasEntity();
        userAliasEntity.setName(this.getName());
        userAliasEntity.setModUserId(modifyId);
        userAliasEntity.setUserId(userId);
        return userAliasEntity;
    }
}
