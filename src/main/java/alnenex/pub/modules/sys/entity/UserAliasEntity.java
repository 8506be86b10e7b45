/*
 * Maps sys_user_alias, the name one user gives another; the index on (userId, modUserId) finds a
 * pair's row but is not unique, so the table itself does not enforce one row per pair.
 */
package alnenex.pub.modules.sys.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 用户给其他用户起的备注名，每对(userId, modUserId)一条
 */
@Data
@Table("sys_user_alias")
@TableIndexes({@Index(unique = false, fields = {"userId", "modUserId"})})
public class UserAliasEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("user_id")
    @Comment("设置备注的用户id")
    private Long userId;

    @Column("mod_user_id")
    @Comment("被备注的用户id")
    private Long modUserId;

    @Column("name")
    @Comment("备注名")
    private String name;
}
