/*
 * Maps one row of dev_file_sys_action_info: a storage root path, its file-system serial and
 * integer key, and an operation status, with hand-written accessors and value semantics. equals
 * and hashCode compare the same four fields null-safely and ignore BaseEntity state, so two
 * instances that differ only in inherited fields are equal.
 */
package alnenex.pub.modules.device.entity;

import alnenex.common.base.BaseEntity;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("dev_file_sys_action_info")
public class DeviceFileSysActionEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /**
     * 根目录路径
     */
    @Column("root_path")
    @Comment("文件存储根目录路径")
    private String rootPath;

    /**
     * 磁盘序列号
     */
    @Column("disk_serial")
    @Comment("文件系统序列号(uuid)")
    private String diskSerial;

    /**
     * 磁盘序列号对应的int值
     */
    @Column("disk_serial_key")
    @Comment("文件系统序列号(uuid)转int值")
    private Integer diskSerialKey;

    /**
     * 操作状态：1-正在执行 2-执行结束
     */
    @Column("status")
    @Comment("操作状态：1-正在执行 2-执行结束")
    private Integer status;


    /*  get/set  */

    public String getRootPath() {
        return rootPath;
    }

    public String getDiskSerial() {
        return diskSerial;
    }

    public Integer getDiskSerialKey() {
        return diskSerialKey;
    }

    public Integer getStatus() {
        return status;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setDiskSerial(String diskSerial) {
        this.diskSerial = diskSerial;
    }

    public void setDiskSerialKey(Integer diskSerialKey) {
        this.diskSerialKey = diskSerialKey;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Lists only the four own fields; inherited BaseEntity values are not shown.
        return "DeviceFileSysActionEntity(rootPath=" + this.getRootPath() + ", diskSerial=" + this.getDiskSerial()
                + ", diskSerialKey=" + this.getDiskSerialKey() + ", status=" + this.getStatus() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeviceFileSysActionEntity)) return false;
        final DeviceFileSysActionEntity other = (DeviceFileSysActionEntity) o;
        // Calling canEqual on the other object keeps equality symmetric when a subclass overrides
        // canEqual to reject this type.
        if (!other.canEqual((Object) this)) return false;
        // Each field pair is equal when both are null or when equals holds, and the first mismatch
        // returns false.
        final Object this$diskSerialKey = this.getDiskSerialKey();
        final Object other$diskSerialKey = other.getDiskSerialKey();
        if (this$diskSerialKey == null ? other$diskSerialKey != null : !this$diskSerialKey.equals(other$diskSerialKey))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$rootPath = this.getRootPath();
        final Object other$rootPath = other.getRootPath();
        if (this$rootPath == null ? other$rootPath != null : !this$rootPath.equals(other$rootPath)) return false;
        final Object this$diskSerial = this.getDiskSerial();
        final Object other$diskSerial = other.getDiskSerial();
        if (this$diskSerial == null ? other$diskSerial != null : !this$diskSerial.equals(other$diskSerial))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof DeviceFileSysActionEntity;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects share a hash; each step multiplies by
        // 59 and adds the field's hash, or 43 for null.
        final int PRIME = 59;
        // With all four fields null the result goes 102, 6061, 357642, then 21100921.
        int result = 1;
        final Object $diskSerialKey = this.getDiskSerialKey();
        result = result * PRIME + ($diskSerialKey == null ? 43 : $diskSerialKey.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $rootPath = this.getRootPath();
        result = result * PRIME + ($rootPath == null ? 43 : $rootPath.hashCode());
        final Object $diskSerial = this.getDiskSerial();
        result = result * PRIME + ($diskSerial == null ? 43 : $diskSerial.hashCode());
        return result;
    }
}
