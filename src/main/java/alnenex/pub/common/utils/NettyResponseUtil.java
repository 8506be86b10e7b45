/*
 * Builds and writes HTTP responses on a Netty channel: JSON or plain-text result bodies, ranged
 * file downloads, and WebSocket text pushes. The body writers serialise a NettyResponse's data
 * with JSONObject.wrap, set length and CORS headers, flush, and optionally release the request's
 * reference count. The download path first writes a 206 header built from RangeUtils' start/end
 * pair, then the file range, as a zero-copy FileRegion for HTTP or 8192-byte chunks for HTTPS.
 * Those download writes are queued with write rather than writeAndFlush, so flushing is left to
 * the caller.
 */
package alnenex.pub.common.utils;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.enums.ProtocolTypeEnums;
import alnenex.pub.netty.handler.download.RangeUtils;
import alnenex.pub.vo.SocketMsgModel;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultFileRegion;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.stream.ChunkedFile;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty返回数据给客戶端工具類
 */
public class NettyResponseUtil {
    private static final Logger log = LoggerFactory.getLogger(NettyResponseUtil.class);

    private NettyResponseUtil() {}

    /**
     * 返回客戶端數據
     * @param ctx netty handler
     * @param httpObject 請求對象
     * @param resultMsg 返回數據
     * @param releaseBuf
     */
    public static void response2(ChannelHandlerContext ctx,HttpObject httpObject,ResultMsg<Object> resultMsg, boolean releaseBuf){
        // The HTTP status is always OK here; any error is carried only inside the JSON body of the
        // ResultMsg.
        NettyResponse nettyResponse = new NettyResponse(HttpResponseStatus.OK,resultMsg);
        try {
            // Content-Length below is read from the wrapped buffer, so it equals the encoded byte
            // count rather than the character count of the JSON string.
            byte[] jsonByteByte = JSONObject.wrap(nettyResponse.getData()).toString().getBytes();
            FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, nettyResponse.getStatus(), Unpooled.wrappedBuffer(jsonByteByte));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,"*");
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS,"POST");
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS,"x-requested-with,content-type");
            ctx.writeAndFlush(response);
            // The response body is a separate buffer wrapping a fresh byte array, so releasing the
            // request after the write does not affect what is sent.
            if(releaseBuf){
                try{
                    ReferenceCountUtil.release(httpObject);
                }catch (Exception e){
                    log.error("method:response(): 内存释放异常： {}",e.getMessage());
                }
            }
        }catch (Exception e){
            // Failures are printed and swallowed, so callers never receive an exception from this
            // method.
            e.printStackTrace();
        }
    }

    /**
     * 返回客戶端數據
     * @param ctx netty handler
     * @param nettyResponse NettyResponse
     * @param releaseBuf
     */
    public static void response(ChannelHandlerContext ctx, HttpRequest request, NettyResponse nettyResponse, boolean releaseBuf){
        // Unlike response2, the status comes from nettyResponse and nothing is caught, so a
        // serialisation error reaches the caller before anything is written.
        byte[] jsonByteByte = JSONObject.wrap(nettyResponse.getData()).toString().getBytes();
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, nettyResponse.getStatus(), Unpooled.wrappedBuffer(jsonByteByte));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,"*");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS,"POST");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS,"x-requested-with,content-type");
        ctx.writeAndFlush(response);
        if(releaseBuf){
            try{
                ReferenceCountUtil.release(request);
            }catch (Exception e){
                log.error("method:response(): 内存释放异常： {}",e.getMessage());
            }
        }
    }

    /**
     * 文件下載異常，返回text/plain格式
     * @param ctx
     * @param request
     * @param nettyResponse
     * @param releaseBuf
     */
    public static void responseFileDownError(ChannelHandlerContext ctx, HttpRequest request, NettyResponse nettyResponse, boolean releaseBuf){
        byte[] jsonByteByte = JSONObject.wrap(nettyResponse.getData()).toString().getBytes();
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, nettyResponse.getStatus(), Unpooled.wrappedBuffer(jsonByteByte));
        // Same as response apart from the text/plain content type; the body is still the JSON
        // string of the data.
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,"*");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS,"POST");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS,"x-requested-with,content-type");
        ctx.writeAndFlush(response);
        if(releaseBuf){
            try{
                ReferenceCountUtil.release(request);
            }catch (Exception e){
                log.error("method:response(): 内存释放异常： {}",e.getMessage());
            }
        }
    }


    /**
     * response設置下載頭信息
     * @param response
     * @param fileName
     * @param rangeModel
     */
    public static void setResponseDownloadHeaders(HttpResponse response, String fileName, RangeUtils.RangeModel rangeModel) {
        // Range ends are inclusive: start 0 and end 499 give length 500 and, for a 1000-byte file,
        // "bytes 0-499/1000".
        long contentLength = rangeModel.getEnd() - rangeModel.getStart() + 1L;
        response.headers().set(HttpHeaderNames.CONTENT_RANGE, "bytes " + rangeModel.getStart() + "-" + rangeModel.getEnd() + "/" + rangeModel.getFileLength());
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, contentLength);
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,"*");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS,"POST");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS,"x-requested-with,content-type");
        response.headers().set(HttpHeaderNames.ACCEPT_RANGES, HttpHeaderValues.BYTES);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
        response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s\"", fileName));
        // The status is forced to 206 whatever the response was built with, replacing the 200 that
        // setFileDownloadContent creates it with.
        response.setStatus(HttpResponseStatus.PARTIAL_CONTENT);
    }


    /**
     * 設置文件下載傳輸內容
     * @param ctx
     * @param request httprequest
     * @param file 傳輸文件
     * @param protocolTypeEnums  協議類型
     */
    public static void setFileDownloadContent(ChannelHandlerContext ctx, FullHttpRequest request, File file, ProtocolTypeEnums protocolTypeEnums) throws IOException {
        String range = request.headers().get(HttpHeaderNames.RANGE);
        // Netty returns null for a missing Range header; RangeUtils turns that value and the file
        // length into an inclusive start/end pair.
        RangeUtils.RangeModel rangeModel = RangeUtils.getStartEndPair(range, file.length());
        log.info("method:setFileDownloadContent():文件下载： {},range:{}",file.getAbsoluteFile(),range);
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        setResponseDownloadHeaders(response, file.getName(),rangeModel);
        // Headers must be queued before the body on the same channel so the client receives the
        // status line and headers first.
        ctx.write(response);
        long contentLength = rangeModel.getEnd() - rangeModel.getStart() + 1;
        // The file handle outlives this method; in the HTTP branch it is closed by the write
        // listener.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        //設置文件下載內容
        switch(protocolTypeEnums){
            case HTTP:
                // DefaultFileRegion lets Netty transfer straight from the file channel, which only
                // works without TLS, since encrypted bytes must pass through the SSL handler;
                // hence the separate chunked branch.
                DefaultFileRegion fileRegion = new DefaultFileRegion(raf.getChannel(), rangeModel.getStart(), contentLength);
                ChannelFuture writeFuture = ctx.write(fileRegion, ctx.newProgressivePromise());
                // The listener runs on completion whether the write succeeded or failed, so the
                // file is closed either way.
                writeFuture.addListener((ChannelFutureListener) future -> raf.close());
                break;
            case HTTPS:
                // HttpChunkedInput reads the range in 8192-byte pieces and ends with a
                // LastHttpContent; consuming it needs a ChunkedWriteHandler in the pipeline.
                HttpChunkedInput fileChunk = new HttpChunkedInput(new ChunkedFile(raf,rangeModel.getStart(),contentLength,8192));
                ctx.write(fileChunk);
                break;
        }

    }

    /**
     * 给客户端推送websocket消息
     */
    public static void responseWebsocketMsg(SocketMsgModel socketMsgModel, ResultMsg msg) {
        try {
            // Wrapping the bean into a JSONObject lets fields be changed before sending.
            JSONObject json = (JSONObject) JSONObject.wrap(msg);
            // 清除操作类型
            json.put("cmdName", "clearOperateCode");
            //推送具体数据给在线的设备用户
            if (socketMsgModel.getChannel() != null && socketMsgModel.getChannel().isOpen()) {
                TextWebSocketFrame tf = new TextWebSocketFrame(json.toString());
                socketMsgModel.getChannel().writeAndFlush(tf);
            }
        } catch (Exception e) {
            // Errors are logged at info level and never rethrown to the caller.
            log.info("method:onWebSocketText():发送消息websoccket错误--> {}", e);
        }
    }


    /**
     * Lombok generates accessors, equals, hashCode and toString; the no-args constructor leaves
     * status at OK and data null.
     */
    @Data
    @NoArgsConstructor
    public static class NettyResponse {
        /**
         * Only data is serialised by the body writers; status travels as the HTTP status line, and
         * transient keeps it out of Java serialisation.
         */
        private transient HttpResponseStatus status = HttpResponseStatus.OK;
        private Object data;
        public NettyResponse(HttpResponseStatus status) {
            this.status = status;
        }

        public NettyResponse(HttpResponseStatus status,Object data){
            this.status = status;
            this.data = data;
        }
    }

}
