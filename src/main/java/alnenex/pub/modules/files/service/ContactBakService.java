/*
 * Manages a user's contact-list backup files: it checks for duplicates by MD5 and against the
 * per-user limit, lists backups with download links, deletes them, and pulls new backup files from
 * client-supplied URLs. Every request method parses msgModel's JSON payload and resolves the user
 * from its accessId. Downloads are stored under the user's contact backup root from
 * DirFileInfoUtils and recorded with saveContactData. The same root plus the stored file name is
 * used again to build filePath in listings and to remove files on delete.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.MethodUtils;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.ContactBakDao;
import alnenex.pub.modules.files.entity.ContactBakEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ContactBakService extends BaseService<ContactBakDao, ContactBakEntity> {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(ContactBakService.class);

    @Inject
    private DirFileInfoUtils dirFileInfoUtils;

    /**
     * 备份数据MD5校验
     *
     * @param msgModel 接收到的信息
     * @return 判断结果
     */
    public ResultMsg md5CheckBakData(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String fileMd5 = jsonData.optString("fileMd5");
        if (StrUtil.isBlank(fileMd5)) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // The limit is checked before the MD5 lookup, so a user at or above CONTACT_MAX_COUNT gets
        // CONTACT_MAX_LIMIT even when the file is already backed up.
        int cnt = baseDao.selectCnt(userId);
        if (cnt >= GlobalConstants.CONTACT_MAX_COUNT) {
            return ResultMsg.message(ResultCode.CONTACT_MAX_LIMIT);
        }
        JSONObject json = new JSONObject();
        json.put("isHave", checkByUserIdAndMd5(userId, fileMd5));
        return ResultMsg.success(json);
    }

    /**
     * 校验是否存在
     *
     * @param userId  用户id
     * @param fileMd5 文件MD5
     * @return 结果
     */
    public boolean checkByUserIdAndMd5(Long userId, String fileMd5) {
        // Returns true when any record for this user has the same MD5; an empty list means no
        // matching backup.
        List<ContactBakEntity> bakEntityList = baseDao.getByUserIdAndMd5(userId, fileMd5);
        if (!bakEntityList.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * 获取备份列表
     *
     * @param msgModel 接收到的信息
     * @return 恢复列表
     */
    public ResultMsg getBakData(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // optInt yields 0 for a missing type, which the check below rejects; a missing pageNo also
        // becomes 0 and is passed to createPager unchanged.
        int type = jsonData.optInt("type");
        boolean isNew = jsonData.optBoolean("isNew");
        int pageNo = jsonData.optInt("pageNo");
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        if (type <= 0) {
            return ResultMsg.message(ResultCode.DATA_ERROR);
        }
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Cnd cnd = Cnd.where("user_id", "=", userId)
                .and("type", "=", type);
        // The count covers every backup of this user and type and is reported as bakNum in both
        // branches.
        int cnt = baseDao.queryCount(cnd);
        // With isNew, only the latest record is returned, and the paging fields are fixed to one
        // page on page 1 whatever pageNo was sent.
        if (isNew) {
            ContactBakEntity contact = baseDao.getLastRecord(userId, type);
            if (contact != null) {
                String[] ipport = CacheManager.getIp(msgModel.getLocalIp(), msgModel.getIp());
                JSONObject elem = setReturnElem(contact, ipport);
                jsonArray.put(elem);
            }
            json.put("bakNum", cnt);
            json.put("bakList", jsonArray);
            json.put("totalPages", 1);
            json.put("pageNo", 1);
            return ResultMsg.success(json);
        }
        Pager pager = baseDao.createPager(pageNo);
        pager.setRecordCount(cnt);
        if (cnt > 0) {
            // Newest first, so page 1 holds the most recent backups.
            cnd.desc("create_date");
            List<ContactBakEntity> contactList = baseDao.query(cnd, pager);
            for (ContactBakEntity contact : contactList) {
                String[] ipport = CacheManager.getIp(msgModel.getLocalIp(), msgModel.getIp());
                JSONObject elem = setReturnElem(contact, ipport);
                jsonArray.put(elem);
            }
        }

        json.put("bakNum", cnt);
        json.put("bakList", jsonArray);
        // The pager derives the page count from the record count set above and its page size.
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        return ResultMsg.success(json);
    }

    /**
     * 设置返回json内容
     *
     * @param contact 数据
     * @param ipport  ip和port
     * @return data
     */
    private JSONObject setReturnElem(ContactBakEntity contact, String[] ipport) {
        JSONObject elem = new JSONObject();
        elem.put("id", contact.getId());
        elem.put("fileName", contact.getFileName());
        elem.put("createTime", contact.getCreateDate());
        elem.put("bakdata_num", contact.getNum());
        elem.put("fileMd5", contact.getFileMd5());
        JSONObject params = new JSONObject();
        params.put("userId", contact.getUserId());
        params.put("id", contact.getId());
        StringBuffer buffer = new StringBuffer();
        buffer.append("http://").append(ipport[0]).append(":")
                .append(ipport[1]).append("/contactDownload").append("?")
                .append("id=").append(contact.getId());
        elem.put("url", buffer.toString());
        String filePath = dirFileInfoUtils.getContactBakRootPath(contact.getUserId()) + File.separator + contact.getFileName();
        elem.put("filePath", filePath);
        return elem;
    }

    /**
     * 删除备份文件
     *
     * @param msgModel 接收到的信息
     * @return 删除结果
     */
    public ResultMsg deleteBakData(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONArray jsonArray = jsonData.optJSONArray("ids");
        for (int i = 0; i < jsonArray.length(); i++) {
            long id = jsonArray.optLong(i);
            ContactBakEntity contact = baseDao.selectById(id);
            // Ids that match no record or belong to another user are skipped silently, and the
            // method still returns success.
            if (contact != null && Objects.equals(userId, contact.getUserId())) {
                // The database row is removed first. The file path is rebuilt from the caller's
                // backup root and the stored file name.
                baseDao.delete(id);
                String path = dirFileInfoUtils.getContactBakRootPath(userId) + File.separator + contact.getFileName();
                FileUtils.delQuietly(path);
            }
        }
        return ResultMsg.success();
    }

    /**
     * 下载文件
     *
     * @param msgModel 请求信息
     * @return 结果
     */
    public ResultMsg downloadFile(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        boolean isBakData = jsonData.optBoolean("isBakData");
        int bakdata_num = jsonData.optInt("bakdata_num");
        long timeStamp = msgModel.getTimeStamp();
        // A missing or non-positive client timestamp, or the isSyncTime setting, makes the server
        // clock the base for the stored file names.
        if (timeStamp <= 0l || GlobalConstants.isSyncTime) {
            timeStamp = System.currentTimeMillis();
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        if (isBakData) {
            JSONArray jsoFiles = jsonData.optJSONArray("files");
            int size = jsoFiles.length();
            // Each file gets base + i as its creation time, which becomes its stored name. With
            // base 1000 and three files, the names start 1000, 1001 and 1002, followed by the
            // extension derived from the sent name. All files share the same bakdata_num.
            for (int i = 0; i < size; i++) {
                JSONObject jsonFile = jsoFiles.optJSONObject(i);
                String fileUrl = jsonFile.optString("fileUrl");
                String fileMd5 = jsonFile.optString("fileMd5");
                String fileName = jsonFile.optString("name");
                dealBakData(fileUrl, fileMd5, userId, fileName, bakdata_num, timeStamp + i);
            }
        }
        // Success is returned even when individual downloads fail, since dealBakData logs and
        // swallows its errors; with isBakData false, nothing is downloaded.
        return ResultMsg.success();
    }

    /**
     * 下载文件
     * @param downloadUrl 下载路径
     * @param md5 文件md5
     * @param userId 用户id
     * @param name 文件名字
     * @param bakdataNum 通讯录总数
     * @param createTime 生成时间
     */
    private void dealBakData(String downloadUrl, String md5, Long userId, String name, int bakdataNum, long createTime) {
        try {
            String filepath = dirFileInfoUtils.getContactBakRootPath(userId)
                    + File.separator;
            // Runs FileUtils.FileIsExists on the target directory before the download writes into
            // it.
            FileUtils.FileIsExists(filepath);
            String fileName = createTime + FileUtils.getDownLoadExtension(name);
            boolean isSuccess = MethodUtils.downFile(downloadUrl, filepath
                    + fileName);
            // When the download reports failure, no record is saved for that file.
            if (isSuccess == false) {
                return;
            }
            saveContactData(userId, md5, fileName, bakdataNum);
        } catch (Exception e) {
            logger.error("异常出错", e);
        }
    }

    /**
     * 通讯录记录保存
     * @param userId 用户id
     * @param md5 md5
     * @param fileName 文件名字
     * @param num 通讯录数量
     */
    public void saveContactData(Long userId, String md5, String fileName,
                                int num) {
        ContactBakEntity contactBakEntity = new ContactBakEntity();
        contactBakEntity.setFileMd5(md5);
        contactBakEntity.setFileName(fileName);
        contactBakEntity.setUserId(userId);
        contactBakEntity.setNum(num);
        // Type is always 1 here, so backups saved through this path are listed only by getBakData
        // requests with type 1. The MD5 is stored as sent by the client, not computed from the
        // file.
        contactBakEntity.setType(1);
        baseDao.save(contactBakEntity);
    }
}
