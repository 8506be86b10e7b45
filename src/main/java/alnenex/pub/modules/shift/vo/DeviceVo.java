/*
 * Gathers all known file systems into one summary of total and used capacity plus a per-disk list.
 * getDeviceVo reads the file-system set and sizes each disk from its stored total, or from the
 * disk itself when that is missing. It then appends a DiskVo through addDiskVo, which needs the
 * disk list to be set first.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

@Data
public class DeviceVo implements Serializable {

    private Long capacity;
    private Long userSize;
    private Boolean hasUseData;
    private ArrayList<DiskVo> diskInfo;

    public void addDiskVo(String serialNo,Integer position,String diskSn,String name,String internalPath,String diskMountStatus,Long capacity,Long userdCapacity){
        DiskVo vo = new DiskVo(serialNo,position,diskSn,name,internalPath,diskMountStatus,capacity,userdCapacity);
        getDiskInfo().add(vo);
    }

    /**
     * @methods getDeviceVo   统计磁盘信息
     */
    public static DeviceVo getDeviceVo() {
        Set<DeviceFileSysEntity> diskSet = DeviceFileSysService.getFileSysList();
        if (diskSet == null || diskSet.size() == 0) {
            // A null or empty set gives null, not a zero-capacity summary.
            return null;
        }
        DeviceVo deviceVo = new DeviceVo();
        Long capacity = 0L;
        Long usedCapacity = 0L;
        int position = 1;
        if (deviceVo.getDiskInfo() == null) {
            deviceVo.setDiskInfo(new ArrayList<>());
        }
        for (DeviceFileSysEntity sysEntity : diskSet) {
            Long diskcapacity = sysEntity.getTotalSize();
            if (sysEntity.getTotalSize() == null){
                diskcapacity = DiskInfoUtils.getDiskCapacity(sysEntity.getRootPath());
            }
            long free = DiskInfoUtils.getDiskFreeCapacity(sysEntity.getRootPath());
            long diskUsedCapacity = 0L;
            // Used space is total minus free; if free is not below total, the whole capacity
            // counts as used, e.g. total 100 and free 30 gives 70, while free 120 gives 100.
            if (diskcapacity > free) {
                diskUsedCapacity = diskcapacity - free;
            } else {
                diskUsedCapacity = diskcapacity;
            }
            usedCapacity += diskUsedCapacity;
            capacity += diskcapacity;
            int p = position;
            // The default disk always gets position 0 and does not advance the counter, so the
            // other disks are numbered 1, 2, 3 in iteration order.
            if (sysEntity.getIsDefault()){
                p = 0;
            }else {
                position++;
            }
            deviceVo.addDiskVo(sysEntity.getDiskSerial(), p,sysEntity.getDiskSerialKey().toString(),
                    sysEntity.getName(),sysEntity.getInternalPath(),sysEntity.getMountStatus().toString(),
                    diskcapacity,diskUsedCapacity);
        }
        deviceVo.setCapacity(capacity);
        deviceVo.setUserSize(usedCapacity);
        // hasUseData is true as soon as any disk reports used bytes.
        deviceVo.setHasUseData(usedCapacity > 0L);
        return deviceVo;
    }
}
