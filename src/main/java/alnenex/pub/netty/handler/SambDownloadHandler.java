/*
 * Serves file downloads for HTTP requests whose URI starts with /getSambaFile and passes every
 * other request on down the pipeline. A request must first pass the cookie check. Its
 * Base64-encoded filePath query parameter is then decoded to a local path, which must exist and
 * lie under the Samba root before the file is streamed. Failed path checks answer 404, thrown
 * exceptions answer 500, and errors reaching exceptionCaught close the channel.
 */
package alnenex.pub.netty.handler;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.enums.ProtocolTypeEnums;
import alnenex.pub.common.utils.NettyDevCookieValidUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.common.utils.URLBase64CoderBC;
import alnenex.pub.modules.device.service.SambaService;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.service.FileInfoService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SambDownloadHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(SambDownloadHandler.class);

    FileInfoService fileInfoService;
    FileInfoRecycleDao fileInfoRecycleDao;
    private ProtocolTypeEnums protocolTypeEnums;

    public SambDownloadHandler(ProtocolTypeEnums protocolType) {
        // Passing false turns off automatic release after channelRead0, so a request forwarded
        // with fireChannelRead keeps its reference count for the next handler.
        super(false);
        protocolTypeEnums = protocolType;
        // Beans are looked up once per handler instance from the IoC container.
        fileInfoService = IocBeanManager.ioc.get(FileInfoService.class);
        fileInfoRecycleDao = IocBeanManager.ioc.get(FileInfoRecycleDao.class);
    }


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {

        final String uri = request.uri();
        // The whole URI including its query string is tested, so "/getSambaFile?filePath=..."
        // matches the prefix.
        if (!uri.startsWith("/getSambaFile")) {
            ctx.fireChannelRead(request);
            return;
        }
        try {
            final QueryStringDecoder decoderQuery = new QueryStringDecoder(uri);
            final Map<String, List<String>> uriAttributes = decoderQuery.parameters();

            boolean isValid = NettyDevCookieValidUtils.valid(ctx, request, uriAttributes);
            // On a false result this handler returns without writing a response of its own.
            if (!isValid) return;

            // A missing filePath parameter makes get return null, and the resulting
            // NullPointerException is answered with 500 by the catch below.
            final String filePath = uriAttributes.get("filePath").get(0);
            final String path = URLBase64CoderBC.decode(filePath);
            File file = new File(path);
            // A path that exists but lies outside the Samba root gets the same 404 as a missing
            // file.
            if (file.exists() && IocBeanManager.ioc.get(SambaService.class).isUnderSambaRoot(file)) {
                NettyResponseUtil.setFileDownloadContent(ctx, request, file, protocolTypeEnums);
                // Ends the HTTP message after the body written by setFileDownloadContent.
                ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
                // The release is explicit here because auto-release is off.
                ReferenceCountUtil.release(request);
            } else {
                log.error("method:importMoreFile(): 文件路径错误 --> {}", filePath);
                NettyResponseUtil.response(ctx, request,
                        new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND), true);
            }
        } catch (Exception ex) {
            log.error("异常错误" + ex);
            NettyResponseUtil.response(ctx, request,
                    new NettyResponseUtil.NettyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR), true);
        }

    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        log.error("method:exceptionCaught():异常-->{}", e);
        // The connection is dropped without sending any response.
        ctx.channel().close();
    }


}
