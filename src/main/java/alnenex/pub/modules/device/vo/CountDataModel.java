/*
 * Carries one date's distribution counts split by channel (HTTP near and remote, USB, SD card,
 * public network, AIR and others), with near and network subtotals as longs and the user data disk
 * capacity.
 */
package alnenex.pub.modules.device.vo;

import lombok.Data;

/**
 * Lombok generates the accessors; any counter never set stays zero.
 */
@Data
public class CountDataModel {
    /**
     * 总记数
     */
    private int totalnum=0;
    /**
     * 日期
     */
    private String date;
    /**
     * 近端http传播数量
     */
    private int httpnear;
    /**
     * 远端http传播数量
     */
    private int httpremote;
    /**
     * USB传播数量
     */
    private int usb;
    /**
     *SD卡传播数量
     */
    private int sd;
    /**
     *公网独立传播数量
     */
    private int publicnum;
    /**
     * AIR近端
     */
    private int airnear;
    /**
     * AIR远端
     */
    private int airremote;
    /**
     * 优朋360
     */
    private int yp360;
    /**
     * 优朋百度
     */
    private int ypbaidu;

    /**
     * 近端数量
     */
    private long nearN;
    /**
     * 网传数量
     */
    private long netN;

    /**
     * 用户数据盘容量
     */
    private long userdCapacity;
}
