/*
 * Serializable message record with Lombok-generated accessors, carrying identifiers, tokens,
 * payload text, addresses and status for one message.
 */
package alnenex.pub.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class MsgModel implements Serializable {
    private static final long serialVersionUID = 8680323344163631875L;
    private String messageId;
    private String userId;
    private Long localUserId;
    private int reqType;
    private String deviceId;
    private String cmdName;
    private String topicName;
    private String recData;
    private String accessId;
    private String sign;
    private Integer dtype;
    private String nearToken;
    private String farToken;
    private long createTime;
    private int code;
    /**
     * status starts at 1 and isNear at true, so a new message reports these values until set
     * otherwise, while isSmall and isDeviceSend start false.
     */
    private int status = 1;
    private String info;
    private boolean isSmall = false;//是否传输小文件
    private boolean isDeviceSend = false;
    private long TimeStamp;//时间戳
    private boolean isNear = true;
    private String ip;
    private String localIp;//本机ip
    private String to;
    private String from;
    private long uniqueID;
}
