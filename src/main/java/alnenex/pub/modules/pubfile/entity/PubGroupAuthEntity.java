/*
 * Maps one membership row of a public-disk group to pub_group_auth. The index on groupId then
 * userId serves member lookups within a group.
 */
package alnenex.pub.modules.pubfile.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 公共盘组成员与权限，每个组有一个is_owner为true的群主
 */
@Data
@Table("pub_group_auth")
@TableIndexes({@Index(unique = false, fields = {"groupId", "userId"})})
public class PubGroupAuthEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @Column("group_id")
    @Comment("群组id")
    private Long groupId;

    @Column("user_id")
    @Comment("成员用户id")
    private Long userId;

    // The Java field is owner while the column is is_owner, so the accessors are getOwner and
    // setOwner. PubGroupAuthVo.convert feeds its isOwner value into this field.
    @Column("is_owner")
    @Comment("是否群主")
    private Boolean owner;

    @Column("member_authority")
    @Comment("成员权限: 1-可编辑 2-只读")
    private Integer memberAuthority;
}
