/*
 * Traffic direction codes; getType gives the stored number, which starts at 1.
 */
package alnenex.common.enums;

/**
 * 流量类型(flow_type)：1上传 2下载 3命令
 */
public enum FlowType {
    UPLOAD(1),
    DOWNLOAD(2),
    COMMAND(3);

    private final int type;

    FlowType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
