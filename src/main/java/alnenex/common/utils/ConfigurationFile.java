/*
 * Reads and writes single keys in the [General] group of an INI file under the working directory.
 * Both methods are synchronized on the class, so calls made through it never overlap.
 */
package alnenex.common.utils;

import alnenex.common.GlobalConstants;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.setting.Setting;

import java.io.File;

/**
 * 安装配置文件(config/install.ini)中[General]组的读写
 */
public class ConfigurationFile {

    private static final String GROUP = "General";

    private static File iniFile() {
        return FileUtil.file(System.getProperty("user.dir"), GlobalConstants.CONFIG_FILE_DIR, GlobalConstants.INSTALL_FILE_NAME);
    }

    public static synchronized String readGeneralValue(String key) {
        File file = iniFile();
        if (!file.exists()) {
            // A missing file yields null and is not created.
            return null;
        }
        return new Setting(file, CharsetUtil.CHARSET_UTF_8, false).getByGroup(key, GROUP);
    }

    public static synchronized void writeGeneralValue(String key, String value) {
        // touch creates the file and its parent directories when they are absent, so the first
        // write produces the file.
        File file = FileUtil.touch(iniFile());
        Setting setting = new Setting(file, CharsetUtil.CHARSET_UTF_8, false);
        setting.setByGroup(key, GROUP, value);
        setting.store(file.getAbsolutePath());
    }
}
