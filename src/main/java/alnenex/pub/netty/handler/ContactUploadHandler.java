/*
 * Receives contact-backup uploads as multipart HTTP posts to the WeiPhoto upload path, streams the
 * file part into a new file under the user's backup directory, records the backup through
 * ContactBakService and answers with a result message. The request object opens the target file
 * and creates the multipart decoder. Later content messages feed that decoder until the last one
 * triggers the copy, the save and the cleanup. The decoder, request and upload model are instance
 * fields carried across messages, so each channel needs its own handler instance. Any other URI or
 * content is passed to the next handler.
 */
package alnenex.pub.netty.handler;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.service.ContactBakService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.netty.handler.upload.NettyContactUploadModel;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;

import org.nutz.ioc.IocException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactUploadHandler extends SimpleChannelInboundHandler<HttpObject>{

	private static final Logger log = LoggerFactory.getLogger(ContactUploadHandler.class);
	
	private static final Logger logger = LoggerFactory.getLogger(ContactUploadHandler.class);
	
	/**
	 * Looked up once from the IoC container when the handler is constructed; it supplies the
	 * per-user backup root directory.
	 */
	private DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
	
	/**
	 * Non-null only while an upload request is in progress, and this is the flag the content
	 * branch tests to decide whether a chunk belongs to an upload.
	 */
	private HttpPostRequestDecoder httpDecoder;
	
	private HttpRequest request;
	
	NettyContactUploadModel uploadModel;
	
	public ContactUploadHandler() {
		// Auto-release is off, so every message is either released here or forwarded to the next
		// handler.
		super(false);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpObject httpObject) throws Exception {
		//上传文件的路径
		final String path_upload_file = "/command/WeiPhoto/uploadFileToDevice.json";
		// A full request is both an HttpRequest and an HttpContent, so both branches can run for
		// one message, and the second sees the decoder the first just created.
		if (httpObject instanceof HttpRequest) {
			request = (HttpRequest) httpObject;
			String uri = request.uri();
			if(uri.contains(path_upload_file)) {
				try {
					QueryStringDecoder decoderQuery = new QueryStringDecoder(uri);
					Map<String,List<String>> uriAttributes = decoderQuery.parameters();
					// A missing query parameter makes get return null and throws here, which ends
					// in the 500 response below.
					String accessId = uriAttributes.get("accessId").get(0);
					String isBakData = uriAttributes.get("isBakData").get(0);
					int backupNum = Integer.parseInt(uriAttributes.get("bakdata_num").get(0));
					String stamp = uriAttributes.get("TimeStamp").get(0);
					//文件的md5
					String fileMd5 = uriAttributes.get("fileMd5").get(0);
					long timeStamp;
					// The client stamp is used only when it is non-blank and time sync is off;
					// otherwise server time names the file.
					if (StrUtil.isNotBlank(stamp) && !GlobalConstants.isSyncTime) {
						timeStamp = Long.parseLong(stamp);
					} else {
						timeStamp = System.currentTimeMillis() ;
					}
					long userId = AccessIdUserIdManager.getUserId(accessId);
					String contactBakRootPath = dirFileInfoUtils.getContactBakRootPath(userId);
					FileUtils.initDirectory(contactBakRootPath);
					// The name is the timestamp followed by six random digits and the suffix, so a
					// timestamp of 5000 gives "5000" + six digits + FILE_NAME_SURF.
					String filePath = contactBakRootPath + File.separator +  timeStamp + RandomUtil.randomNumbers(6) + FileUtils.FILE_NAME_SURF;
					// The file is opened in append mode; both it and its channel stay open until
					// the last content or a failure closes them.
					FileOutputStream os = new FileOutputStream(filePath, true);
					FileChannel fileChannel = os.getChannel();
					uploadModel = new NettyContactUploadModel();
					uploadModel.setOs(os);
					uploadModel.setFileChannel(fileChannel);
					uploadModel.setBackupNum(backupNum);
					uploadModel.setTimeStamp(timeStamp);
					uploadModel.setUserId(userId);
					uploadModel.setFilePath(filePath);
					uploadModel.setFileMd5(fileMd5);
					// The true flag makes uploads go to disk instead of memory; a discard
					// threshold of 0 drops consumed buffer bytes right away.
					httpDecoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(true), request);
					httpDecoder.setDiscardThreshold(0);
				} catch (Exception e) {
					log.error("异常错误" + e);
					NettyResponseUtil.response(ctx, request, new NettyResponseUtil.NettyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR), true);
					if(httpDecoder != null) {
						httpDecoder.destroy();
					}
					httpDecoder = null;
					if(uploadModel != null) {
						uploadModel.getFileChannel().close();
						uploadModel.getOs().close();
					}
				}
			}else {
		        ctx.fireChannelRead(httpObject);
		    }
		}
		if (httpObject instanceof HttpContent) {
			HttpContent content = (HttpContent) httpObject;
			//只有文件上传的请求才会创建解码器
			if(httpDecoder != null) {
			        try {
			            // Every chunk is offered to the decoder; parts can only be read after the
			            // last chunk has arrived.
			            httpDecoder.offer(content);
			            if (httpObject instanceof LastHttpContent) {
							try {
								boolean copyFailed = false;
								while (httpDecoder.hasNext()) {
					                InterfaceHttpData data = httpDecoder.next();
					                if (data != null && InterfaceHttpData.HttpDataType.FileUpload.equals(data.getHttpDataType())) {
					                	FileUpload fileUpload = (FileUpload) data;
					                	try(FileChannel inputChannel =  new FileInputStream(fileUpload.getFile()).getChannel();){
						                    // The whole temporary upload file is copied into the
						                    // output channel starting at position 0.
						                    uploadModel.getFileChannel().transferFrom(inputChannel, 0, inputChannel.size());
					                	}catch( Exception e ){
									        log.error("文件复制失败", e);
									        copyFailed = true;
									    }		
					                }
					            }
								// A failed copy gets a failure reply and a closed connection; on
								// success the record is saved with the bare file name and the
								// connection is kept open.
								if (copyFailed) {
									NettyResponseUtil.response2(ctx, httpObject, ResultMsg.failed(), true);
								} else {
									ContactBakService contactBakService = IocBeanManager.ioc.get(ContactBakService.class);
									contactBakService.saveContactData(uploadModel.getUserId(), uploadModel.getFileMd5(), FileNameUtil.getName(uploadModel.getFilePath()), uploadModel.getBackupNum());
									NettyResponseUtil.response2(ctx, httpObject, ResultMsg.success(), false);
								}
							} finally {
					            // This runs after the last chunk even if saving throws, deleting
					            // the decoder's temporary files and closing the output file.
					            httpDecoder.cleanFiles();
					            httpDecoder.destroy();
					            httpDecoder = null;
					            uploadModel.getFileChannel().close();
					            uploadModel.getOs().close();
							}	
			            }
			            // Needed because auto-release is off; without it every upload chunk's
			            // buffer would leak.
			            ReferenceCountUtil.release(httpObject);
			        } catch (IocException e) {
			        	NettyResponseUtil.response2(ctx, httpObject, ResultMsg.failed(), true);
			        	httpDecoder.cleanFiles();
			            httpDecoder.destroy();
			            httpDecoder = null;
			            uploadModel.getFileChannel().close();
			            uploadModel.getOs().close();
					}
			}else {
		        ctx.fireChannelRead(httpObject);
		    }
		}
	}
	
	/**
     * 异常处理，关闭channel
     */
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        log.error("method:exceptionCaught():异常-->{}",e);
        ctx.channel().close();
    }
	
	@Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // When a connection drops in the middle of an upload, this removes the decoder's temporary
        // files and closes the half-written output file.
        if (httpDecoder != null) {
        	httpDecoder.cleanFiles();
            uploadModel.getFileChannel().close();
            uploadModel.getOs().close();
        }
    }

}
