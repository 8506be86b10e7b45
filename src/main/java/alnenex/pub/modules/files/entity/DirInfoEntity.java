/*
 * Maps a folder row in the same file_info table that FileInfoEntity uses, inheriting its columns
 * and defaulting is_file to 0 so new instances read as folders.
 */
package alnenex.pub.modules.files.entity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * @Description 目录信息
 */
@Table("file_info")
@Data
public class DirInfoEntity extends FileInfoEntity{
    private static final long serialVersionUID = 1L;


    @Column("is_file")
    @Comment("是否是文件:0-文件夹 1-文件")
    private Integer isFile = 0;
}
