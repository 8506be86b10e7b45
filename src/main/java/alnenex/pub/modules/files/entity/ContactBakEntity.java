/*
 * Maps one contact-backup record to the contact_bak_data table via Nutz Dao annotations. A
 * composite non-unique index on userId then type serves per-user, per-type queries. The backup
 * file itself is referenced only by its md5 and file name.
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
 * @Description 通讯录备份记录
 */
@Table("contact_bak_data")
@TableIndexes({@Index(unique = false, fields = {"userId", "type"})})
@Data
public class ContactBakEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("user_id")
    @Comment("用户id")
    private Long userId;

    @Column("type")
    @Comment("备份类型: 1-通讯录")
    private Integer type;

    @Column("file_md5")
    @Comment("备份文件md5")
    private String fileMd5;

    @Column("file_name")
    @Comment("备份文件名")
    private String fileName;

    @Column("num")
    @Comment("通讯录条数")
    private Integer num;
}
