/*
 * Maps sys_user_group, a named group created by one user; userNum is a count stored in this row,
 * separate from the member rows of sys_group_relation, so it changes only when the code writing
 * groups updates it.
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
 * 用户组(用户创建的分享分组)
 */
@Data
@Table("sys_user_group")
@TableIndexes({@Index(unique = false, fields = {"userId"})})
public class UserGroupEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("name")
    @Comment("组名称")
    private String name;

    @Column("user_id")
    @Comment("创建者用户id")
    private Long userId;

    @Column("user_num")
    @Comment("成员数量")
    private Integer userNum;

    @Column("group_img")
    @Comment("组头像")
    private String groupImg;
}
