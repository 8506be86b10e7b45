/*
 * Persistent record of one storage device (USB, built-in disk or SD), mapped by Nutz Dao
 * annotations onto the dev_file_sys_info table. Beyond plain accessors, it derives paths from
 * rootPath and treats two records as equal when their disk serials match.
 */
package alnenex.pub.modules.device.entity;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseEntity;
import alnenex.pub.common.utils.FileUtils;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("dev_file_sys_info")
public class DeviceFileSysEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * 硬盘名称
	 */
	@Column("name")
	@Comment("硬盘名称")
	private String name;
  /**
   * 文件存储根目录路径
   */
	@Column("root_path")
	@Comment("文件存储根目录路径")
	private String rootPath ;
  /**
   * 文件挂载状态：0-未挂载 1-正在挂载-2挂载完成
   */
	@Column("mount_status")
	@Comment("文件挂载状态：0-未挂载 1-正在挂载-2挂载完成")
	private Integer mountStatus;
  /**
   *文件类型 1-usb设备 3-内置硬盘设备 5-SD设备（临时目录）
   */
	@Column("fs_type")
	@Comment("文件类型 1-usb设备 3-内置硬盘设备 5-SD设备（临时目录）")
	private Integer fsType;
  /**
   * 文件系统序列号(uuid)
   */
	@Column("disk_serial")
	@Comment("文件系统序列号(uuid)")
	private String diskSerial;
  /**
   * 文件系统序列号(uuid)转int值
   */
	@Column("disk_serial_key")
	@Comment("文件系统序列号(uuid)转int值")
	private Integer diskSerialKey;
  /**
   * 是否是默认盘
   */
	@Column("is_default")
	@Comment("是否是默认盘")
	private Boolean isDefault;
  /**
   * 存储总空间
   */
	@Column("total_size")
	@Comment("存储总空间")
	private Long totalSize;

	private String internalPath;
  public String getInternalPath(){
	  return rootPath;
  }

  /**
   * Returns rootPath unchanged when it is blank or lacks FileUtils.CUMEDIR_DATA. Otherwise it cuts
   * rootPath just after the first character of the first occurrence of that marker. For a marker
   * of "/data", "/mnt/sd/data/x" gives "/mnt/sd/".
   */
  public String getRootDirPath(){   //根目录
	  if(StrUtil.isBlank(rootPath) || !rootPath.contains(FileUtils.CUMEDIR_DATA) )
		  return rootPath;
	  return rootPath.substring(0,rootPath.indexOf(FileUtils.CUMEDIR_DATA)+1);
  }

  /**
   * Plain concatenation with no separator added, so rootPath must already end in one. A null
   * rootPath yields the text "null" followed by the name.
   */
  public String getFullPathName(){   //路径
	  return rootPath+name;
  }

	/**
	 * Equality rests on diskSerial alone, so records with different names or paths but the same
	 * serial compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// The cast is unchecked: an argument of another type throws ClassCastException. An
		// argument whose serial is null throws NullPointerException.
		DeviceFileSysEntity device = (DeviceFileSysEntity)obj;
		return device.getDiskSerial().equals(this.diskSerial);
	}

	public String getName() {
		return name;
	}

	public String getRootPath() {
		return rootPath;
	}

	public Integer getMountStatus() {
		return mountStatus;
	}

	public Integer getFsType() {
		return fsType;
	}

	public String getDiskSerial() {
		return diskSerial;
	}

	public Integer getDiskSerialKey() {
		return diskSerialKey;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public Long getTotalSize() {
		return totalSize;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setMountStatus(Integer mountStatus) {
		this.mountStatus = mountStatus;
	}

	public void setFsType(Integer fsType) {
		this.fsType = fsType;
	}

	public void setDiskSerial(String diskSerial) {
		this.diskSerial = diskSerial;
	}

	public void setDiskSerialKey(Integer diskSerialKey) {
		this.diskSerialKey = diskSerialKey;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
	}

	public void setInternalPath(String internalPath) {
		this.internalPath = internalPath;
	}

	@Override
	public String toString() {
		// Built from the getters, so the internalPath entry shows whatever getInternalPath
		// returns.
		return "DeviceFileSysEntity(name=" + this.getName() + ", rootPath=" + this.getRootPath() + ", mountStatus=" + this.getMountStatus() + ", fsType=" + this.getFsType() + ", diskSerial=" + this.getDiskSerial() + ", diskSerialKey=" + this.getDiskSerialKey() + ", isDefault=" + this.getIsDefault() + ", totalSize=" + this.getTotalSize() + ", internalPath=" + this.getInternalPath() + ")";
	}
}
