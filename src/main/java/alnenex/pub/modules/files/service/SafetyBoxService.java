/*
 * Runs a per-user safety box: a password kept on the cached user record, moving files and folders
 * into and out of the box by rewriting their database rows, and paging through what the box holds.
 * Each request parses JSON from MsgModel.getRecData() and finds the user from the access id.
 * Adding, removing and listing refuse to run unless isSetSafetyBoxPwd is true. A move locks the
 * item and its subtree through FileStatusManager, has a BatchUpdateSqlBuilder rewrite the item's
 * row (and, for a folder, its descendants' paths), and releases the lock in finally. Each item's
 * outcome goes into an error or success JSON array, so one bad id does not abort the batch.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.BCrypt;

import com.google.common.collect.Lists;

import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.files.common.AsyncFileMoveManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.common.sqlbuilder.BatchUpdateSqlBuilder;
import alnenex.pub.modules.files.common.sqlbuilder.SqlBuildType;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileDecoderDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.dao.SafetyBoxDao;
import alnenex.pub.modules.files.dao.ShareRelationDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.files.vo.PIdDiskKeyModel;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class SafetyBoxService extends BaseService<SafetyBoxDao,FileInfoEntity> {

    /**
     * The cast only succeeds when logback is the SLF4J binding; otherwise class initialisation
     * throws ClassCastException.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(SafetyBoxService.class);

    @Inject
    private UserDao userDao;
    @Inject
    private DirFileInfoUtils dirFileInfoUtils;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private DirInfoDao dirInfoDao;
    @Inject
    private DirInfoService dirInfoService;
    @Inject
    private LabelRelationDao labelRelationDao;
    @Inject
    private ShareRelationDao shareRelationDao;
    @Inject
    private FileDecoderDao fileDecoderDao;
    @Inject
    private FileDecoderService fileDecoderService;
    @Inject
    private CacheManager cacheManager;
    @Inject
    private StorageFileUtils storageFileUtils;
    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;
    @Inject
    private AsyncFileMoveManager asyncFileMoveManager;

    /**
     * 查询是否开启保险箱
     * @param userId
     * @return
     */
    public boolean isSetSafetyBoxPwd(Long userId) {
        // The box counts as open only when the cached user exists, is authenticated and has a
        // non-blank stored password, so an unauthenticated user with a stored password reads as
        // not open.
        UserEntity user = cacheManager.getUser(userId);
        if(null != user && user.getIsAuth() && !StrUtil.isBlank(user.getSafetyBox())){
            return true;
        }
        return false;
    }

    /**
     * 设置/更改保险箱密码
     * @param msgModel
     * @return
     */
    public ResultMsg setSafetyBoxPwd(MsgModel msgModel) {
        // "type" defaults to 0 (set). optString returns an empty string for a missing key, so an
        // absent "pwd" is hashed as an empty password.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        int type = jsonData.optInt("type", 0); //默认为0
        String oldPwd = jsonData.optString("old");
        String newPwd = jsonData.optString("pwd");

        if (null != user && user.getIsAuth()) {
            //type：0-设置  1-更改（需要oldPwd）
            if(0 == type){
                // Setting is refused once any password is stored; the caller must use type 1,
                // which proves the old password.
                if(!StrUtil.isBlank(user.getSafetyBox())){
                    return ResultMsg.message(ResultCode.SBOX_PWD_SET_OLD_ERROR);
                }
                // Upper-casing before hashing makes the password case-insensitive: "abc1" and
                // "ABC1" give the same result on later checks.
                user.setSafetyBox(BCrypt.hashpw(newPwd.toUpperCase()));
                userDao.update(user);
                return ResultMsg.success();
            } else if(1 == type){
                // The old password is checked by isSafetyBoxPwd, which accepts both stored
                // formats. The new value is always written as BCrypt, so a change also converts an
                // old Base64 entry.
                if(null != oldPwd && isSafetyBoxPwd(user, oldPwd)){
                    user.setSafetyBox(BCrypt.hashpw(newPwd.toUpperCase()));
                    userDao.update(user);
                    return ResultMsg.success();
                } else {
                    return ResultMsg.message(ResultCode.SBOX_PWD_SET_OLD_ERROR);
                }
            } else {
                // Any type other than 0 or 1 is rejected without touching the user.
                return ResultMsg.message(ResultCode.PARAM_ERROR);
            }
        } else {
            // Covers both a user missing from the cache and one that is not authenticated.
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
    }

    /**
     * The password is kept as a BCrypt hash of its upper case. One set before that is its Base64, as a users file or
     * a transfer from older data may still carry.
     */
    private static boolean isSafetyBoxPwd(UserEntity user, String pwd) {
        String saved = user.getSafetyBox();
        // The "$2" prefix marks a BCrypt hash. The stored value must be non-null here, because
        // startsWith is called on it directly.
        if (saved.startsWith("$2")) {
            return BCrypt.checkpw(pwd.toUpperCase(), saved);
        }
        // Both sides are upper-cased, so a stored Base64 of a lower-case password still matches
        // the same text typed in any case.
        return pwd.toUpperCase().equals(new String(Base64.decode(saved.getBytes())).toUpperCase());
    }

    /**
     * 校验保险箱码
     * @param msgModel
     * @return
     */
    public ResultMsg checkSafetyBoxPwd(MsgModel msgModel) throws JSONException {
        // Read-only check: returns success or SBOX_PWD_CHECK_ERROR and never changes the stored
        // password.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());
        String newPwd = jsonData.optString("pwd");

        if (null != user && user.getIsAuth()) {
            if(null != newPwd && isSafetyBoxPwd(user, newPwd)){
                return ResultMsg.success();
            } else {
                return ResultMsg.message(ResultCode.SBOX_PWD_CHECK_ERROR);
            }
        } else {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
    }

    /**
     * 批量添加文件到保险箱
     * @param msgModel
     * @return
     */
    public ResultMsg addToSafetyBox(MsgModel msgModel) throws JSONException {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        UserEntity user = cacheManager.getUser(msgModel.getAccessId());

        // user.getId() is dereferenced before any null check, so the access id must resolve to a
        // cached user.
        if(!isSetSafetyBoxPwd(user.getId())){
            return ResultMsg.message(ResultCode.SBOX_IS_NOT_OPEN);
        }

        // A missing "fileIds" array leaves both lists empty, and the reply is success with no data
        // keys.
        JSONArray fileIds = jsonData.optJSONArray("fileIds");
        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();

        //移入保险箱根目录
        Long targetDirId = 0L;

        // Items are moved to directory id 0, the box root. In addFileToSafety that makes the
        // item's own safetyType 1 while its descendants get 2.
        if (fileIds != null) {
            for(int i = 0; i < fileIds.length(); i ++){
                //1、参数获取
                //本批次次第一块参数：批次总参数
                long id = fileIds.getLong(i);

                //次第二层参数：单个文件参数
                FileInfoEntity fileInfo = fileInfoDao.selectById(id);

                //2、文件校验
                //判断源文件是否存在，如果不存在，报错
                if(FileUtils.handNoExistRes(errorList,fileInfo)) continue;

                //判断文件是否属于当前用户
                if(!user.getId().equals(fileInfo.getUserId())){
                    // A file owned by another user is reported as an error and left untouched.
                    FileUtils.handErrRes(errorList,id);
                    continue;
                }

                //判断是否正在移动
                if(FileUtils.handMovingRes(errorList,id)) continue;

                //3、修改
                addFileToSafety(targetDirId,fileInfo.getDiskKey(),fileInfo,errorList,successList);
            }
        }

        //返回
        JSONObject data = new JSONObject();
        // A key is added only when its list is non-empty, so a reply may hold only one of "error"
        // and "success", or neither.
        if(!(errorList.length() == 0)){
            data.put("error",errorList);
        }
        if(!(successList.length() == 0)){
            data.put("success",successList);
        }
        return ResultMsg.success(data);
    }

    /**
     * 添加文件/文件夹至保险箱
     * @param targetDirId
     * @param targetDiskKey
     * @param fileInfo
     * @param errorList
     * @param successList
     */
    public void addFileToSafety(Long targetDirId,Integer targetDiskKey,FileInfoEntity fileInfo,JSONArray errorList,JSONArray successList){
        //修改源名代码
        String oldName = fileInfo.getName();
        // The name the item takes at the target is computed before any change. Its show name
        // becomes the row's name and the folder segment in its children's new paths.
        FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(),fileInfo.getIsFile(),targetDirId,targetDiskKey,fileInfo.getUserId(),fileInfo.getRealName(),true);
        //修改新路径代码
        String newParentPath = dirFileInfoUtils.getRelativePathEndWithSeparator(targetDirId,FileCategoryEnums.PERSONAL);
        // The parent path and ids path both end with a separator, so the child paths below can be
        // built by appending the show name or the id.
        String newIdsParentPath = dirFileInfoUtils.getParentIdsPathEndWithSeparator(targetDirId,FileCategoryEnums.PERSONAL);

        //给自身及子目录添加移动锁
        try {
            // The lock is taken inside try, so the finally block clears it even if the update
            // fails partway.
            FileStatusManager.addMovingStatusIncludeSub(fileInfo);

            //用于批量修改的
            Integer oriDiskKey = fileInfo.getDiskKey();

            //开始修改,自身、子目录、
            //获取实例
            BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder.getInstance(SqlBuildType.moveToSafety);
            //修改子目录
            if(fileInfo.getIsFile() == 0){
                //子目录完整路径
                String oldSubParentPath = dirFileInfoUtils.concatPath(fileInfo.getParentPath(),oldName) + File.separator;
                // A folder's children are addressed by the folder's full path (old parent path
                // plus old name). The old and new pairs let the builder move every descendant's
                // path and ids path from the folder's former location to the new one.
                String newSubParentPath = dirFileInfoUtils.concatPath(newParentPath,nameModel.getShowName()) + File.separator;
                //子目录Ids路径
                String oldSubIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(),fileInfo.getId());
                String newSubIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(newIdsParentPath, fileInfo.getId());
                // Descendants are cleared of collect and label state, marked private, and always
                // get safetyType 2, whatever the target directory.
                sqlBuilder.genChildCondition()
                        .setIsCollect(0)
                        .setIsPri(1)
                        .setSafetyType(2)
                        .setLabelNum(0)
                        .setOldParentPath(oldSubParentPath)
                        .setOldParentIdsPath(oldSubIdsPath)
                        .setNewParentPath(newSubParentPath)
                        .setNewParentIdsPath(newSubIdsPath)
                        .setTargetDiskKey(targetDiskKey)
                        .setOriDiskKey(oriDiskKey);
            }
            // The moved item itself gets safetyType 1 at the box root (targetDirId <= 0) and 2
            // inside a box folder. It is also renamed, reparented and moved to the target disk
            // key.
            sqlBuilder.getParentCnd()
                    .setSafetyType(targetDirId <= 0L ? 1 : 2)
                    .setIsPri(1)
                    .setName(nameModel.getShowName())
                    .setLabelNum(0)
                    .setIsCollect(0)
                    .setParentId(targetDirId)
                    .setParentPath(newParentPath)
                    .setParentIdsPath(newIdsParentPath)
                    .setDiskKey(targetDiskKey)
                    .setOriDiskKey(oriDiskKey)
                    .setTargetDiskKey(targetDiskKey)
                    .setId(fileInfo.getId());

            // One execSql applies the parent condition and, for folders, the child condition built
            // above.
            sqlBuilder.execSql();

            //单个处理数据
            FileUtils.handSuccessRes(successList, fileInfo.getId(),oldName,fileInfo.getName());
        } catch (Exception e){
            // Any failure is logged and the item id goes to errorList; the loop in addToSafetyBox
            // carries on with the next id.
            logger.error("method:addFileToSafety(): 添加到保险柜异常--> {}",e);
            FileUtils.handErrRes(errorList,fileInfo.getId());
        } finally {
            // The lock on the item and its subtree is always released, whether the update
            // succeeded or failed.
            FileStatusManager.delMovingStatus(fileInfo);
        }
    }

    /**
     * 从保险箱移出文件
     * @param msgModel
     * @return
     */
    public ResultMsg removeFromSafetyBox(MsgModel msgModel) throws JSONException {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        // Here the user id comes from AccessIdUserIdManager rather than the user cache used by the
        // password methods.
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());

        if(!isSetSafetyBoxPwd(userId)){
            return ResultMsg.message(ResultCode.SBOX_IS_NOT_OPEN);
        }

        //本批次次第一块参数：批次总参数
        JSONArray fileIds = jsonData.optJSONArray("fileIds");
        // optLong gives 0 when "dirId" is absent. The id is then replaced first by the parent id
        // from getPidDiskKey and then by getOrSetRootDirId, and the result is the final
        // destination.
        Long destDirId = jsonData.optLong("dirId");//目标目录
        String tmpDkserial = jsonData.optString("diskSerial");

        // The disk key is taken from the same lookup, so the destination directory and disk key
        // always come as a pair.
        PIdDiskKeyModel pidDiskKey = dirFileInfoUtils.getPidDiskKey(destDirId,tmpDkserial);
        destDirId = pidDiskKey.getParentId();//目标目录
        Integer destDiskKey = pidDiskKey.getDiskKey();
        destDirId = dirFileInfoUtils.getOrSetRootDirId(destDirId);//目标destRootDirId的设置

        JSONObject res = new JSONObject();
        JSONArray errorList = new JSONArray();
        JSONArray successList = new JSONArray();

        try{
            //文件锁判断,只判断自身不包含子目录，目的是防止弹出到正在移动或弹出的文件里面去
            if(FileStatusManager.isMovingStatusExcludeSub(destDirId)){
                res.put("error",errorList);
                res.put("success",successList);
                return ResultMsg.success(res);
            }
            //文件被移动的锁加上（只加自身不加子目录）
            FileStatusManager.addMovingStatusExcludeSub(destDirId);

            // From here until the outer finally, the destination is locked on its own (not its
            // subtree), so another batch cannot move it while items land inside it.
            if (fileIds != null) {
                for(int i = 0; i < fileIds.length(); i ++){
                    //本批次次第二层：单个文件参数
                    long fileId = fileIds.getLong(i);

                    // The lock check runs on the raw id before the row is loaded.
                    if(FileUtils.handMovingRes(errorList,fileId))   continue;

                    FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);

                    //判断文件是否属于当前用户
                    if(null != fileInfo && !userId.equals(fileInfo.getUserId())){
                        // A row owned by another user is reported as an error. A missing row (null
                        // fileInfo) is not caught by this test.
                        FileUtils.handErrRes(errorList,fileId);
                        continue;
                    }

                    //开始移动
                    try {
                        //该文件的isFile状态
                        Integer isFile = fileInfo.getIsFile();
                        // The old name is captured before the update so the success entry can
                        // report both old and new names.
                        String oldName = fileInfo.getName();

                        //源磁盘key
                        Integer oriDiskKey = fileInfo.getDiskKey();

                        // The same name resolution as addFileToSafety, but with the last flag
                        // false and the destination chosen by the caller.
                        FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileInfo.getName(),fileInfo.getIsFile(),destDirId,destDiskKey,fileInfo.getUserId(),fileInfo.getRealName(),false);
                        //修改新路径代码
                        String newParentPath = dirFileInfoUtils.getRelativePathEndWithSeparator(destDirId,FileCategoryEnums.PERSONAL);
                        String newParentIdsPath = dirFileInfoUtils.getParentIdsPathEndWithSeparator(destDirId,FileCategoryEnums.PERSONAL);

                        // The subtree lock is taken only after the name and paths are resolved,
                        // and the inner finally releases it for each item.
                        FileStatusManager.addMovingStatusIncludeSub(fileInfo);
                        //获取实例
                        BatchUpdateSqlBuilder sqlBuilder = BatchUpdateSqlBuilder.getInstance(SqlBuildType.removeFromSafety);
                        //修改子目录
                        if(isFile == 0){
                            //子目录完整路径
                            String oldSubParentPath = dirFileInfoUtils.concatPath(fileInfo.getParentPath(),oldName) + File.separator;
                            //子目录Ids路径
                            String oldSubIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(fileInfo.getParentIdsPath(),fileInfo.getId());
                            //子目录完整路径
                            String newSubParentPath = dirFileInfoUtils.concatPath(newParentPath,nameModel.getShowName()) + File.separator;
                            //子目录Ids路径
                            String newSubIdsPath = dirFileInfoUtils.concatIdsPathEndWithSeparator(newParentIdsPath, fileInfo.getId());
                            // Descendants leave the box with safetyType 0 and collect cleared.
                            // Unlike adding, isPri and the label count are not reset.
                            sqlBuilder.genChildCondition()
                                    .setOldParentPath(oldSubParentPath)
                                    .setOldParentIdsPath(oldSubIdsPath)
                                    .setNewParentPath(newSubParentPath)
                                    .setNewParentIdsPath(newSubIdsPath)
                                    .setIsCollect(0)
                                    .setSafetyType(0)
                                    .setTargetDiskKey(destDiskKey)
                                    .setOriDiskKey(oriDiskKey);
                        }
                        // The item gets safetyType 0 regardless of the destination, and takes the
                        // destination's paths, parent id and disk key.
                        sqlBuilder.getParentCnd()
                            .setSafetyType(0)
                            .setParentPath(newParentPath)
                            .setParentIdsPath(newParentIdsPath)
                            .setName(nameModel.getShowName())
                            .setParentId(destDirId)
                            .setDiskKey(destDiskKey)
                            .setOriDiskKey(oriDiskKey)
                            .setTargetDiskKey(destDiskKey)
                            .setId(fileInfo.getId());

                        sqlBuilder.execSql();

                        //单个处理数据
                        FileUtils.handSuccessRes(successList, fileId,oldName,nameModel.getShowName());
                    } catch (Exception e) {
                        // An exception here is only logged; the item is added to neither errorList
                        // nor successList.
                        logger.error("method:removeFromSafetyBox(): 移出保险柜异常-->{}",e);
                    } finally{
                        //修改结束，删除文件状态锁
                        FileStatusManager.delMovingStatus(fileInfo);
                    }
                }
            }

        } catch (JSONException e) {
            // A JSONException, for example from reading a non-numeric id, ends the loop; whatever
            // was collected so far is still returned.
            logger.error("method:removeFromSafetyBox(): 移出保险柜异常-->{}",e);
        } finally{
            // The destination's own lock is always released, including after an early return from
            // the lock check.
            FileStatusManager.delMovingStatus(destDirId);
        }

        // Unlike addToSafetyBox, both keys are always present, even when empty.
        res.put("error",errorList);
        res.put("success",successList);

        return ResultMsg.success(res);
    }

    /**
     * 获取保险柜所有目录/文件列表
     * @param msgModel
     * @return
     */
    public ResultMsg getSafetyBoxList(MsgModel msgModel) throws JSONException {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        // Pages are numbered from 1, and 1 is the default.
        int pageNo = jsonData.optInt("pageNo",1);

        if(!isSetSafetyBoxPwd(userId)){
            return ResultMsg.message(ResultCode.SBOX_IS_NOT_OPEN);
        }

        // Without a keyword, one directory is listed: the given "fileId", or whatever
        // getOrSetRootDirId returns for null.
        Long fileId = jsonData.has("fileId") ? jsonData.getLong("fileId") : null;
        String keyValue = jsonData.optString("keyValue",null);

        Long dirId = null;

        String path = null;//keyvalue不为空的变量

        // With a keyword, dirId stays null and the search is limited by the relative path of the
        // required "dirId" folder; getLong throws if that key is missing.
        if(StrUtil.isBlank(keyValue)){
            dirId = dirFileInfoUtils.getOrSetRootDirId(fileId);
        } else {
            //查询文件列表页面只有dirId
            Long tmpDirId = jsonData.getLong("dirId");
            tmpDirId = dirFileInfoUtils.getOrSetRootDirId(tmpDirId);
            //转相对路径
            path = dirFileInfoUtils.getRelativePathEndWithSeparator(tmpDirId, FileCategoryEnums.PERSONAL);

        }

        // The query with flag false is counted first and its rows always come first in the
        // listing; the rows from the true query follow after all of them.
        Long cnt1 = baseDao.getCount(userId,dirId,keyValue,path,false);
        Long cnt2 = baseDao.getCount(userId,dirId,keyValue,path,true);
        Long cnt = cnt1+cnt2;

        JSONObject json = new JSONObject();

        // The page count comes from the combined total of both queries.
        Pager pager = baseDao.createPager(pageNo);
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages",pager.getPageCount());

        // With nothing to show, an empty list is returned and neither query is run.
        if(cnt == 0){
            json.put("listPath",Lists.newArrayList());
        } else {

            int defaultSize = pager.getPageSize();
            // num is how far the end of this page reaches past the first group. With page size 20
            // and cnt1 = 30: page 1 gives num -10 (first group only); page 2 gives num 10
            // (first-group rows 21–30 plus second-group rows 0–9); page 3 gives num 30, which
            // reads the second group from offset 10.
            Long num = pageNo * defaultSize - cnt1;

            //查询目录，全部拿目录的数据
            if(num <= 0){
                // The pager picks this page's rows out of the first group.
                List<Map> dirs = baseDao.getFiles(userId,dirId,keyValue,path,false,pager);
                json.put("listPath",dirs);
            }
            //既有文件，又有目录的数据
            else if(num > 0 && num <= defaultSize ) {
                // On the page where the first group ends, the pager returns that group's last
                // rows, and the first num rows of the second group fill the rest of the page.
                List<Map> dirs = baseDao.getFiles(userId,dirId,keyValue,path,false,pager);
                //查询文件
                List<Map> list = baseDao.getFilesByOffset(0,num.intValue(),userId,dirId,keyValue,path);
                dirs.addAll(list);
                json.put("listPath",dirs);
            }
            //查询文件，只查文件的数据
            else {
                //要跳过多少文件
                List<Map> list = baseDao.getFilesByOffset((num.intValue() - defaultSize),defaultSize,userId,dirId,keyValue,path);
                // Only second-group rows remain; the offset num - pageSize skips those already
                // shown on earlier pages.
                json.put("listPath",list);
            }
        }

        //当前目录下的文件数目
        json.put("fileNum",cnt);
        //当前所在页面
        json.put("pageNo",pageNo);

        return ResultMsg.success(json);
    }

    /**
     * 检测保险柜码
     * @param msgModel
     * @return
     */
    public ResultMsg checkSafetyBox(MsgModel msgModel) {
        // An authenticated user gets hasSafetyBoxCode in the reply; isSetSafetyBoxPwd fetches the
        // user again by id to decide its value.
        String accessId = msgModel.getAccessId();
        UserEntity user = cacheManager.getUser(accessId);
        if(null != user && user.getIsAuth()){
            JSONObject result = new JSONObject();
            if(isSetSafetyBoxPwd(user.getId())){
                result.put("hasSafetyBoxCode", true);
            } else {
                result.put("hasSafetyBoxCode", false);
            }
            return ResultMsg.success(result);
        } else {
            return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
        }
    }

}
