/*
 * Maps one row of album_action_attention through Nutz DAO annotations, tying a user to an album
 * and to one add batch; Lombok @Data supplies accessors, and the two non-unique composite indexes
 * serve lookups by album plus user and by batch plus user.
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
 * @Description 相册动态关注表
 */
@Table("album_action_attention")
@TableIndexes({@Index(unique = false, fields = {"albumId", "userId"}),
        @Index(unique = false, fields = {"addDataId", "userId"})})
@Data
public class AlbumActionAttentionEntity extends BaseEntity {


    private static final long serialVersionUID = 1L;

    /**
     * 用户id
     */
    @Comment("用户id")
    @Column("user_id")
    private Long userId;

    // Uses the same batch key as add_data_id in album_relation, so an action a user follows can be
    // joined to the files added in that batch.
    @Comment("添加批次id（时间戳+albumId）")
    @Column("add_data_id")
    private Long addDataId;

    @Comment("相册id")
    @Column("album_id")
    private Long albumId;

}
