/*
 * Records one file deletion job, mapped to the file_del_task table through Nutz Dao annotations,
 * with Lombok generating accessors. Each row holds the path, disk key, file id, the file's
 * category and whether the deletion succeeded.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table(value = "file_del_task")
@Data
@NoArgsConstructor
public class FileDelTaskEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    @Comment("文件路径")
    @Column("file_path")
    private String filePath;
    @Comment("文件路径")
    @Column("disk_key")
    private Integer diskKey;
    @Comment("文件id")
    @Column("file_id")
    private Long fileId;
    @Comment("文件分类：0-个人文件 1-公共文件")
    @Column("file_category")
    private Integer fileCategory;
    @Comment("是否删除成功 0-否 1-是")
    @Column("is_success")
    private Boolean success;
    /**
     * Sets only the path and the success flag. The disk key, file id and category stay null until
     * they are set through the generated setters.
     */
    public FileDelTaskEntity(String filePath,Boolean isSuccess){
        this.filePath = filePath;
        this.success = isSuccess;
    }
}
