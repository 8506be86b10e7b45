/*
 * Ends the handler chain: every request that reaches it is answered with a 404.
 */
package alnenex.pub.netty.handler;

import alnenex.pub.common.utils.NettyResponseUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * 未匹配的请求返回404
 */
public class NotFoundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    public NotFoundHandler() {
        // Like the handlers before it, it does not release the request automatically when
        // channelRead0 returns.
        super(false);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        NettyResponseUtil.response(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND), true);
    }
}
