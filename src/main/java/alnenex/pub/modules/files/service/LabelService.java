/*
 * Serves label requests for files. Each public method parses the received JSON text of a MsgModel
 * and, in most cases, maps its access id to a user id through AccessIdUserIdManager. It then works
 * through three DAOs: baseDao for label rows, labelRelationDao for label-to-file rows, and
 * fileInfoDao, whose per-file label count is raised or lowered whenever relation rows are added or
 * removed. An in-memory map of labels by id is filled by initLableMap, and create, update and
 * delete keep it in step. Paged lookups first count matching rows, then give that count to a Pager
 * so it can report total pages.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.common.enums.LabelSearchType;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.LabelDao;
import alnenex.pub.modules.files.dao.LabelRelationDao;
import alnenex.pub.modules.files.entity.LabelEntity;
import alnenex.pub.modules.files.entity.LabelRelationEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * The inherited baseDao is the LabelDao used for label rows; the relation and file DAOs are
 * injected into fields.
 */
@IocBean
public class LabelService extends BaseService<LabelDao, LabelEntity> {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(LabelService.class);
    // key:LabelId,value:LabelEntity
    private Map<Long, LabelEntity> lableMap = new ConcurrentHashMap<>();
    @Inject
    private LabelRelationDao labelRelationDao;
    @Inject
    private FileInfoDao fileInfoDao;


