/*
 * Carries one public-disk group being migrated and turns it into a PubGroupEntity through convert,
 * which maps the creator accessId to a local user id and derives the disk key from the target disk
 * serial; the other fields are copied across, with the two time fields going to the entity's date
 * fields.
 */
package alnenex.pub.modules.shift.vo;

import cn.hutool.core.util.StrUtil;

import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.modules.pubfile.entity.PubGroupEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

/**
 * 迁移公共盘群组；groupCreator为创建者accessId，diskSerial为目标磁盘序列号(发送前设置)
 */
@Data
public class PubGroupVo implements BaseVo<PubGroupEntity> {
    private Long id;
    private String groupName;
    private Long createTime;
    private Long updateTime;
    private String groupCreator;
    private String diskSerial;

    /**
     * The creator is optional on pub_group, so a group whose creator is unknown is kept with a
     * null creator; membership and ownership live in pub_group_auth.
     */
    @Override
    public PubGroupEntity convert() {
        PubGroupEntity groupEntity = new PubGroupEntity();
        groupEntity.setId(getId());
        groupEntity.setGroupName(getGroupName());
        groupEntity.setGroupCreator(AccessIdUserIdManager.getUserId(getGroupCreator()));
        // A blank or null serial leaves diskKey unset instead of hashing an empty value, so
        // diskSerial has to be set before convert for the group to carry a disk key.
        if (StrUtil.isNotBlank(getDiskSerial())) {
            groupEntity.setDiskKey(DiskInfoUtils.toOldHash(getDiskSerial()));
        }
        groupEntity.setCreateDate(getCreateTime());
        groupEntity.setUpdateDate(getUpdateTime());
        return groupEntity;
    }
}
