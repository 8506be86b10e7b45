/*
 * Loads a key-value file at <dir>/config/userinfo.cfg into one static Properties object, copies
 * two of its keys into static fields, and writes single-key edits back to the same file. All state
 * is static and shared across the process. readAlnenexCfg or createCfgFile must succeed first.
 * loadConfig records the path that updateProperties and removeProperties write to, and fills the
 * properties that getProperty and reloadProperties read.
 */
package alnenex.common.utils;

import cn.hutool.core.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class UserInfoPropertyHelper {

    /**
     * properties key字段名称
     */
    public interface FieldsName {
        /**
         * Keys read by parsePropertiesFromFile. The constant names differ from the stored key
         * text: temp_diskpath holds the key "temppath".
         */
        String default_diskpath = "maindiskpath";
        String temp_diskpath = "temppath";
    }

    /**
     * loadConfig sets this before it opens the file, so it holds the last path tried even when
     * loading failed.
     */
    public static String cumeboxprofilepath;

    public static String maindiskpath;

    public static String temppath;

    /**
     * load is called on this same object each time without clearing it, so keys from an earlier
     * load stay unless the new file sets them again.
     */
    private static Properties alnenexProps = new OrderedProperties();

    /**
     * 重新解析已加载的配置字段
     */
    public static void reloadProperties() {
        // Reads only the in-memory properties, not the file on disk, so it picks up values set
        // through updateProperties or removeProperties.
        parsePropertiesFromFile();
    }

    /**
     * 解析配置文件加载映射字段
     */
    private static void parsePropertiesFromFile() {
        // A key missing from the properties leaves the field null.
        maindiskpath = alnenexProps.getProperty(FieldsName.default_diskpath);
        temppath = alnenexProps.getProperty(FieldsName.temp_diskpath);
    }

    /**
     * 尝试加载用户配置文件
     */
    public static boolean readAlnenexCfg(String configFilePath) {
        // For "/opt/app" on a system whose separator is "/", this gives
        // "/opt/app/config/userinfo.cfg".
        String filePath = configFilePath + File.separator + "config" + File.separator + "userinfo.cfg";
        log.info("method:readAlnenexCfg(): 加载配置文件目录--》 {}", filePath);
        File file = new File(filePath);
        // 配置文件不存在
        if (!file.exists()) {
            log.error("异常出错找不到用户配置文件，请确认配置文件路径是否正确");
            return false;
        }

        // 配置文件加载失败
        if (!loadConfig(filePath)) {
            log.error("异常出错加载用户配置文件，请确认配置文件路径是否正确");
            return false;
        }
        parsePropertiesFromFile();
        return true;
    }

    /**
     * 创建配置文件
     */
    public static boolean createCfgFile(String configFilePath) {
        String filePath = configFilePath + File.separator + "config" + File.separator + "userinfo.cfg";
        File file = new File(filePath);
        // Returns false when the file already exists, so true means it was newly created and then
        // loaded while still empty. A missing config directory makes createNewFile throw, which is
        // logged and returns false.
        if (!file.exists()) {
            boolean isSuccess;
            try {
                isSuccess = file.createNewFile();
                if (!isSuccess) {
                    return false;
                }
                return loadConfig(filePath);
            } catch (IOException e) {
                log.error("method:createCfgFile():创建配置文件--> {}", e);
                return false;
            }
        }
        return false;
    }

    /**
     * java加载配置文件
     */
    private static boolean loadConfig(String filePath) {
        FileInputStream inStream = null;
        cumeboxprofilepath = filePath;
        try {
            inStream = new FileInputStream(filePath);
            alnenexProps.load(inStream);
            return true;
        } catch (IOException e) {
            log.error("method:loadConfig(): 加载配置文件错误--> {}", e.getMessage());
            return false;
        } finally {
            IoUtil.close(inStream);
        }
    }

    /**
     * 更新配置文件字段属性
     */
    public static void updateProperties(String keyname, String keyvalue) {
        OutputStream fos = null;
        try {
            // store rewrites the whole file from every in-memory entry, not only the changed key.
            // An IOException is logged and not reported to the caller.
            fos = new FileOutputStream(cumeboxprofilepath);
            alnenexProps.setProperty(keyname, keyvalue);
            alnenexProps.store(fos, "Update '" + keyname + "' value");
        } catch (IOException e) {
            log.error("method:updateProperties(): 属性更新错误--> {}", e);
        } finally {
            IoUtil.close(fos);
        }
    }

    /**
     * 根据属性名称获取映射值
     */
    public static String getProperty(String keyname) {
        return alnenexProps.getProperty(keyname);
    }

    /**
     * 删除配置文件中的字段属性
     */
    public static void removeProperties(String key) {
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(cumeboxprofilepath);
            alnenexProps.remove(key);
            alnenexProps.store(fos, "del '" + key + "' value");
        } catch (IOException e) {
            log.error("method:removeProperties(): 属性删除错误--> {}", e);
        } finally {
            IoUtil.close(fos);
        }
    }
}
