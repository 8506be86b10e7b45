/*
 * Serves file downloads from external disks over HTTP for requests whose URI begins with
 * /getExternalFile, and passes every other request down the pipeline untouched. Each request is
 * first checked by NettyDevCookieValidUtils. Its Base64 filePath parameter is then decoded, and
 * DiskInfoUtils maps the path to a disk entry whose serial is swapped for that disk's root path.
 * The file is streamed only if it exists and lies under that root; otherwise a 404 is written, and
 * any exception becomes a 500.
 */
package alnenex.pub.netty.handler;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.common.enums.ProtocolTypeEnums;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.NettyDevCookieValidUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.common.utils.URLBase64CoderBC;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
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

public class UsbDownloadHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Logger log = LoggerFactory.getLogger(UsbDownloadHandler.class);

    FileInfoService fileInfoService;
    FileInfoRecycleDao fileInfoRecycleDao;

    private ProtocolTypeEnums protocolTypeEnums;

    public UsbDownloadHandler(ProtocolTypeEnums protocolType) {
        // Auto-release is off, so each branch settles the request itself: it is released after a
        // download, handed on by fireChannelRead, or passed to NettyResponseUtil.response.
        super(false);
        this.protocolTypeEnums = protocolType;
        // Both collaborators are fetched from IocBeanManager at construction, so the container
        // must be ready before a pipeline creates this handler.
        this.fileInfoService = IocBeanManager.ioc.get(FileInfoService.class);
        this.fileInfoRecycleDao = IocBeanManager.ioc.get(FileInfoRecycleDao.class);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        final String uri = request.uri();
        if (uri.startsWith("/getExternalFile")) {
            try {
                QueryStringDecoder decoderQuery = new QueryStringDecoder(uri);
                Map<String, List<String>> uriAttributes = decoderQuery.parameters();
                boolean isValid = NettyDevCookieValidUtils.valid(ctx, request, uriAttributes);
                // On a failed check this handler writes nothing and simply stops.
                if (!isValid) return;
                // A missing filePath parameter makes get return null, and the resulting exception
                // is answered with a 500 by the catch below.
                String filePath = uriAttributes.get("filePath").get(0);
                String path = URLBase64CoderBC.decode(filePath);
                path = path.replace("\\", "/");
                DeviceFileSysEntity existFs = DiskInfoUtils.getOutDiskFileSysByPath(path);
                if (existFs == null) {
                    log.error("method:importMoreFile(): 文件路径错误 --> {}", filePath);
                    NettyResponseUtil.response(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND), true);
                    return;
                }
                String srcDiskSn = existFs.getDiskSerial();
                // Every occurrence of the disk serial is replaced by the root path, so
                // SERIAL/docs/a.txt with root /mnt/usb1 becomes /mnt/usb1/docs/a.txt.
                File file = new File(path.replace(srcDiskSn, existFs.getRootPath()));
                // Both paths are made absolute and normalized before startsWith, so a path that
                // climbs out of the disk root with .. is answered with 404.
                if (file.exists() && file.toPath().toAbsolutePath().normalize().startsWith(new File(existFs.getRootPath()).toPath().toAbsolutePath().normalize())) {
                    NettyResponseUtil.setFileDownloadContent(ctx, request, file, protocolTypeEnums);
                    // The empty last content marks the end of the HTTP response body.
                    ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
                    ReferenceCountUtil.release(request);
                    return;
                } else {
                    log.error("method:importMoreFile(): 文件路径错误 --> {}", filePath);
                    NettyResponseUtil.response(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND), true);
                    return;
                }
            } catch (Exception ex) {
                log.error("异常错误" + ex);
                NettyResponseUtil.response(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR), true);
                return;
            }
        }
        else {
            ctx.fireChannelRead(request);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        log.error("method:exceptionCaught():异常-->{}", e);
        // Any pipeline exception closes the connection without sending a response.
        ctx.channel().close();
    }
}
