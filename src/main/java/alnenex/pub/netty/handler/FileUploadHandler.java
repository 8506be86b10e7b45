/*
 * Streams one resumable file upload from HTTP chunks into a temporary file and passes every other
 * request on to the next pipeline handler. An upload request is checked against its stored upload
 * task: the task must exist, its parameters must be valid, the accessId's user must own it and
 * there must be enough disk space. The request then builds a NettyFileUploadModel in the taskModel
 * field, which links it to the HttpContent chunks that follow on the channel. The first chunks
 * have their multipart preamble stripped, later chunks are cut to the declared size and written by
 * a NettyUploadHelper, and the last chunk waits for writing to end before handUploadSuccess
 * records or moves the file. releaseOs clears this state on failure or when the channel closes.
 */
package alnenex.pub.netty.handler;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.ActionType;
import alnenex.common.enums.CountDataType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.DateUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.NettyResponseUtil;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.StatisticService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.entity.FileUploadTaskEntity;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.files.service.FileUploadTaskService;
import alnenex.pub.modules.pubfile.dao.PubGroupDao;
import alnenex.pub.modules.pubfile.service.PubFileInfoService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.netty.handler.upload.NettyFileUploadModel;
import alnenex.pub.netty.handler.upload.NettyUploadContentParseUtils;
import alnenex.pub.netty.handler.upload.NettyUploadHelper;
import alnenex.pub.netty.handler.upload.UploadBeanManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理netty 文件上传，其他请求交给下一个处理器
 */
public class FileUploadHandler extends SimpleChannelInboundHandler<HttpObject> {
    private static final Logger log = LoggerFactory.getLogger(FileUploadHandler.class);
    private static final Logger logger = LoggerFactory.getLogger(FileUploadHandler.class);
    /**
     * Each instance looks up these services from IocBeanManager when it is constructed, so the
     * container must be ready before a handler is created.
     */
    UserService userService = IocBeanManager.ioc.get(UserService.class);
    FileUploadTaskService fileUploadTaskService = IocBeanManager.ioc.get(FileUploadTaskService.class);
    FileInfoService fileInfoService = IocBeanManager.ioc.get(FileInfoService.class);
    DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
    DeviceFileSysService deviceFileSysService = IocBeanManager.ioc.get(DeviceFileSysService.class);
    PubFileInfoService pubFileInfoService = IocBeanManager.ioc.get(PubFileInfoService.class);
    PubGroupDao pubGroupDao = IocBeanManager.ioc.get(PubGroupDao.class);
    /**
     * Upload state for the current request. It is set from a valid upload request until the last
     * chunk, a failure or a channel close. While it is non-null, HttpContent objects are consumed
     * here instead of forwarded. Because it is instance state, a handler instance must not be
     * shared between channels.
     */
    private NettyFileUploadModel taskModel;

