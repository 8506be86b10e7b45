/*
 * Serves a user's contact backup file over Netty HTTP. Requests whose URI does not start with the
 * contact download path are passed on, and the rest are checked by the dev cookie validator. The
 * backup row is then looked up by the id parameter and matched against the user of the accessId
 * parameter. The file is read into one buffer and sent as an octet-stream attachment. Missing or
 * foreign backups, absent files and any exception all end in a 404 error response.
 */
package alnenex.pub.netty.handler;

import cn.hutool.core.lang.Pair;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.utils.NettyDevCookieValidUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.config.V1Config;
import alnenex.pub.handler.file.FileReadToResponeHandler;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.ContactBakDao;
import alnenex.pub.modules.files.entity.ContactBakEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.FileModel;

import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯录备份文件下载：/contactDownload?id=备份id，与/getFile一样带签名的devCookie，只下载本人的备份
 */
public class ContactDownloadHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(ContactDownloadHandler.class);

    private final ContactBakDao contactBakDao = IocBeanManager.ioc.get(ContactBakDao.class);

    private final DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);

    /**
     * autoRelease is off so that forwarded requests reach the next handler unreleased; on the
     * success path this handler releases the request itself after writing.
     */
    public ContactDownloadHandler() {
        super(false);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        if (!request.uri().startsWith(V1Config.ServletPath.contact_download)) {
            ctx.fireChannelRead(request);
            return;
        }
        try {
            Map<String, List<String>> parameters = new QueryStringDecoder(request.uri()).parameters();
            // When validation fails, this method returns without writing anything more.
            if (!NettyDevCookieValidUtils.valid(ctx, request, parameters)) {
                return;
            }
            // A missing id or accessId parameter makes get return null and throws, and a
            // non-numeric id fails parseLong; both land in the catch and answer 404 with
            // DATA_ERROR.
            String id = parameters.get("id").get(0);
            ContactBakEntity contact = contactBakDao.selectById(Long.parseLong(id));
            // 只下载本人的备份
            Long userId = AccessIdUserIdManager.getUserId(parameters.get("accessId").get(0));
            // A row owned by another user is treated like a missing row, so both give the same
            // FILE_NO_EXIST 404 and the caller cannot tell whether the id exists. The path is the
            // owner's backup root joined with the stored file name.
            File file = contact == null || !contact.getUserId().equals(userId) ? null : new File(dirFileInfoUtils.getContactBakRootPath(contact.getUserId()), contact.getFileName());
            if (file == null || !file.isFile()) {
                NettyResponseUtil.responseFileDownError(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND,
                        ResultMsg.message(ResultCode.FILE_NO_EXIST_ERROR)), true);
                return;
            }
            FileModel fileModel = new FileModel(file);
            fileModel.setFileLength(file.length());
            // The body is built fully in a buffer from the channel's allocator before the response
            // is made, so Content-Length can be taken from its readable bytes.
            ByteBufOutputStream out = new ByteBufOutputStream(ctx.alloc().buffer());
            new FileReadToResponeHandler(out, fileModel).withStartEndPair(new Pair<>(0L, 0L)).hanlder();
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, out.buffer());
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            // The download name is the file's own name on disk, quoted in the header.
            response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s\"", file.getName()));
            ctx.writeAndFlush(response);
            ReferenceCountUtil.release(request);
        } catch (Exception e) {
            log.error("method:channelRead0(): 通讯录下载异常", e);
            NettyResponseUtil.responseFileDownError(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.NOT_FOUND,
                    ResultMsg.message(ResultCode.DATA_ERROR)), true);
        }
    }
}
