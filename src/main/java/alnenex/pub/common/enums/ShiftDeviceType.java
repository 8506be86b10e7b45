/*
 * Migration roles with code 1 for the source and 2 for the target; getType returns the stored
 * code.
 */
package alnenex.pub.common.enums;

/**
 * 迁移任务的设备角色：1迁出(源)设备 2迁入(目标)设备
 */
public enum ShiftDeviceType {
    SOURCEDEVICE(1),
    TARGETDEVICE(2);

    private final int type;

    ShiftDeviceType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
