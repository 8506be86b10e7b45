/*
 * Answers a small fixed set of commands under /command/public without authentication and passes
 * all other requests on. The JSON body is read into a MsgModel, its "data" field is kept as raw
 * text, and the command name is checked against publicCmdSet. A listed command runs through
 * CommandHandler.exceCommand. Unlisted commands and null results get 404, and exceptions get 500.
 */
package alnenex.pub.netty.handler;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.vo.MsgModel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此handler 处理无需鉴权的公共指令接口
 */
public class NoSecurityCommandHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(NoSecurityCommandHandler.class);
    /**
     * Only these command names may run through this unauthenticated path. Any other name gets 404,
     * even if CommandHandler would accept it.
     */
    private static Set<String> publicCmdSet = Sets.newHashSet(
            "checkPrograme",
            "unnpconnection",
            "stopDevice"
    );
    public NoSecurityCommandHandler() {
        // Auto-release is off so that requests forwarded by fireChannelRead reach the next handler
        // with their reference count intact.
        super(false); // 不自动释放消息
    }
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        String uri = request.uri();
        if (uri.startsWith("/command/public")){
            try {
                String readerStr = request.content().toString(CharsetUtil.UTF_8);
                MsgModel msgModel = new Gson().fromJson(readerStr, MsgModel.class);
                JSONObject jsonData = new JSONObject(readerStr);
                // optString returns the "data" value as text, with a nested object turned into its
                // JSON string and an empty string if the field is absent.
                msgModel.setRecData(jsonData.optString("data"));
                if(!publicCmdSet.contains(msgModel.getCmdName())){
                    NettyResponseUtil.NettyResponse  response = new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND);
                    NettyResponseUtil.response(ctx,request,response,true);
                    return;
                }
                // A null result is treated as an unknown command and answered with 404.
                ResultMsg msg = alnenex.pub.command.CommandHandler.exceCommand(msgModel);
                if (msg !=null){
                    // The JSON conversion is used only for the log line; the response is built
                    // from msg itself.
                    JSONObject json = (JSONObject) JSONObject.wrap(msg);
                    log.info("method:dealRequest(): {}",json.toString());
                    NettyResponseUtil.response2(ctx,request,msg,true);
                }else{
                    NettyResponseUtil.NettyResponse  response = new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND);
                    NettyResponseUtil.response(ctx,request,response,true);
                    log.error("method:channelRead0(): 指令找不到错误---> {}",readerStr);
                }
            }catch (Exception e){
                // Malformed JSON, or any failure while running the command, ends here with a 500
                // response.
                log.error("异常出错",e);
                NettyResponseUtil.NettyResponse  response = new NettyResponseUtil.NettyResponse() ;
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                NettyResponseUtil.response(ctx,request,response,true);
            }
        }else {
            // 非公共指令请求交给下一个处理器
            ctx.fireChannelRead(request);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        log.error("method:exceptionCaught():异常-->{}",e);
        ctx.channel().close();
    }
    /**
     * Nothing is held per channel, so closing needs no cleanup.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

    }
}
