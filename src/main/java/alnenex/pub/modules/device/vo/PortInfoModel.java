/*
 * Pairs the general port info and UPnP port info JSON objects so they travel together.
 */
package alnenex.pub.modules.device.vo;

import cn.hutool.json.JSONObject;
import lombok.Data;

@Data
public class PortInfoModel {

    private JSONObject portInfo;
    private JSONObject upnpPortinfo;

    /**
     * Keeps the given references without copying them.
     */
    public PortInfoModel(JSONObject portInfo, JSONObject upnpPortinfo) {
        this.portInfo = portInfo;
        this.upnpPortinfo = upnpPortinfo;
    }
}
