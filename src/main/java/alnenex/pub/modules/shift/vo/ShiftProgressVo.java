/*
 * Carries a device's progress report for one task: total and completed size, run time, and the
 * devices involved, each with id, serial and type.
 */
package alnenex.pub.modules.shift.vo;

import java.util.Arrays;

import lombok.Data;

/**
 * 接收设备端进度上报的信息
 *
 */
@Data
public class ShiftProgressVo {
    private String  taskId;
    private Integer task_start;
    private Long    allSize;
    private Long    runTime;
    private Long    completeSize;
    private ProgressDeviceVo[] devices;

    @Data
    class ProgressDeviceVo {
        private String  deviceId;
        private String  deviceSn;
        private Integer type;
    }
}
