/*
 * Upgrades HTTP requests carrying an Upgrade: websocket header to a WebSocket connection, then
 * handles the frames that arrive on it; plain HTTP requests go on to the next handler. The
 * handshaker built during the upgrade is kept in a field and used again when a close frame
 * arrives, so each channel needs its own instance of this handler. Text frames are parsed as JSON
 * into a SocketMsgModel that also carries the channel, and are handed to CommandHandler. Ping
 * frames get a pong reply, and binary payloads are only logged.
 */
package alnenex.pub.netty.handler;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import alnenex.common.utils.PropertyHelper;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.ProtocolTypeEnums;
import alnenex.pub.vo.SocketMsgModel;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketHandler extends SimpleChannelInboundHandler<Object> {
    private static final Logger log = LoggerFactory.getLogger(WebSocketHandler.class);
    /**
     * Null until a handshake completes on this channel, and set back to null once a close frame is
     * handled.
     */
    WebSocketServerHandshaker handshaker;
    private ProtocolTypeEnums protocolTypeEnums;

    public WebSocketHandler(ProtocolTypeEnums protocolTypeEnums) {
        // Auto-release is off, so every frame branch releases its message itself, and HTTP
        // requests forwarded with fireChannelRead stay alive for the next handler.
        super(false);
        this.protocolTypeEnums = protocolTypeEnums;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) msg;
            //判断是否WebSocket请求
            if (request.headers().contains("Upgrade") && request.headers().get("Upgrade").equalsIgnoreCase("websocket")) {
                WebSocketServerHandshakerFactory socketFactory =
                        new WebSocketServerHandshakerFactory((ProtocolTypeEnums.HTTPS == protocolTypeEnums ? "wss://" : "ws://") + CacheManager.getIp() + ":" + PropertyHelper.http_port + "", null, true);
                handshaker = socketFactory.newHandshaker(request);
                handshaker.handshake(ctx.channel(), request);
                // The handshake has already answered the request and nothing downstream sees it,
                // so the request is released here.
                ReferenceCountUtil.release(request);
                log.info("method:channelRead0(): websocket connected---->channelId: {}, handsker:{},wshander: {}", ctx.channel().id(), handshaker, this);
            } else { // 否则就是HTTP
                try {
                    ctx.fireChannelRead(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (msg instanceof WebSocketFrame) {
            handlerWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    /**
     * 处理WebSocket请求对象
     */
    private void handlerWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
        if (frame instanceof CloseWebSocketFrame) {
            // retain() keeps the frame alive while the handshaker writes the close reply, because
            // the release below drops the reference this handler was given.
            handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            handshaker = null;
            log.info("method:handlerWebSocketFrame():websocket 断开连接");
            ReferenceCountUtil.release(frame);
            return;
        }
        if (frame instanceof PingWebSocketFrame) {
            // The ping payload is retained so the pong can echo the same bytes after the ping
            // frame itself is released.
            ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            ReferenceCountUtil.release(frame);
            return;
        }

        if (frame instanceof TextWebSocketFrame) {
            String message = ((TextWebSocketFrame) frame).text();
            log.info("method:handlerWebSocketFrame():接收到websocket消息---> {}", message);
            // The text must be a JSON object, or parsing throws and exceptionCaught closes the
            // channel; absent fields such as cmdName come back from getStr as null.
            JSONObject params = JSONUtil.parseObj(message);
            SocketMsgModel msgModel = new SocketMsgModel();
            msgModel.setData(params.getStr("data"));
            msgModel.setCmdName(params.getStr("cmdName"));
            msgModel.setAccessId(params.getStr("accessId"));
            msgModel.setDeviceId(params.getStr("deviceId"));
            // The channel is attached so the command layer can reach this connection.
            msgModel.setChannel(ctx.channel());
            CommandHandler.exceCommand(msgModel);
            ReferenceCountUtil.release(frame);
            return;
        }
        if (frame instanceof BinaryWebSocketFrame) {
            // 接收二进制的frame，仅记录日志
            BinaryWebSocketFrame binaryFrame = (BinaryWebSocketFrame) frame;
            ByteBuf content = binaryFrame.content();
            byte[] bytes = new byte[content.readableBytes()];
            content.readBytes(bytes);
            // The bytes are decoded with the platform default charset only for the log line.
            log.info("method:handlerWebSocketFrame(): 接收到字节码请求：{}", new String(bytes));
            ReferenceCountUtil.release(frame);
            return;
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        log.error("method:exceptionCaught():异常-->{}", e);
        ctx.channel().close();
    }
}
