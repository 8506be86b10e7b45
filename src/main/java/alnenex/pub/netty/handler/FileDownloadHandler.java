/*
 * Serves near-field file downloads on URIs starting with /getFile and passes every other request
 * to the next handler. It checks the device cookie, reads the file id, access id, device id,
 * optional category and size variant, and loads the file record for that id and category.
 * FileInfoService then resolves the record to a file on disk. A missing thumbnail is queued for
 * regeneration and answered with 404; an existing file is streamed through DecryptFileChunk with
 * support for a Range header. Each successful download increments the daily near-field statistic.
 */
package alnenex.pub.netty.handler;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.CountDataType;
import alnenex.common.enums.FileType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.pub.common.components.BaseFileInfoUtils;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.enums.PicNorms;
import alnenex.pub.common.utils.NettyDevCookieValidUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.common.utils.NettyResponseUtil.NettyResponse;
import alnenex.pub.common.utils.ThumbUtils;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.netty.handler.download.DecryptFileChunk;
import alnenex.pub.netty.handler.download.RangeUtils;
import alnenex.pub.vo.FileModel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloadHandler extends SimpleChannelInboundHandler<FullHttpRequest>{

	private static final Logger log = LoggerFactory.getLogger(FileDownloadHandler.class);

	/**
	 * Services are fetched from the IoC container each time a handler instance is constructed.
	 */
	FileInfoService fileInfoService = IocBeanManager.ioc.get(FileInfoService.class);
	
	FileInfoRecycleDao fileInfoRecycleDao = IocBeanManager.ioc.get(FileInfoRecycleDao.class);
	
	private BaseFileInfoUtils baseFileInfoUtils = IocBeanManager.ioc.get(BaseFileInfoUtils.class);
	
	public FileDownloadHandler() {
		// Auto-release is off: the request is released after a download is written, or forwarded
		// untouched when the URI does not match.
		super(false);
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
		final String path_near_down = "/getFile";
		String uri = request.uri();
		if(uri.startsWith(path_near_down)) {
			try {
				QueryStringDecoder decoderQuery = new QueryStringDecoder(uri);
				Map<String, List<String>> uriAttributes = decoderQuery.parameters();
				boolean isValid = NettyDevCookieValidUtils.valid(ctx, request, uriAttributes);
				// When validation fails, the method returns without writing anything of its own.
				if (!isValid) {
					return;
				}
				Long fileId = Long.valueOf(uriAttributes.get("fileId").get(0));
				String accessId = uriAttributes.get("accessId").get(0);
				String deviceId = uriAttributes.get("deviceId").get(0);
				// The parameter name is read exactly as spelled; when it is absent the category
				// defaults to PERSONAL.
				List<String> fileCategoryParam = uriAttributes.get("fileCatetory");
				FileCategoryEnums fileCategoryEnums;
				if(fileCategoryParam != null ) {
					fileCategoryEnums =  FileCategoryEnums.getCategory(Integer.parseInt(fileCategoryParam.get(0)));
				}else {
					fileCategoryEnums =  FileCategoryEnums.PERSONAL;
				}
				int small;
				// When _isSmall is missing the original size is served; any other value is parsed
				// as an int and an invalid one goes to the catch below.
				if (uriAttributes.containsKey("_isSmall")) {
					small = Integer.parseInt(uriAttributes.get("_isSmall").get(0));
				} else {
					small = PicNorms.ORIGIN.getType();
				}
				// The value is null when the client sends no Range header, and it is passed to
				// RangeUtils as is.
				String range = request.headers().get("RANGE");
				log.info("method:doGet():近场文件下载： fileId:{}, accessId:{}, deviceId:{},isSmall:{},range:{},fileCategory:{}", fileId, accessId,
						deviceId,small,range,fileCategoryEnums);
				BaseFileInfoEntity fileInfo = baseFileInfoUtils.selectById(fileId, fileCategoryEnums);
				if (fileInfo == null) {
					NettyResponse response = new NettyResponse(HttpResponseStatus.NOT_FOUND,
							ResultMsg.message(ResultCode.PUB_GROUP_NO_AUTH_ERROR));
					NettyResponseUtil.responseFileDownError(ctx,request,response,true);
					return;
				}
				boolean fileMissing = false;
				File file = fileInfoService.validateParams(fileInfo, accessId, small,deviceId);  
				// 删除小文件后生成，小图/派生图丢失生成
				if (!file.exists() || (file.length() == 0
						&& FileType.PIC.getType() == fileInfo.getFileType().intValue())) {
					// Only small or medium variants of records with isFile equal to 1 are
					// regenerated; this request still gets a 404, and a later request can find the
					// new thumbnail.
					if ((small == PicNorms.SAMLL.getType() || small == PicNorms.MEDIUM.getType()) && fileInfo.getIsFile() == 1) {
						ThumbUtils.reGenSmallPic(fileId, fileInfo.getFileCategory());
					}
					fileMissing = true;
				}
				if (!fileMissing) {
					FileModel fileModel = new FileModel(file).withFileId(fileId);
					// The original size uses the length stored in the record, while a thumbnail
					// uses its length on disk, and ranges are computed against that value.
					fileModel.setFileLength(small == PicNorms.ORIGIN.getType() ? fileInfo.getFileLen() : file.length());
					RangeUtils.RangeModel rangeModel = RangeUtils.getStartEndPair(range, fileModel.getFileLength());
					HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
					// The ETag is the hex hashCode of path + update date + length, so it changes
					// when any of the three changes.
					response.headers().set("ETag",
							Integer.toHexString((fileModel.getFilePath() + fileInfo.getUpdateDate() + fileModel.getFileLength()).hashCode()));
					NettyResponseUtil.setResponseDownloadHeaders(response, fileInfo.getName(), rangeModel);
					// The chunked body decrypts the file over the chosen range; streaming a
					// ChunkedInput depends on a ChunkedWriteHandler in the pipeline.
					HttpChunkedInput chunkedInput = new HttpChunkedInput(new DecryptFileChunk(file, rangeModel));
					ctx.write(response);
					ctx.write(chunkedInput);
					// Headers and body are only buffered by the writes above; this final write
					// flushes them together with the empty last content.
					ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
					ReferenceCountUtil.release(request);
					StatisticService.updateCountData(CountDataType.NEAR,
							DateUtils.formatDate(System.currentTimeMillis()));
				} else {
					NettyResponse response = new NettyResponse(HttpResponseStatus.NOT_FOUND,
							ResultMsg.message(ResultCode.PUB_GROUP_NO_AUTH_ERROR));
					NettyResponseUtil.responseFileDownError(ctx,request,response,true);
				}
			} catch (Exception ex) {
				log.error("异常错误" + ex);
				NettyResponse response = new NettyResponse(HttpResponseStatus.NOT_FOUND,
						ResultMsg.message(ResultCode.DATA_ERROR));
				NettyResponseUtil.responseFileDownError(ctx,request,response,true);
			}
		}else {
	        ctx.fireChannelRead(request);
	    }
	}
	/**
     * 异常处理，关闭channel
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        // Unlike the upload handler, this closes the channel without logging the exception.
        ctx.close();
    }
	
}