    /**
     * Rebuilds the label cache from every stored label, keyed by the result of getId. The field is
     * reassigned only after convertList2Map returns, so a reflection failure leaves the previous
     * map in place.
     */
    public void initLableMap() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        List<LabelEntity> list = baseDao.queryAll();
        lableMap = LabelService.convertList2Map(list, "getId");
    }


    /**
     * Missing name yields an empty string from optString, which the blank check below rejects. The
     * name only has to be unique within the caller's own labels.
     */
    public ResultMsg createLabel(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String name = jsonData.optString("name");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        if (StrUtil.isBlank(name)) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }

        // Uniqueness is checked before saving, so a duplicate name returns LABEL_EXISTED and
        // nothing is written or cached.
        Boolean isExist = baseDao.isExist(name, userId);
        if (isExist) {
            logger.warn("method:createLabel(): 标签名称存在: {}", name);
            return ResultMsg.message(ResultCode.LABEL_EXISTED);
        }
        logger.info("method:createLabel(): 保持标签 {}", name);
        LabelEntity labelEntity = new LabelEntity(name, userId);
        LabelEntity save = baseDao.save(labelEntity);
        // The entity returned by save supplies the id used both as the cache key and as labelId in
        // the reply.
        lableMap.put(save.getId(), save);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("labelId", save.getId());
        return ResultMsg.success(jsonObject);
    }


    /**
     * A missing labelId becomes 0 through optLong. The name check runs before the lookup. When the
     * label is absent or belongs to another user, nothing changes and success is still returned.
     */
    public ResultMsg updateLabel(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String newName = jsonData.optString("newName");
        Long labelId = jsonData.optLong("labelId");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        Boolean isExist = baseDao.isExist(newName, userId);
        if (isExist) {
            logger.warn("method:createLabel(): 标签名称存在: {}", newName);
            return ResultMsg.message(ResultCode.LABEL_EXISTED);
        }
        // 直接与传入id进行名称修改
        LabelEntity label = baseDao.selectById(labelId);
        // Objects.equals also covers a null user id from the access-id lookup without throwing.
        if (label != null && Objects.equals(userId, label.getUserId())) {
            label.setName(newName);
            baseDao.update(label);
            // Replaces the cached entry so later cache readers see the new name.
            lableMap.put(label.getId(), label);
            logger.info("method:updateLabel(): 更新标签名称 id:{}, name:{}", label.getId(), newName);
        }

        return ResultMsg.success();
    }


    /**
     * Deletes each listed label with its relations and lowers the label count of every file it was
     * attached to. Labels owned by another user are skipped without error.
     */
    public ResultMsg deleteLabel(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray jsonArray = jsonData.optJSONArray("labelIds");
        if (jsonArray == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        JSONObject result = new JSONObject();
        JSONArray deletedLabels = new JSONArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            // getLong throws a JSONException on a non-numeric element, which aborts the loop after
            // earlier ids were already deleted.
            Long labelId = jsonArray.getLong(i);
            LabelEntity label = baseDao.selectById(labelId);
            if (label != null && !Objects.equals(userId, label.getUserId())) {
                continue;
            }
            JSONObject json = new JSONObject();
            // 直接删除传入Id列表的标签列表
            List<Long> fileIds = labelRelationDao.queryFileIdsByLabelId(labelId);
            // fileIds was read above, before the relations are removed. Afterwards the relation
            // lookup would return nothing and the file counts could not be lowered.
            baseDao.delete(labelId.longValue());
            //将labelRelation中的labelId相关数据删除
            labelRelationDao.delLabelRelationByLabelId(labelId);
            lableMap.remove(labelId);
            // 把file表中这些labelID对应的数量减一
            fileInfoDao.decLabelNumByIds(fileIds);

            json.put("labelId", labelId);
            // Only processed ids are reported. For labelIds [5,7] where 7 belongs to someone else,
            // deleteLabels is [{labelId:5,isDelete:1}].
            json.put("isDelete", 1);
            deletedLabels.put(json);
        }
        result.put("deleteLabels", deletedLabels);

        return ResultMsg.success(result);
    }


    /**
     * Missing pageNo and pageSize become 0, and a missing keyValue stays null so the DAO receives
     * no name filter.
     */
    public ResultMsg findLabel(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        String keyValue = jsonData.optString("keyValue", null);
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        JSONObject json = new JSONObject();

        // 计算组装分页对象
        Long cnt = baseDao.getCountByName(userId, keyValue);
        // With no matches the reply is built without a pager: totalPages 0 and an empty Labels
        // list.
        if (cnt == 0) {
            json.put("totalPages", 0);
            json.put("pageNo", pageNo);
            json.put("Labels", Lists.newArrayList());
            return ResultMsg.success(json);
        }
        Pager pager = baseDao.createPager(pageNo, pageSize);
        // The record count must be set before getPageCount is read. For example, 45 labels with
        // pageSize 20 give 3 pages.
        pager.setRecordCount(cnt.intValue());

        List<Map> list = baseDao.getLabelsContainFileCntByName(pager, userId, keyValue);
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("Labels", list);


        return ResultMsg.success(json);
    }


    /**
     * Attaches one label to many files. A relation is saved, and the file's count raised, only
     * when none exists yet, so repeating a request does not count a file twice.
     */
    public ResultMsg relateLabel2(MsgModel msgModel) {

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long labelId = jsonData.optLong("labelId");

        JSONArray jsonArray = jsonData.optJSONArray("fileIds");
        if (jsonArray == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // optLong yields 0 for a non-numeric element, so such an entry is handled as file id
            // 0.
            long fileId = jsonArray.optLong(i);

            LabelRelationEntity labelRelationEntity = labelRelationDao.select(labelId, fileId);

            if (labelRelationEntity == null) {
                LabelRelationEntity relation = new LabelRelationEntity(labelId, fileId);
                labelRelationDao.save(relation);
                fileInfoDao.incrLabelNum(fileId);
            }
            logger.info("method:relateLabel2():保存关联关系--> labelId:{},fileId:{}", labelId, fileId);
        }

        return ResultMsg.success();
    }

    /**
     * Links every listed label to every listed file, so 2 labels and 3 files give up to 6 new
     * relations. It replies with the names of the listed labels.
     */
    public ResultMsg relateLabel3(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray labelIds = jsonData.optJSONArray("labelIds");

        JSONArray jsonArray = jsonData.optJSONArray("fileIds");
        if (jsonArray == null || labelIds == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Long[] ids = new Long[labelIds.length()];
        for (int j = 0; j < labelIds.length(); j++) {
            // Label ids use getLong, which throws on a bad element, while file ids fall back to 0
            // through optLong.
            Long labelId = labelIds.getLong(j);
            for (int i = 0; i < jsonArray.length(); i++) {
                long fileId = jsonArray.optLong(i);

                LabelRelationEntity labelRelationEntity = labelRelationDao.select(labelId, fileId);

                if (labelRelationEntity == null) {
                    LabelRelationEntity relation = new LabelRelationEntity(labelId, fileId);
                    labelRelationDao.save(relation);
                    fileInfoDao.incrLabelNum(fileId);
                    logger.info("method:relateLabel2():保存关联关系--> labelId:{},fileId:{}", labelId, fileId);
                }
            }

            // Every slot is filled in the order of labelIds, so the name query gets no null
            // entries.
            ids[j] = labelId;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("labelName", baseDao.queryNamesByLabelIds(ids));
        return ResultMsg.success(jsonObject);
    }


    /**
     * Moves the relation rows of the caller's files from oldLabelId to newLabelId in place. The
     * number of relations per file stays the same, so label counts are not touched.
     */
    public ResultMsg moveRelateLabel2(MsgModel msgModel) {

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long oldLabelId = jsonData.optLong("oldLabelId");
        Long newLabelId = jsonData.optLong("newLabelId");
        JSONArray jsonArray = jsonData.optJSONArray("fileIds");
        if (jsonArray == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }

        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!isOwnFile(userId, jsonArray.optLong(i))) {
                continue;
            }
            // A file with no relation to oldLabelId matches no row, and the update changes
            // nothing.
            labelRelationDao.updateProperties(Chain.make("label_id", newLabelId), Cnd.where("label_id", "=", oldLabelId).and("file_id", "=", jsonArray.optLong(i)));
        }
        return ResultMsg.success();
    }


    /**
     * Removes one label from the caller's listed files. Foreign or unknown files are filtered out
     * first, so both the delete and the count decrement run once, as batches over the same id
     * list.
     */
    public ResultMsg delRelateLabel2(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long labelId = jsonData.optLong("labelId");
        JSONArray jsonArray = jsonData.optJSONArray("fileIds");
        if (jsonArray == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }
        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        ArrayList<Long> ids = Lists.newArrayListWithCapacity(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            if (isOwnFile(userId, jsonArray.getLong(i))) {
                ids.add(jsonArray.getLong(i));
            }
        }
        // An empty list would remove every relation of the label.
        if (ids.isEmpty()) {
            return ResultMsg.success();
        }
        ///将labelRelation中的labelId和fileId相关数据删除
        labelRelationDao.delLabelRelationByFileIdAndLabelId(labelId, ids);
        //更新文件信息的关联标签数量-1（单次批量更新）
        fileInfoDao.decLabelNumByIds(ids);

        return ResultMsg.success();
    }


    /**
     * Pages the caller's files under one label with a fixed page size of 16. For example, 40 files
     * give 3 pages.
     */
    public ResultMsg getFilePathForLabel2(MsgModel msgModel) {

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        Long labelId = jsonData.optLong("labelId");
        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        JSONObject json = new JSONObject();

        Long cnt = baseDao.getFileCountByLabelId(labelId, userId);
        // An empty label short-circuits to totalPages 0 and an empty listPath without building a
        // pager.
        if (cnt == 0) {
            json.put("totalPages", 0);
            json.put("pageNo", pageNo);
            json.put("listPath", Lists.newArrayList());
            return ResultMsg.success(json);
        }

        Pager pager = baseDao.createPager(pageNo, 16);
        pager.setRecordCount(cnt.intValue());
        List<Map> list = baseDao.getFilesByLabelId(labelId, userId, pager);
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("listPath", list);

        return ResultMsg.success(json);
    }

    /**
     * For each element, looks up the named public no-arg method on its own class and uses its
     * return value as the key. Later elements overwrite earlier ones with the same key, and a null
     * list gives an empty map. ConcurrentHashMap rejects null, so a null key or element throws
     * NullPointerException.
     */
    public static <X, T> Map<X, T> convertList2Map(List<T> list, String methodName) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Map<X, T> map = new ConcurrentHashMap<>(16);
        if (list == null) {
            return map;
        }
        for (T t : list) {
            Method method = t.getClass().getMethod(methodName);
            // The cast to X is unchecked; a wrong key type fails only where the map's keys are
            // used.
            X key = (X)method.invoke(t);
            map.put(key, t);
        }
        return map;
    }


    /**
     * Returns the labels of one file under Labels. A missing fileId becomes 0 through optLong.
     */
    public ResultMsg getLabelListForFileId(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        Long fileId = jsonData.optLong("fileId");
        List<LabelEntity> list = baseDao.getLabelListForFileId(fileId);
        JSONObject json = new JSONObject();
        json.put("Labels", list);

        return ResultMsg.success(json);
    }


    /**
     * Strips every label from each of the caller's listed files. The count is reset with
     * clearLabelNum rather than decremented, since all of that file's relations are removed.
     */
    public ResultMsg delRelateLabel3(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        JSONArray jsonArray = jsonData.optJSONArray("fileIds");
        if (jsonArray == null) {
            return ResultMsg.message(ResultCode.PARAM_ERROR);
        }

        Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
        for (int i = 0; i < jsonArray.length(); i++) {
            long fileId = jsonArray.optLong(i);
            if (!isOwnFile(userId, fileId)) {
                continue;
            }

            labelRelationDao.delByFileId(fileId);
            fileInfoDao.clearLabelNum(fileId);
        }

        return ResultMsg.success();
    }


    /**
     * A label relation is changed only for the user's own files.
     */
    private boolean isOwnFile(Long userId, long fileId) {
        // An unknown file id counts as not owned, so callers skip it without error.
        FileInfoEntity fileInfo = fileInfoDao.selectById(fileId);
        return fileInfo != null && Objects.equals(userId, fileInfo.getUserId());
    }

    public ResultMsg findLabelFile(MsgModel msgModel) {

        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        int pageNo = jsonData.optInt("pageNo");
        int pageSize = jsonData.optInt("pageSize");
        String keyValue = jsonData.optString("keyValue",null);

        // Unlike the other handlers, labelId is read with getLong, so a missing labelId throws a
        // JSONException instead of becoming 0.
        long labelId = jsonData.getLong("labelId");

        String accessId = msgModel.getAccessId();
        Long userId = AccessIdUserIdManager.getUserId(accessId);

        JSONObject json = new JSONObject();
        List<Map> list;

        // 计算组装分页对象
        Long cnt = baseDao.getFileCount(userId, labelId, keyValue, LabelSearchType.BY_FILE_NAME);

        // The pager is built before the count check and always receives the record count, so
        // totalPages comes from the same pager whether or not any rows matched.
        Pager pager = baseDao.createPager(pageNo, pageSize);
        if (cnt == 0) {
            list = Lists.newArrayList();
        } else {
            list = baseDao.getFiles(userId, pager, labelId, keyValue, LabelSearchType.BY_FILE_NAME);
        }
        pager.setRecordCount(cnt.intValue());
        json.put("totalPages", pager.getPageCount());
        json.put("pageNo", pageNo);
        json.put("listPath", list);

        return ResultMsg.success(json);
    }

}
