package alnenex.pub.netty.handler.upload;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadBeanManager {
    private static final Logger log = LoggerFactory.getLogger(UploadBeanManager.class);
    /**
     * At most one helper per taskId.
     */
    private static Map<String, NettyUploadHelper> cacheMap = Maps.newConcurrentMap();

    /**
     * 按taskId缓存上传对象；同一任务已有上传对象时，先停止其写线程再替换
     */
    public static void addUploadBean(NettyUploadHelper utils) {
        // An earlier helper for the same task is stopped before it is replaced, so two flush
        // threads never stay registered under one key.
        String taskId = utils.getTaskId();
        NettyUploadHelper existing = cacheMap.get(taskId);
        if (existing != null) {//如果上传任务正在执行，则停止移除
            existing.stopSyncThread();
            log.info("method:addUploadBean(): \u4e0a\u4f20\u4efb\u52a1\u6b63\u5728\u6267\u884c--> {}\uff0c\u505c\u6b62\u5e76\u79fb\u9664", taskId);
        }
        cacheMap.put(taskId, utils);
    }

    /**
     * Removes the helper only while it is the one kept for its task; the flush thread's own finally
     * block calls this, so a helper that replaced it stays.
     */
    public static void delUploadBean(NettyUploadHelper utils) {
        cacheMap.remove(utils.getTaskId(), utils);
    }

    public static void delUploadBean(String taskId) {
        NettyUploadHelper existing = cacheMap.get(taskId);
        if (existing != null) {//如果上传任务正在执行，则停止移除
            existing.stopSyncThread();
            log.info("method:addUploadBean(): \u4e0a\u4f20\u4efb\u52a1\u6b63\u5728\u6267\u884c--> {}\uff0c\u505c\u6b62\u5e76\u79fb\u9664", taskId);
        }
        cacheMap.remove(taskId);
    }
}
