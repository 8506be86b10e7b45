/*
 * Holds one disk's entry in a device summary: identifiers, label, internal path, mount status as
 * text, total capacity and used capacity, filled in field order by the all-arguments constructor.
 */
package alnenex.pub.modules.shift.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

@Data
@AllArgsConstructor
public class DiskVo implements Serializable {

    /**
     * 硬盘序列号
     */
    private String serialNo;

    /**
     * 位置信息
     */
    private Integer position;

    /**
     * 磁盘序列号
     */
    private String diskSn;

    /**
     * 磁盘标签名称
     */
    private String name;

    /**
     * 内部路径
     */
    private String internalPath;

    /**
     * 磁盘挂载状态
     */
    private String diskMountStatus;

    /**
     * 磁盘容量
     */
    private Long capacity;

    /**
     * 用户已使用磁盘容量
     */
    private Long userdCapacity;

}
