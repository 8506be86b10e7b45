/*
 * Handles near-field command requests by reading the JSON body, checking the device cookie and
 * building a MsgModel. It rejects requests made through an external address that the user service
 * disallows, then runs the pre-check and the named command. It always writes back a ResultMsg
 * tagged with the request's messageId. Requests on other paths go to the next handler, and any
 * unexpected failure becomes a bare 500.
 */
package alnenex.pub.netty.handler;

import com.google.gson.Gson;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.impl.PreValidCommand;
import alnenex.pub.common.exception.BaseException;
import alnenex.pub.common.enums.ProtocolTypeEnums;
import alnenex.pub.common.utils.CmdLogPrintUtils;
import alnenex.pub.common.utils.NettyDevCookieValidUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.config.V1Config;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.vo.MsgModel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 近场(局域网/端口映射)命令接口：按请求体中的cmdName分发
 */
public class NearCommandHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(NearCommandHandler.class);

    private final ProtocolTypeEnums protocolTypeEnums;

    public NearCommandHandler(ProtocolTypeEnums protocolTypeEnums) {
        // Auto-release is off so that a forwarded request stays usable for the handlers after this
        // one.
        super(false);
        this.protocolTypeEnums = protocolTypeEnums;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        if (!request.uri().startsWith(V1Config.ServletPath.common_command)) {
            ctx.fireChannelRead(request);
            return;
        }
        try {
            String readerStr = request.content().toString(CharsetUtil.UTF_8);
            JSONObject jsonData = new JSONObject(readerStr);
            // When the cookie check fails, this handler returns without writing anything itself;
            // ctx and request are handed to the check.
            if (!NettyDevCookieValidUtils.valid(ctx, request, jsonData, true)) {
                return;
            }
            // The body is parsed twice, once as a JSONObject for the cookie check and once by Gson
            // into MsgModel. recData is then overwritten with the data field as a string, whatever
            // JSON type it has in the body.
            MsgModel msgModel = new Gson().fromJson(readerStr, MsgModel.class);
            msgModel.setRecData(jsonData.optString("data"));
            UserService userService = IocBeanManager.ioc.get(UserService.class);
            // The full URL (scheme from the pipeline's protocol, then the Host header, then the
            // URI) is what the two external-access checks inspect.
            String requestUrl = (ProtocolTypeEnums.HTTPS == protocolTypeEnums ? "https://" : "http://")
                    + request.headers().get(HttpHeaderNames.HOST) + request.uri();
            ResultMsg msg;
            // If either check refuses, the request ends with USER_EXTERNAL_CONNECT_ERROR and no
            // command runs.
            if (!userService.allowExternalNetForNear(requestUrl) || !userService.allowExternalNetForUPNP(requestUrl)) {
                msg = ResultMsg.message(ResultCode.USER_EXTERNAL_CONNECT_ERROR);
            } else {
                // A non-null result from the pre-check is an error answer and skips the command
                // entirely.
                msg = IocBeanManager.ioc.get(PreValidCommand.class).safeValid(msgModel);
                if (msg == null) {
                    try {
                        msg = CommandHandler.exceCommand(msgModel);
                    } catch (BaseException e) {
                        // 业务校验失败(CumeAssertUtils)，同信令通道，返回其错误码
                        msg = ResultMsg.result(e.getResultCode(), "");
                    }
                }
                // A null result here means the command produced no answer for cmdName, which is
                // reported as ORDER_NOT_EXISTED with the message echoed back.
                if (msg == null) {
                    msg = ResultMsg.result(ResultCode.ORDER_NOT_EXISTED, msgModel);
                }
            }
            // Copying the messageId lets the phone pair this answer with its request.
            msg.setMessageId(msgModel.getMessageId());
            if (CmdLogPrintUtils.isPrintCmd(msgModel.getCmdName())) {
                log.info("method:channelRead0(): cmdName:{} data:{} result:{}", msgModel.getCmdName(), msgModel.getRecData(), new Gson().toJson(msg));
            }
            NettyResponseUtil.response2(ctx, request, msg, true);
        } catch (Exception e) {
            log.error("method:channelRead0(): 指令处理异常", e);
            NettyResponseUtil.response(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR), true);
        }
    }

    /**
     * Errors not caught inside channelRead0 close the connection without sending any response.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        log.error("method:exceptionCaught():异常-->", e);
        ctx.channel().close();
    }
}
