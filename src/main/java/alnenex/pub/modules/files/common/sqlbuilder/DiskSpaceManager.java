/*
 * Nutz IoC bean that holds an injected device file system service and a concurrent map, keyed by
 * disk id, of reserved space.
 */
package alnenex.pub.modules.files.common.sqlbuilder;

import com.google.common.collect.Maps;

import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import java.util.Map;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 磁盘空间相关
 */
@IocBean
public class DiskSpaceManager {

    @Inject
    private DeviceFileSysService deviceFileSysService;

    // 存储磁盘id对应的预留空间
    private Map<String, Long> reserveSpaceMap = Maps.newConcurrentMap();

    /**
     * 返回剩余空间
     */
    public long getFreeSpace(String path) {

        long freeSpace = 0;

        return freeSpace;
    }

    public void init() {
        // The file system list is read through a static call on the service class rather than
        // through the injected instance.
        for (DeviceFileSysEntity entity: DeviceFileSysService.getFileSysList()) {

        }
    }
}
