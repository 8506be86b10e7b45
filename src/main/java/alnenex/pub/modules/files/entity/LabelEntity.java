/*
 * Maps a user-owned file label to the file_label table, with a non-unique index on userId.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * @Description 文件标签
 */
@Table("file_label")
@TableIndexes({@Index(unique = false, fields = {"userId"})})
@Data
@NoArgsConstructor
public class LabelEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("name")
    @Comment("标签名称")
    private String name;

    @Column("user_id")
    @Comment("所属用户id")
    private Long userId;

    // Sets only the name and the owner. The id and the inherited fields are left to the caller, as
    // LabelVo.convert does when it sets the id and update date afterwards.
    public LabelEntity(String name, Long userId) {
        this.name = name;
        this.userId = userId;
    }
}
