/*
 * Maps album_relation, where each row records that one file was placed in one album by one user at
 * a recorded time. Rows added together share an addDataId, which per its column comment forms a
 * single album action, and the separate index on addDataId serves fetching every file of one
 * batch. The albumId plus userId index serves listing what a given user added to an album.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * @Description 相册与文件关系表
 */
@Table("album_relation")
@TableIndexes({@Index(unique = false, fields = {"albumId", "userId"}),
        @Index(unique = false, fields = {"addDataId"})})
@Data
public class AlbumRelationEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 相册ID
     */
    @Column("album_id")
    @Comment("相册ID")
    private Long albumId;

    /**
     * 文件id
     */
    @Column("file_id")
    @Comment("文件id")
    private Long fileId;

    /**
     * 添加时间
     */
    @Column("add_time")
    @Comment("添加到相册时间")
    private Long addTime;

    /**
     * 添加者
     */
    @Column("user_id")
    @Comment("添加者")
    private Long userId;

    /**
     * 添加批次id
     */
    @Column("add_data_id")
    @Comment("添加批次id（时间戳+albumId），添加一张或多张照片会生成对应一条动态，默认10分钟之内是同一条动态")
    private Long addDataId;
}