    public FileUploadHandler() {
        // With auto-release off, messages forwarded by fireChannelRead keep their reference count
        // for the next handler, and chunks held here are released only where this code does so.
        super(false); // 不自动释放消息
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject httpObject) throws Exception {
        if (httpObject instanceof HttpRequest){
            HttpRequest request = (HttpRequest) httpObject;
            String uri = request.uri();
            // A substring test on the whole URI, so the query string that follows does not affect
            // the match.
            if (uri.contains("/command/WeiPhoto/newUploadFileToDeviceV2.json")){
                try {
                    QueryStringDecoder decoderQuery = new QueryStringDecoder(uri);
                    Map<String, List<String>> uriAttributes = decoderQuery.parameters();
                    // If a parameter is missing, get returns null and get(0) throws, and the catch
                    // below answers with ResultMsg.failed().
                    String taskId = uriAttributes.get("taskId").get(0);
                    String accessId = uriAttributes.get("accessId").get(0);
                    String strTime = uriAttributes.get("TimeStamp").get(0);
                    String fileStart = uriAttributes.get("fileStart").get(0);

                    FileUploadTaskEntity uploadTask = fileUploadTaskService.selectByTaskId(taskId);
                    if(uploadTask == null){
                        NettyResponseUtil.response2(ctx,httpObject,ResultMsg.message(ResultCode.DATA_ERROR),true);
                        return;
                    }
                    ResultMsg<Object> validError = fileUploadTaskService.validUploadParams(uploadTask);
                    if (validError != null) {
                        NettyResponseUtil.response2(ctx,httpObject,validError,true);
                        return;
                    }
                    long timeStamp;
                    // The client timestamp is used only when it is non-blank and
                    // GlobalConstants.isSyncTime is false; otherwise the server clock is used. A
                    // non-numeric value throws into the catch.
                    if(StrUtil.isNotBlank(strTime) && !GlobalConstants.isSyncTime){
                        timeStamp = Long.parseLong(strTime);
                    }else{
                        timeStamp = System.currentTimeMillis();
                    }

                    //用户权限检验
                    Long userId= AccessIdUserIdManager.getUserId(accessId);
                    boolean isAuth = userService.isDeviceUser(userId);
                    // The user must be a device user and also the task's owner. Ids are compared
                    // as strings, so two equal Long values match by content and not by object
                    // identity.
                    if (!isAuth || !String.valueOf(userId).equals(String.valueOf(uploadTask.getUserId()))) {
                        NettyResponseUtil.response2(ctx,httpObject,ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR),true);
                        return ;
                    }

                    boolean isExternal = uploadTask.isExternal();
                    String diskSerial = uploadTask.getDiskSerial();
                    String tmpTaskDir = null;
                    // External tasks keep their temporary data under the root of the file system
                    // that holds the external path, trying getExternalFs before getFs. Internal
                    // tasks use the root of the disk named by diskSerial and also make sure the
                    // user's store directory exists. In both cases the layout is root + UPLOADPATH
                    // + taskId.
                    if (isExternal) {
                        DeviceFileSysEntity fsEntity = deviceFileSysService.getExternalFs(uploadTask.getExternalPath());
                        if (fsEntity == null) {
                            fsEntity = deviceFileSysService.getFs(uploadTask.getExternalPath());
                        }
                        if (fsEntity == null) {
                            NettyResponseUtil.response2(ctx,httpObject,ResultMsg.message(ResultCode.PARAM_ERROR),true);
                            return ;
                        }
                        tmpTaskDir = fsEntity.getRootPath() + FileUtils.UPLOADPATH + uploadTask.getTaskId();
                    }else {
                        tmpTaskDir = FileUtils.getRootDir(diskSerial) + FileUtils.UPLOADPATH + uploadTask.getTaskId();
                        FileUtils.FileIsExists(FileUtils.getRootDir(diskSerial) + FileUtils.STORE + uploadTask.getUserId());
                    }

                    // 确保临时目录存在
                    FileUtils.FileIsExists(tmpTaskDir);

                    // 判断当前磁盘空间是否足够
                    boolean hasEnough = FileUtils.hasAvailableMoveSpace(tmpTaskDir, uploadTask.getFileSize());
                    if (!hasEnough) {
                        NettyResponseUtil.response2(ctx,httpObject,ResultMsg.message(ResultCode.FILE_SPACE_NOT_AVAILABLE),true);
                        return ;
                    }
                    // 判断是否存在，如果存在，之前有异常状态则删除掉
                    UploadBeanManager.delUploadBean(taskId);
                    // 根据断点名准备临时文件
                    String tmpFilePath = tmpTaskDir + File.separator + uploadTask.getTaskId();
                    // The expected length comes from the stored task, not from the request
                    // headers.
                    long fileLength = uploadTask.getFileSize(); // 文件长度
                    long fileIdx;
                    File tmpFile = new File(tmpFilePath);
                    // Resuming: an existing temporary file's length becomes the read index. For
                    // example, 400 bytes already on disk out of 1000 gives fileIdx 400, and the
                    // new data is appended after them.
                    if(!tmpFile.exists()){
                        fileIdx = 0;
                    }else{
                        // 管他干啥，先读出来先，至于客户端干啥，它自己去看
                        fileIdx = tmpFile.length();
                        // The file is already complete, so it is finalized at once. taskModel is
                        // set only because handUploadSuccess reads from it. It is cleared again
                        // afterwards, so any body chunks of this request are forwarded to the next
                        // handler instead of being written.
                        if(tmpFile.length() == fileLength){
                            taskModel = new NettyFileUploadModel();
                            taskModel.setUploadTask(uploadTask);
                            taskModel.setTimeStamp(timeStamp);
                            taskModel.setTmpFilePath(tmpFilePath);
                            Integer code = handUploadSuccess(tmpFile);
                            taskModel = null;
                            NettyResponseUtil.response2(ctx,httpObject,code.intValue() == 1 ? ResultMsg.success() : ResultMsg.failed(),true);
                            return ;
                        }
                    }
                    // Append mode makes new bytes continue after the resumed part. From here on
                    // the stream and its channel belong to taskModel and are closed through the
                    // helper or releaseOs.
                    FileOutputStream os = new FileOutputStream(tmpFile, true);
                    FileChannel fileChannel = os.getChannel();

                    // 创建uploadBeanModel 存储相关 记录
                    taskModel = new NettyFileUploadModel();
                    taskModel.setUploadTask(uploadTask);
                    taskModel.setTimeStamp(timeStamp);
                    taskModel.setTmpTaskDir(tmpTaskDir);
                    taskModel.setTmpFilePath(tmpFilePath);
                    taskModel.setFileLength(fileLength);
                    taskModel.setTmpFile(tmpFile);
                    taskModel.setReadIdx(fileIdx);
                    taskModel.setOs(os);
                    taskModel.setFileChannel(fileChannel);
                    // Marks the next chunk as the first one, which still carries the multipart
                    // preamble before the file bytes.
                    taskModel.setIsHead(new AtomicBoolean(true));
                    taskModel.setTaskId(uploadTask.getTaskId());
                    log.info("method:channelRead0(): upload handler 实例----{}",this);
                }catch (Exception e){
                    // Reached on missing parameters, a bad timestamp or any service failure.
                    // releaseOs drops whatever upload state is set.
                    NettyResponseUtil.response2(ctx,httpObject,ResultMsg.failed(),true);
                    releaseOs();
                }
            }else {
                // 非上传请求交给下一个处理器
                ctx.fireChannelRead(httpObject);
            }
        }
        // This is not an else-if: a FullHttpRequest is both an HttpRequest and an HttpContent, so
        // it passes through both branches.
        if (httpObject instanceof HttpContent){
            if(taskModel != null){
                HttpContent chunk = (HttpContent) httpObject;
                try {
                    handFileContent(ctx,chunk);
                }catch (Exception e){
                    log.error("method:channelRead0(): 上传任务错误--> {}",e);
                    // After releaseOs clears taskModel, any later chunks of this request fall
                    // through to the next handler.
                    NettyResponseUtil.response2(ctx,httpObject,ResultMsg.failed(),true);
                    releaseOs();
                }
            }else {
                ctx.fireChannelRead(httpObject);
            }
        }
    }
    /**
     * 处理 HttpContent
     * @param ctx
     * @param httpObject
     */
    private void handFileContent(ChannelHandlerContext ctx, HttpContent httpObject) {
        ByteBuf content = httpObject.content();
        // 剩余可读取长度
        int readLength= content.readableBytes();
        // An empty chunk is accepted only when it is the last chunk and the preamble has already
        // been stripped, so an empty end marker can close the upload. Any other empty chunk is
        // answered with a failure while taskModel stays set.
        if(readLength == 0 && !(httpObject instanceof LastHttpContent && taskModel.isHeadHasSubPre())){
            // 我不知道这个东西有没有用
            NettyResponseUtil.response2(ctx,httpObject,ResultMsg.failed(),true);
            return ;
        }

        FileUploadTaskEntity uploadTask = taskModel.getUploadTask();
        // 处理文件长度为0 的场景
        if(uploadTask.getFileSize() == 0){
            CountDownLatch cnd = new CountDownLatch(1);
            NettyUploadHelper nettyUploadHelper = new NettyUploadHelper(taskModel.getFileChannel(), taskModel.getOs(), cnd,taskModel.getTmpFilePath(),taskModel.getFileLength(),taskModel.getTaskId());
            taskModel.setNettyUploadHelper(nettyUploadHelper);
            taskModel.getNettyUploadHelper().stopSyncThread();
            Integer code = 1;
            File tmpFile = taskModel.getTmpFile();
            try {
                code = handUploadSuccess(tmpFile);
            } catch (IOException e) {
                // The IOException is wrapped so that the caller's catch in channelRead0 answers
                // with a failure and releases the state.
                throw new RuntimeException(e);
            }
            NettyResponseUtil.response2(ctx,httpObject,code.intValue() == 1 ? ResultMsg.success() : ResultMsg.failed(),false);
            taskModel = null;
            log.info("method:handFileContent(): 上传任务结束--> {}",uploadTask.getTaskId());
            return;
        }
        // 如果是请求头
        if(taskModel.getIsHead().getAndSet(false)){
            CountDownLatch cnd = new CountDownLatch(1);
            NettyUploadHelper nettyUploadHelper = new NettyUploadHelper(taskModel.getFileChannel(), taskModel.getOs(), cnd,taskModel.getTmpFilePath(),taskModel.getFileLength(),taskModel.getTaskId());
            // The helper is registered under the task in UploadBeanManager. The earlier
            // delUploadBean call removed one left by a previous attempt.
            UploadBeanManager.addUploadBean(nettyUploadHelper);
            //保存到模型
            taskModel.setNettyUploadHelper(nettyUploadHelper);
            //校验boundary是否合格
            // 从content第一块数据里面读取boundary，然后截取真实数据
            byte [] b0 = new byte[readLength];
            // Reading the whole chunk moves the reader index to the end. parseContentPre decides
            // whether the end of the preamble has been seen.
            content.readBytes(b0);
            NettyUploadContentParseUtils.parseContentPre(taskModel,b0);
            log.info("method:handFileContent(): 是否截取完全请求头--boundary-----> {}",taskModel.isHeadHasSubPre());
            if(!taskModel.isHeadHasSubPre()){
                // 如果第一次就没有截取到boundary, 释放掉httpContent，保存对应的上次读取的对象take,组成一块与下次进来的httpContent 组装
                ReferenceCountUtil.release(httpObject);
                return ;
            }
            // Only the file bytes after the preamble are kept. clear resets the buffer's indices,
            // and the same buffer is refilled, so the shared write step below sees payload only.
            byte [] sub = NettyUploadContentParseUtils.subContentInFirstChunk(b0, taskModel);
            content.clear();
            content.writeBytes(sub);
        }else if(!taskModel.isHeadHasSubPre()){
            // 如果上一次没有截取完全 则将本次请求组装为一次处理
            byte [] b0 = new byte[readLength];
            content.readBytes(b0);
            // The bytes kept from earlier chunks are joined with this chunk and parsed together.
            // For example, 30 stored bytes plus 100 new bytes gives 130 bytes to parse.
            byte[] allByte = ArrayUtil.addAll(taskModel.getHeaderByte(), b0);
            NettyUploadContentParseUtils.parseContentPre(taskModel,allByte);
            if(!taskModel.isHeadHasSubPre()){
                // 仍然没有截取完全，释放本次httpContent，等待下一块
                ReferenceCountUtil.release(httpObject);
                return ;
            }
            // 组装成功 新的httpContext 到handler中继续处理
            byte [] sub = NettyUploadContentParseUtils.subContentInFirstChunk(allByte, taskModel);
            // The original buffer is released and replaced with a new unpooled buffer that holds
            // only the payload taken from the joined bytes.
            content.release();
            content = Unpooled.buffer(sub.length);
            content.writeBytes(sub);
            log.info("method:handFileContent(): 合并请求头--》{}",taskModel.getTaskId());
        }else{
            // 以上的步骤都是为了处理boundary的问题
            // 大于总传输数时只截取所需长度
            if((readLength + taskModel.getReadIdx()) > taskModel.getFileLength()){
                int needLength = (int)(taskModel.getFileLength() - taskModel.getReadIdx());
                byte [] b0 = new byte[needLength];
                content.readBytes(b0);
                content.clear();
                content.writeBytes(b0);
                taskModel.setReadIdx(taskModel.getReadIdx() + needLength);
            }else {
                taskModel.setReadIdx(taskModel.getReadIdx() + readLength);
            }
        }
        // 写入文件
        NettyUploadHelper nettyUploadHelper = taskModel.getNettyUploadHelper();
        // The helper takes the buffer and does the actual file write.
        nettyUploadHelper.writeFile(content);

        // 最后一块数据
        if (httpObject instanceof LastHttpContent) {
            Integer code = 1;
            try {
                nettyUploadHelper.setEnd();
                // 阻塞等待
                if(!nettyUploadHelper.hasHandler()){
                    // This await runs on the channel's event-loop thread and holds it until the
                    // latch is counted down.
                    nettyUploadHelper.getCnd().await();
                }
                if(taskModel.getReadIdx() >= 0){
                    long length = taskModel.getTmpFile().length();
                    long fileIdx = taskModel.getReadIdx();
                    long fileLength = taskModel.getFileLength();
                    File tmpFile = taskModel.getTmpFile();
                    logger.info("已上传完成: tmpFileSize:{},fileIdx:{}, 文件总大小:{}, path:{} ", length, fileIdx, fileLength, tmpFile.getAbsolutePath());
                    if(length == fileLength){
                        code = handUploadSuccess(tmpFile);
                    }else{
                        logger.error("method:streamUploadFile(): 上传文件大小与实际大小不相符：临时文件大小:{}，uploadTask.fileSize():{}, 路径：{}"
                                ,length,uploadTask.getFileSize(),tmpFile.getAbsolutePath());
                        code = 2009;
                        if(length > fileLength) tmpFile.delete();
                    }
                }else{
                    code = 2009;
                }
            } catch (Exception e) {
                logger.error("method:handFileContent():等待文件写完成发生异常--> {}",e);
                code = 2009;
            }
            // handUploadSuccess returns 1 on success; any other code is answered with
            // ResultMsg.failed().
            NettyResponseUtil.response2(ctx,httpObject,code.intValue() == 1 ? ResultMsg.success() : ResultMsg.failed(),false);
            taskModel = null;
            log.info("method:handFileContent(): 上传任务结束--> {}",uploadTask.getTaskId());
            return;
        }
    }

    /**
     * Finalizes a complete temporary file. An internal task updates the HttpNear statistics and
     * saves a file record: uploadType 0 or null goes through fileInfoService, and 1 goes through
     * pubFileInfoService with the group's diskKey. An external task moves or copies the file to
     * its external path instead. It returns 1 on success and 2009 on failure.
     */
    private int handUploadSuccess(File  file ) throws IOException {
        Integer code = 1;
        FileUploadTaskEntity uploadTask = taskModel.getUploadTask();
        Long timeStamp = taskModel.getTimeStamp();
        String tmpFilePath = taskModel.getTmpFilePath();
        Long dirId = new Long(uploadTask.getDirId());
        Boolean isSafeBox = uploadTask.getIsSafeBox();

        if(!uploadTask.isExternal()){
            StatisticService.updateCountData(CountDataType.HttpNear, DateUtils.formatDate(timeStamp));
            try {
                Integer uploadType = uploadTask.getUploadType() == null ? 0 : uploadTask.getUploadType();
                switch (uploadType){
                    case 0:
                        // A negative fileId records the upload as IMG_BACKUP; a null or
                        // non-negative fileId records it as UPLOAD.
                        Integer actionType = (uploadTask == null || uploadTask.getFileId() == null || uploadTask.getFileId() >= 0) ? ActionType.UPLOAD.getType() : ActionType.IMG_BACKUP.getType();
                        fileInfoService.handFileRecord(actionType, uploadTask.getDtype(),
                                uploadTask.getCoverFile(), 1, uploadTask.getIsCollect(), uploadTask.getFileMd5(),
                                uploadTask.getDateTaken(), true, uploadTask.getUserId(), dirId,
                                uploadTask.getFileName(), isSafeBox, uploadTask.getDiskSerial(), tmpFilePath, uploadTask.getParentPath());
                        break;
                    case 1:
                        Long groupId = uploadTask.getGroupId();
                        // If the group is not found, this throws. The catch below then turns it
                        // into code 2009.
                        Integer diskKey = pubGroupDao.selectById(groupId).getDiskKey();
                        pubFileInfoService.handFileRecord(ActionType.PUB_GROUP_FILE_ADD.getType(), uploadTask.getDtype(), uploadTask.getCoverFile(),
                                1 , uploadTask.getDateTaken(),uploadTask.getUserId(), dirId,
                                uploadTask.getFileName(),tmpFilePath,uploadTask.getParentPath(),diskKey,uploadTask.getGroupId(),uploadTask.getFileId() );
                        break;
                    default:
                        log.error("method:handUploadSuccess(): 参数yic: uploadType: {}",taskModel.getUploadTask().getUploadType());
                        code = 2009;
                        break;
                }
            }catch (Exception e){
                logger.error("method:handFileContent():保存记录到数据库异常--> {}",e);
                code = 2009;
            }
        }else{
            File destFile ;
            // With coverFile equal to 1, an existing file of the same name is deleted so the
            // upload can take its name. Otherwise genNewFileName picks a name for the external
            // directory.
            if(uploadTask.getCoverFile() == 1){
                destFile = new File(uploadTask.getExternalPath() + File.separator
                        + uploadTask.getFileName());
                if(destFile.exists()){
                    org.apache.commons.io.FileUtils.forceDelete(destFile);
                }
            } else {
                destFile = new File(uploadTask.getExternalPath() + File.separator
                        + dirFileInfoUtils.genNewFileName(uploadTask.getExternalPath(), uploadTask.getFileName(), 0, true));
            }
            boolean b = FileUtils.moveOrCopy(file, destFile);
            logger.info("method:streamUploadFile(): 上传结果：{}", b);
            // A failed move returns before deleteUploadTask, so the task record stays in place.
            if (!b) {
                return 2009;
            }
        }
        logger.info("method:streamUploadFile(): 清除上传任务--> {}", uploadTask.getTaskId());
        // The task is deleted even when saving the record set code 2009. Only a failed external
        // move skips this step.
        fileUploadTaskService.deleteUploadTask(uploadTask.getTaskId());
        return code;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        log.error("err0r----{}",cause.getMessage());
        // Closing the channel triggers channelInactive, which releases any upload state.
        ctx.channel().close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        releaseOs();
    }

    /**
     * If a helper exists, setEnd passes closing the stream to it. Before a helper exists, the
     * channel and stream are closed here directly. The finally clears taskModel even if that
     * fails.
     */
    private void releaseOs(){
        if(taskModel != null){
            try {
                // 关闭写管道。
                if(taskModel.getNettyUploadHelper() != null){
                    taskModel.getNettyUploadHelper().setEnd();
                }else {
                    IoUtil.close(taskModel.getFileChannel());
                    IoUtil.close(taskModel.getOs());
                }
            }finally {
                taskModel =null;
            }
        }
    }
}
