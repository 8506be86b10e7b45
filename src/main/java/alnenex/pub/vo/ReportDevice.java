/*
 * Builds a device status snapshot. The no-argument constructor reads app codes, HTTP port, disk
 * type and status, cached IP, used and free capacity, protocol, UPnP state, port data and channel
 * from static globals and helpers at the moment of construction. Callers then append permission,
 * count and device-user entries through the add methods. Lombok @Data generates accessors for
 * every field, and the fields the constructor leaves unset stay null until a setter fills them.
 */
package alnenex.pub.vo;

import cn.hutool.json.JSONObject;

import alnenex.common.GlobalConstants;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.PortUtils;
import alnenex.pub.modules.device.entity.CountDevUserEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.vo.CountDataModel;
import alnenex.pub.modules.device.vo.PortInfoModel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Data
public class ReportDevice {
    private Integer appCode;

    private Integer atoCode;

    private Integer port;

    private Integer diskType;

    private Integer diskStatus;

    private String locationIp;

    /**
     * Non-static inner class, so each UserPermisson instance belongs to an enclosing ReportDevice;
     * addPermission creates them within that instance.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @Data
    @ToString
    class UserPermisson {
        private String accessId;
        private int permission;
        private String localAT;
    }

    /**
     * Starts empty so that addPermission can append without a null check; the same holds for
     * countInfo and devUserInfo.
     */
    private List<UserPermisson> authInfo = new ArrayList<>();

    private Long userdCapacity;

    private Long residualCapacity;

    private Integer total;

    private List<CountDataModel> countInfo = new ArrayList<>();

    private List<CountDevUserEntity> devUserInfo = new ArrayList<>();

    private String RDDeviceType;

    private String ChunkCount;

    private Boolean IsDifFinish;

    private Integer p2p;

    private Integer disExtranetAccess;

    private Integer upnpState;

    private Integer upnpPort;

    private Integer protocol;

    private String channel;

    private JSONObject portInfo;

    private JSONObject upnpPortinfo;

    public ReportDevice() {
        this.appCode = GlobalConstants.APPCODE;
        this.atoCode = GlobalConstants.ATO_CODE;
        this.port = PropertyHelper.http_port;
        this.diskType = DiskInfoUtils.EXT4_DISK;
        // 2 when at least one file system is present, otherwise 0
        this.diskStatus = DeviceFileSysService.getFileSysList().size()>0?2:0;
        this.locationIp = CacheManager.getIp();

        // Both capacities are copied from DiskInfoUtils statics at construction; reassigning those
        // statics afterwards does not change this object.
        this.userdCapacity = DiskInfoUtils.totalFsUsedSpace;

        this.residualCapacity = DiskInfoUtils.totalFsFreeSpace;

        this.protocol = GlobalConstants.PROTOCOL;

        // When UPnP is not valid, upnpPort is set to null explicitly, so upnpState 0 never comes
        // with a port number.
        if(GlobalConstants.isUpnpValid){
            this.upnpState =1;
            this.upnpPort = PropertyHelper.upnpPort;
        }else {
            this.upnpState = 0;
            this.upnpPort = null;
        }

        // portInfo and upnpPortinfo both come from the single PortInfoModel returned by this one
        // call.
        PortInfoModel portInfoModel = PortUtils.getPortInfos();
        this.portInfo = portInfoModel.getPortInfo();
        this.upnpPortinfo = portInfoModel.getUpnpPortinfo();

        this.channel = PropertyHelper.channel;
    }

    public void addPermission(String accessId,int permission, String localAT){
        this.authInfo.add(new UserPermisson(accessId,permission,localAT));

    }

    public void addCountData(CountDataModel entity){
        this.countInfo.add(entity);

    }

    public void addCountDevUser(CountDevUserEntity entity){
        this.devUserInfo.add(entity);

    }
}
