/*
 * Maps one row of sys_group_relation, pairing a user group id with a member user id; the two
 * separate non-unique indexes serve lookups by group and by member, and nothing here stops the
 * same pair from being stored twice.
 */
package alnenex.pub.modules.sys.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 用户组与成员关系
 */
@Data
@NoArgsConstructor
@Table("sys_group_relation")
@TableIndexes({@Index(unique = false, fields = {"groupId"}), @Index(unique = false, fields = {"userId"})})
public class GroupRelationEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("group_id")
    @Comment("用户组id")
    private Long groupId;

    @Column("user_id")
    @Comment("成员用户id")
    private Long userId;

    // Fills only the two link ids; the BaseEntity fields keep whatever defaults that class gives
    // them.
    public GroupRelationEntity(Long groupId, Long userId) {
        this.groupId = groupId;
        this.userId = userId;
    }
}
