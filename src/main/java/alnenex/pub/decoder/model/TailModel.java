package alnenex.pub.decoder.model;

import lombok.Data;

/**
 * 加密文件尾部信息
 */
@Data
public class TailModel {
    /** 原文件前4个字节 */
    private byte[] head4;
    /** 原文件长度，8字节大端 */
    private byte[] originTextSize8;
    /** 原始修改时间，无则为-1 */
    private long lastModify;
    /** 视频时长，无则为-1 */
    private long duration;
}
