/*
 * Describes one disk's name, root path, space figures as strings, usage percentage and default and
 * mount flags.
 */
package alnenex.pub.modules.device.vo;

import lombok.Data;

@Data
public class DiskModel {

  private Long id;

  // 硬盘名称
  private String name;

  // 硬盘根目录
  private String rootPath;

  // 硬盘总容量
  private String totalSpace;

  // 硬盘已用容量
  private String usedSpace;

  // 硬盘剩余容量
  private String freeSpace;

  // 硬盘空间占用百分比
  private Double usePercent;

  private Long total;

  /**
   * Lombok names this getter isDefault().
   */
  private boolean isDefault;
  
  private boolean mounted;

}
