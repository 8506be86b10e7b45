/*
 * Builds a UserEntity from user data received as this VO, copying access id, name, avatar, safe
 * box, auth flag and wechat id, and setting the external-device and owner flags through
 * Yn.Y.equals.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.common.enums.Yn;
import alnenex.pub.modules.sys.entity.UserEntity;
import lombok.Data;

@Data
public class UserVo implements BaseVo<UserEntity> {
    private Integer familyPhoto;
    private String  accessId;
    private Boolean isAuth;
    private Integer permission;
    private Integer relateId;
    private Integer accountNum;
    private String  wxId;
    private String  avatar;
    private String  userName;
    private Long    createTime;
    private Integer exteralDevice;
    private String  safetyBox;

    /**
     * Fields such as familyPhoto, relateId, accountNum and createTime are not copied into the
     * entity.
     */
    @Override
    public UserEntity convert() {
        UserEntity userModel = new UserEntity();
        userModel.setAccessId(this.getAccessId());
        userModel.setUserName(this.getUserName());
        userModel.setExteralDevice(Yn.Y.equals(this.getExteralDevice()));
        userModel.setAvatar(this.getAvatar());
        userModel.setIsOwner(Yn.Y.equals(this.getPermission()));
        userModel.setIsAuth(this.getIsAuth());
        userModel.setSafetyBox(this.getSafetyBox());
        // wxId is stored as the entity's wechat id.
        userModel.setWechatId(this.getWxId());
        return userModel;
    }
}
