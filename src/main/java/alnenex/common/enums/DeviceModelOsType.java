/*
 * Client type codes, of which only code 5 has a constant; getType returns it.
 */
package alnenex.common.enums;

/**
 * 客户端类型(dtype)：1 android 2 ios 3 windows 4 Mac，5 微信
 */
public enum DeviceModelOsType {
    WX(5);

    private final int type;

    DeviceModelOsType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
