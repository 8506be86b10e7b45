/*
 * Holds a task status reported by a device, keyed by task id.
 */
package alnenex.pub.modules.shift.vo;

import lombok.Data;

/**
 * 接收设备端上报的任务状态数据
 *
 */
@Data
public class ShiftTaskVo {
    private String  taskId;
    private Integer task_start;
    private Long    fileId_start;
}
