/*
 * Maps one queued encryption or decryption task in file_decoder_task for a personal or public
 * file. taskStatus moves from unconverted through converting to done, taskResult records the
 * outcome, and handlerCnt starts at 0 to count failed attempts.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * @Description 加解密队列
 */
@Data
@Table("file_decoder_task")
public class FileDecoderTaskEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;


    /**
     * 文件ID
     */
    @Column("file_id")
    @Comment("文件id")
    private Long fileId;

    /**
     * 文件类型：0-个人文件 1-公共文件
     */
    @Column("file_category")
    @Comment("文件类型：0-个人文件 1-公共文件")
    private Integer fileCategory;

    /**
     * 任务状态
     */
    @Column("task_status")
    @Comment("任务状态：0-未转换 1-正在转换 2-转换完成")
    private Integer taskStatus;

    /**
     * 任务类型：1-加密 2-解密
     */
    @Column("task_type")
    @Comment("任务类型：1-加密 2-解密")
    private Integer taskType;

    /**
     * 处理结果：0失败 1-成功
     */
    @Column("task_result")
    @Comment("处理结果：0失败 1-成功")
    private Boolean taskResult;

    /**
     * 处理错误次数，用于观察统计
     */
    @Column("handler_cnt")
    @Comment("处理错误次数，用于观察统计")
    private Integer handlerCnt = 0;

    /**
     * Compares only the fileId values, each narrowed with intValue, so tasks for the same file are
     * equal even when their type, status or result differ.
     */
    @Override
    public boolean equals(Object obj) {
        FileDecoderTaskEntity fileDecoderTaskEntity = (FileDecoderTaskEntity)obj;

        if(this.fileId.intValue() == fileDecoderTaskEntity.getFileId().intValue()){
            return true;
        }

        return false;
    }
}
