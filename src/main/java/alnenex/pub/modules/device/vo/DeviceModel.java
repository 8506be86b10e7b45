package alnenex.pub.modules.device.vo;

import lombok.Data;

@Data
public class DeviceModel {
    private int type;
    private String path;
    private String internalPath;
    private String serialNo;
    private int position;
    private String name;
    private int status;
    private int diskType;
    private String diskFormat;
    private String diskSn;
    private int disk_key;
    private int partitionNum;
    private String diskMountStatus;

    /**
     * 序列号、内部路径或硬盘序列号任一匹配即视为同一设备
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof DeviceModel) {
            DeviceModel deviceModel = (DeviceModel) object;
            // This object's serialNo, internalPath and diskSn are dereferenced directly, so they
            // must be non-null. internalPath matches when it ends with the other path, not only
            // when equal.
            if (serialNo.equals(deviceModel.getSerialNo()) || internalPath.endsWith(deviceModel.getInternalPath())
                    || diskSn.equals(deviceModel.getDiskSn())) {
                return true;
            }
            return false;
        }
        // Any other type, or null, falls back to identity and returns false.
        return super.equals(object);
    }

    /**
     * equals matches on any one of several fields, so no single field can be hashed;
     * a constant keeps equal objects in the same bucket.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
