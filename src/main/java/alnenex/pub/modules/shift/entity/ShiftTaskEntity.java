/*
 * Maps one shift_task row for a device-to-device transfer task, with Lombok `@Data` supplying the
 * accessors. It holds the target endpoint (ip, port, protocol, OS type), the disk and device
 * identity, the file currently being sent, and the step, status and total size. ShiftTaskEntityDao
 * looks rows up by `taskId` and rewrites `taskStep`.
 */
package alnenex.pub.modules.shift.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("shift_task")
public @Data class ShiftTaskEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @Column("task_id")
    @Comment("任务id")
    private String taskId;

    @Column("access_id")
    @Comment("传输人id")
    private String accessId;

    @Column("device_type")
    @Comment("1：源设备与目标设备")
    private Integer deviceType;

    @Column("disk_serial")
    @Comment("磁盘序列号")
    private String diskSerial;

    @Column
    @Comment("磁盘hash序列号")
    private Integer diskKey;

    /**
     * `deviceId` maps to column `disk_id` and `deviceSn` to `disk_sn`, so raw SQL must use those
     * column names.
     */
    @Column("disk_id")
    @Comment("设备id")
    private String deviceId;
    
    @Column("disk_sn")
    @Comment("设备串号")
    private String deviceSn;

    @Column("ip")
    @Comment("设备ip")
    private String ip;

    @Column("port")
    @Comment("设备port")
    private Integer port;

    /**
     * The column is spelled `tans_file_id`, and the next field uses `tans_file_category`; SQL must
     * match these spellings.
     */
    @Column("tans_file_id")
    @Comment("当前传输文件id")
    private Long transfileId;

    /**
     * New instances start at 0 (personal file) until set otherwise.
     */
    @Column("tans_file_category")
    @Comment("当前传输文件类型：0-个人文件 1-公共文件")
    private Integer transfileCategory = 0;

    @Column("sub_task_id")
    @Comment("当前传输文件任务id")
    private String subTaskId;

    /**
     * Holds the `ShiftTaskStep.getStep()` value that `updateShiftStep` writes.
     */
    @Column("task_step")
    @Comment("任务进度")
    private Integer taskStep;

    @Column("trans_status")
    @Comment("任务状态，1成功 2正在传输 3失败")
    private Integer transStatus;

    @Column("trans_size")
    @Comment("传输的总大小")
    private Long transSize;

    /**
     * The field `topIdS` maps to column `tops_ids` and holds the ids as a single string.
     */
    @Column("tops_ids")
    @Comment("传输的最上层的文件夹id，用于盒子的迁移删除")
    private String topIdS;

    @Column("os_type")
    @Comment("目标系统类型,0:win,1:linux,2:mac")
    private Integer osType;

    @Column("protocol")
    @Comment("目标系统类型,0:http,1:https")
    private Integer protocol;
}
