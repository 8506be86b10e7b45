/*
 * Maps the file_info table on top of BaseFileInfoEntity. It adds vault placement, privacy level,
 * favourite flag, label count and share time to the inherited file fields. The table indexes also
 * use fields not declared here, such as userId, parentId, diskKey and parentPath, which are how
 * lookups reach this table.
 */
package alnenex.pub.modules.files.entity;

import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Table(value = "file_info")
@Data
@EqualsAndHashCode(callSuper = false)
@TableIndexes({
    // The composite indexes follow the usual leftmost-prefix rule. For example, the {userId,
    // parentId} index serves queries on userId alone or on userId together with parentId, but not
    // on parentId alone.
    @Index(fields = "parentPath",unique = false),
    @Index(fields = "parentIdsPath",unique = false),
    @Index(fields = "parentId",unique = false),
    @Index(fields = "userId",unique = false),
    @Index(fields = {"userId","parentId"},unique = false),
    @Index(fields = {"diskKey","userId","parentId","isFile","safetyType","parentPath"},unique = false),
    @Index(fields = {"diskKey","userId","isFile","safetyType","parentPath"},unique = false)
})

public class FileInfoEntity extends BaseFileInfoEntity{
    private static final long serialVersionUID = 1L;
    @Column("safety_type")
    @Comment("保险柜文件 0：一般文件 1：保险柜根目录  2：保险柜-不是根目录")
    private Integer safetyType;
    @Column("is_pri")
    @Comment("是否私密:0-放开, 1-私密, 2-部分用户共享(根目录) ")
    private Integer isPri;
    @Column("is_collect")
    @Comment("是否收藏（最爱）")
    private Integer isCollect;
    @Column("label_num")
    @Comment("标签数量")
    private Integer labelNum = 0;
    @Column("share_time")
    @Comment("文件共享时间")
    private Long shareTime;
    // Has no @Column annotation, unlike the fields above. It defaults to 0, which the task
    // entities' category columns use for personal files.
    private Integer fileCategory = 0;
}
