/*
 * Pairs a mobile-side and a server-side MD5 for each upload task and appends a line comparing them
 * to md5.txt in the working directory. A call with type 0 stores the mobile value. Any other type
 * stores the server value and writes the line, which reads the mobile value, so the mobile call
 * for a task has to come first. The stream and the task map are static and shared by every caller.
 */
package alnenex.pub.netty.handler.upload;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import lombok.Data;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 每次写md5到这个文件
 */
public class FileMd5CompareUtils {

    /**
     * Opened once in append mode, so lines from earlier runs are kept; the same stream serves
     * every writeMd5 call until close.
     */
    private static FileOutputStream fileOutputStream;

    static {
        try {
            String dir = System.getProperty("user.dir");
            // type 为 0 时记录 mobile md5，否则记录 server md5 并把对比结果追加到 md5.txt
            fileOutputStream = new FileOutputStream(dir + "/md5.txt", true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Data
    static class FileMd5Model {
        private String fileName;
        private String taskId;
        private String mobileMd5;
        private String serverMd5;
    }

    /**
     * Keyed by taskId and never cleared, so a task's entry can still be found when its server
     * value arrives.
     */
    static Map<String, FileMd5Model> map;

    static {
        map = new HashMap<>();
    }

    public static void writeMd5(String md5, String taskId, int type, String fileName) {
        try {
            if (StrUtil.isBlank(md5)) return;
            FileMd5Model fileMd5Model = map.get(taskId);
            if (fileMd5Model == null) {
                fileMd5Model = new FileMd5Model();
                // The file name is kept from the first call for a task; names passed on later
                // calls are ignored.
                fileMd5Model.setFileName(fileName);
                fileMd5Model.setTaskId(taskId);
                map.put(taskId, fileMd5Model);
            }
            if (type == 0) {
                fileMd5Model.setMobileMd5(md5);
            } else {
                fileMd5Model.setServerMd5(md5);
                // The match is case-insensitive, e.g. mobile "ab12" and server "AB12" both print
                // as "AB12" with isSame true.
                String content = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss") +
                        "  taskId:" + taskId + "--》mobileMd5:" + fileMd5Model.getMobileMd5().toUpperCase() +
                        "   serverMd5:" + fileMd5Model.getServerMd5().toUpperCase() +
                        "  isSame: " + fileMd5Model.getServerMd5().equalsIgnoreCase(fileMd5Model.getMobileMd5()) + " fileName:" + fileMd5Model.getFileName();

                fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
                fileOutputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        IoUtil.close(fileOutputStream);
    }

}
