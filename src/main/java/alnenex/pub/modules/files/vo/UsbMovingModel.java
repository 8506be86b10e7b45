/*
 * Describes one file to move to a target disk under a given parent, along with the user, websocket
 * message and source disk information. Two models are equal only when their files share an
 * absolute path.
 */
package alnenex.pub.modules.files.vo;

import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.vo.SocketMsgModel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

import java.io.File;
import java.io.Serializable;

/**
 * UsbMove 对象
 *
 */
@Data
@AllArgsConstructor
@ToString
public class UsbMovingModel implements Serializable {
    /**
     * 文件
     */
    private File file;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 目标磁盘编号
     */
    private int diskKey;

    /**
     * 父级相对路径
     */
    private String parentPath;

    /**
     * 父ID
     */
    private long parentId;

    /**
     * ws session 信息
     */
    private SocketMsgModel msgModel;

    /**
     * 源磁盘信息
     */
    private DeviceFileSysEntity srcDiskSns;

    /**
     * Sets only the file and leaves the other fields null or zero, which is enough for equality
     * lookups because equals and hashCode read nothing else.
     */
    public UsbMovingModel(File f) {
        this.file = f;
    }

    /**
     * 以文件绝对路径判断是否相同
     */
    @Override
    public boolean equals(Object obj) {
        // The argument must be a non-null UsbMovingModel with a file set, since the cast and the
        // path call rely on it.
        UsbMovingModel other = (UsbMovingModel) obj;
        return this.file.getAbsolutePath().equals(other.getFile().getAbsolutePath());
    }

    @Override
    public int hashCode() {
        // Hashes the same absolute path string that equals compares, keeping the two consistent.
        return this.file.getAbsolutePath().hashCode();
    }
}
