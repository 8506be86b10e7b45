/*
 * Describes a queued move or copy of one file, mapped to file_move_task. The task links the source
 * file, its category and path to a target path and disk. It also tracks status, outcome, owning
 * user and the file's original time. Status 2 marks a task that failed for lack of space and is
 * meant to be retried once space is available.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table(value = "file_move_task")
@Data
public class FileMoveEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    @Column("src_file_id")
    @Comment("文件id")
    private Long srcFileId;

    @Column("src_file_category")
    @Comment("原文件类型：0-个人文件 1-公共文件")
    private Integer srcFileCategory;

    @Column("move_type")
    @Comment("移动类型：0-移动 1-复制")
    private Integer moveType;

    @Column("src_path")
    @Comment("原文件路径")
    private String srcPath;

    @Column("act_status")
    @Comment("任务状态：0-准备 1-完成 2-空间不足引起的错误，需要空间足够后重试")
    private Integer actStatus;

    @Column("target_path")
    @Comment("目标路径")
    private String targetPath;

    @Column("act_result")
    @Comment("任务状态：0-失败 1-成功")
    private Integer actResult;

    @Column("memo")
    @Comment("备注")
    private String memo;

    @Column("user_id")
    @Comment("用户id")
    private Long userId;

    @Column("target_disk_key")
    @Comment("目标磁盘key")
    private Integer targetDiskKey;

    @Column("ori_time")
    @Comment("文件原始时间")
    private Long oriTime;

    // Two tasks are the same when source file, its category and the move type match
    @Override
    public boolean equals(Object o) {
        // Equality uses only the source file id, its category and the move type. Two tasks with
        // different target paths, users or statuses therefore compare equal when those three
        // values match.
        FileMoveEntity other = (FileMoveEntity)o;

        boolean isSame = srcFileId.equals(other.getSrcFileId()) &&
            srcFileCategory.equals(other.getSrcFileCategory()) &&
            moveType.equals(other.getMoveType());

        return isSame;
    }
}
