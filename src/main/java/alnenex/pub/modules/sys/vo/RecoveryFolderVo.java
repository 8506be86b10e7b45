/*
 * Groups one device's recycle-bin paths with their total size in bytes, starting as an empty list
 * and zero.
 */
package alnenex.pub.modules.sys.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class RecoveryFolderVo {

    private String deviceName; // 设备名称

    private String deviceSn; // 设备序列号

    private List<String> recoryPathList = new ArrayList<>(); // 回收站所有目录

    private Long totalSize = 0L; // 单位字节

}
