/*
 * Maps one row of the pub_group table through Nutz DAO annotations: a group's name, icon, creator
 * id and disk key. Lombok @Data generates the accessors, and the shared columns come from
 * BaseEntity.
 */
package alnenex.pub.modules.pubfile.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("pub_group")
public class PubGroupEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @Column("group_name")
    @Comment("群组名称")
    @ColDefine(notNull = true, width = 1228)
    private String groupName;

    @Column("group_img")
    @Comment("群组图标")
    private String groupImg;

    @Column("group_creator")
    @Comment("群组创建者id")
    private Long groupCreator;

    @Column("disk_key")
    @Comment("磁盘diskKey")
    private Integer diskKey;
}
