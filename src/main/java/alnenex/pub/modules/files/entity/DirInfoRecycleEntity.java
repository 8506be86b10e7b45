/*
 * Maps a folder row in file_info_recycle, the table FileInfoRecycleEntity also uses, inheriting
 * its columns and defaulting is_file to 0 so new instances read as folders.
 */
package alnenex.pub.modules.files.entity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * @Description 回收站信息
 */
@Data
@Table("file_info_recycle")
public class DirInfoRecycleEntity extends FileInfoRecycleEntity {
    private static final long serialVersionUID = 1L;

    @Column("is_file")
    @Comment("是否是文件:0-文件夹 1-文件")
    private Integer isFile = 0;
}
