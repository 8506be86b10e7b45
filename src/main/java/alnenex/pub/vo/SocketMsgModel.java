/*
 * A MsgModel received over the WebSocket that keeps the channel to answer on. Because channel is
 * transient, serializing the message leaves it out, and setData stores its value into recData.
 */
package alnenex.pub.vo;

import io.netty.channel.Channel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * WebSocket消息：附带连接通道，用于之后推送应答
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SocketMsgModel extends MsgModel {

    private static final long serialVersionUID = 1L;

    private transient Channel channel;

    public void setData(String data) {
        setRecData(data);
    }
}
