/*
 * Receives one migrated album row and converts it into an AlbumEntity that keeps the source id and
 * its creation and update times.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.AlbumEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import lombok.Data;

/**
 * 迁移相册；字段名与AlbumDao.selectAllAlbumList的列别名一致，owner为创建者accessId
 */
@Data
public class AlbumVo implements BaseVo<AlbumEntity> {
    private Long id;
    private String name;
    private String owner;
    private Integer gender;
    private Integer subject;
    private Integer type;
    private Long albumtime;
    private Boolean isforbid;
    private Integer openType;
    private Long createTime;
    private Long updateTime;

    @Override
    public AlbumEntity convert() {
        // The creator is resolved first. When the mapping is missing, convert returns null rather
        // than an album without an owner.
        Long userId = AccessIdUserIdManager.getUserId(getOwner());
        if (userId == null) {
            return null;
        }
        AlbumEntity albumEntity = new AlbumEntity();
        albumEntity.setId(getId());
        albumEntity.setUserId(userId);
        albumEntity.setName(getName());
        albumEntity.setGender(getGender());
        albumEntity.setSubject(getSubject());
        albumEntity.setType(getType());
        // The lower-case albumtime and isforbid fields are mapped by hand to albumTime and
        // isForbid. accessIds and imgId are never filled here.
        albumEntity.setAlbumTime(getAlbumtime());
        albumEntity.setIsForbid(getIsforbid());
        albumEntity.setOpenType(getOpenType());
        albumEntity.setCreateDate(getCreateTime());
        albumEntity.setUpdateDate(getUpdateTime());
        return albumEntity;
    }
}
