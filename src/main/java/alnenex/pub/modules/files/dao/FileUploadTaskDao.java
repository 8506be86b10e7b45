/*
 * Deletes upload tasks in the background. Each task row is looked up by task_id and removed, then
 * its upload folder is deleted from disk. cancelUploadTask passes the ids of a JSON array one by
 * one to deleteUploadTask, which only queues the work on the shared thread pool and returns before
 * anything is deleted.
 */
package alnenex.pub.modules.files.dao;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseDao;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.entity.FileUploadTaskEntity;

import java.io.File;

import org.json.JSONArray;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class FileUploadTaskDao extends BaseDao<FileUploadTaskEntity> {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileUploadTaskDao.class);

    @Inject
    private DeviceFileSysService deviceFileSysService;

    /**
     * @param ids  <taskId json array>
     * @param accessId
     */

    public void cancelUploadTask(JSONArray ids, String accessId) {

        if (ids != null) {
            int size = ids.length();
            for (int i = 0; i < size; i++) {
                // optString yields an empty string for a missing or null entry, which the
                // background job then skips as blank.
                String taskId = ids.optString(i);

                try {

                    deleteUploadTask(taskId);

                } catch (Exception e) {
                    // Only failures while queueing end up here, since the job logs its own errors.
                    logger.error("异常出错", e);
                }
            }
        }
    }


    public void deleteUploadTask(final String taskId) {


        ThreadPoolManager.threadPool.execute(() -> {

            try {
                //delete upload task record


                if (!StrUtil.isNotBlank(taskId)) return;

                FileUploadTaskEntity task = selectByTaskId(taskId);

                if (task == null) return;

                // The row is removed before the folder is resolved, so a task whose disk cannot be
                // found still loses its record and only the folder stays.
                delete(task.getId());

                //delete task folder
                String taskDir = null;

                if (task.isExternal()) {
                    //get external disk sys info , now use path as disk serial id

                    DeviceFileSysEntity fsEntity = deviceFileSysService.getExternalFs(task.getExternalPath());

                    // The external path is tried first as an external file system and then as any
                    // known file system.
                    if (fsEntity == null) {
                        fsEntity = deviceFileSysService.getFs(task.getExternalPath());
                    }
                    if (fsEntity != null) {
                        taskDir = fsEntity.getRootPath() + FileUtils.UPLOADPATH + task.getTaskId();
                    }

                } else {
                    taskDir = FileUtils.getRootDir(task.getDiskSerial()) + FileUtils.UPLOADPATH + taskId;
                }
                if (taskDir != null) {
                    File directory = new File(taskDir);
                    FileUtil.del(directory);
                } else {
                    // No matching file system was found for an external task, so nothing on disk
                    // is touched.
                    logger.info("method:deleteUploadTask(): 上传任务目录不存在：taskId: {}", task.getTaskId());
                }

            } catch (Exception e) {
                logger.error("清除任务上传任务异常出错", e);
            }
        });

    }






    public FileUploadTaskEntity selectByTaskId(String taskId) {
        return selectByCnd(Cnd.where("task_id", "=", taskId));
    }

}
