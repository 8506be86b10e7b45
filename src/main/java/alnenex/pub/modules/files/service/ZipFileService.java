package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import alnenex.common.base.BaseService;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ZipFileService extends BaseService<FileInfoDao, FileInfoEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ZipFileService.class);
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private FileInfoService fileInfoService;
    @Inject
    private DirInfoService dirInfoService;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    public ResultMsg zipFiles(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray fileIds = jsonData.getJSONArray("fileIds");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
//        压缩文件要另起线程
        ThreadPoolManager.threadPool.execute(() -> zipFilesAsync(fileIds, userId));

        return ResultMsg.success();
    }

    private void zipFilesAsync(JSONArray fileIds, Long userId) {
        logger.info("method:zipFilesSync(): 文件压缩开始-->");
    }

    public ResultMsg unZipFiles(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONArray fileIds = jsonData.getJSONArray("fileIds");
        ThreadPoolManager.threadPool.execute(() -> unzipAsync(fileIds, userId));
        return ResultMsg.success();
    }

    private void unzipAsync(JSONArray fileIds, Long userId) {
    }

    private void recursionFiles(File immFile, Long parentId, Long userId, Integer safetyType, Integer diskKey) {
    }

}
