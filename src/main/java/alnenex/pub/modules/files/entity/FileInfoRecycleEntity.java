/*
 * Holds recently deleted entries in file_info_recycle and keeps every FileInfoEntity field. It
 * adds a file or folder flag, a deletion timestamp, a deletion flag and a marker for the
 * recycle-bin root.
 */
package alnenex.pub.modules.files.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * 存储最近删除文件
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Table(value = "file_info_recycle")

public class FileInfoRecycleEntity extends FileInfoEntity{
    private static final long serialVersionUID = 1L;
    @Column("is_file")
    @Comment("是否是文件:0-文件夹 1-文件")
    private Integer isFile = 1;
    @Column("del_time")
    @Comment("删除时间戳")
    private Long delTime;
    @Column("is_del")
    @Comment("是否删除:0-否 1-是")
    private Integer isDel;
    @Column("is_recycle_root")
    @Comment("是否是回收站根目录 0-否 1-是")
    private Integer isRecycleRoot;

}
