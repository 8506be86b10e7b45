/*
 * Maps one album row to the album table through Nutz Dao annotations. A non-unique index on userId
 * supports lookups of albums by their creator. Lombok @Data generates the accessors that
 * AlbumVo.convert uses when building albums during migration.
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
 * @Description 相册表
 */
@Table("album")
@TableIndexes({@Index(unique = false, fields = {"userId"})})
@Data
public class AlbumEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("user_id")
    @Comment("创建者用户id")
    private Long userId;

    @Column("name")
    @Comment("相册名称")
    private String name;

    @Column("type")
    @Comment("相册类型: 1-共享(家庭)相册 2-私密相册")
    private Integer type;

    @Column("subject")
    @Comment("相册主题: 0-无 1-人物(需设置性别)")
    private Integer subject;

    @Column("gender")
    @Comment("性别(人物主题): 1-男 2-女")
    private Integer gender;

    @Column("album_time")
    @Comment("相册时间")
    private Long albumTime;

    // Held as a single comma-joined string rather than a separate table, so any check of whether a
    // user may view the album has to split it first.
    @Column("access_ids")
    @Comment("可查看的用户accessId，逗号分隔(open_type=2)")
    private String accessIds;

    @Column("is_forbid")
    @Comment("是否禁止他人上传")
    private Boolean isForbid;

    @Column("open_type")
    @Comment("开放类型: 1-所有人 2-指定用户")
    private Integer openType;

    @Column("img_id")
    @Comment("封面图片文件id")
    private Long imgId;
}
