/*
 * Reads a license key from config under the working directory and keeps its text only if it passes
 * a length check. loadLicense reads the file and passes the text to parseLicense, which stores it
 * in licenseSn only when the private verify accepts it. The public verify re-checks the stored
 * value, so it returns false until a load has succeeded. Read errors are printed and leave
 * licenseSn as it was.
 */
package alnenex.pub.vo;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import lombok.Data;

import org.slf4j.LoggerFactory;

@Data
public class LicenseVerify {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(LicenseVerify.class);

    /**
     * license路径
     */
    private String licensePath = System.getProperty("user.dir") + File.separator + "config" + File.separator + "license.key";
    /**
     * license内容
     */
    private String licenseSn;
    /**
     * 发证日期
     */
    private Date issuedTime;
    /**
     * 失效日期
     */
    private Date expiryTime;
    /**
     * license的长度
     */
    private final int licenseLen = 196;
    /**
     * 校验是否成功
     */
    private boolean isVerifySuccess = false;

    /**
     * 获取证书信息
     */
    public void loadLicense() {
        FileInputStream is = null;
        try {
            is = new FileInputStream(licensePath);
            // The whole file is taken as the available byte count and decoded with the platform
            // default charset.
            int len = is.available();
            byte[] bytes = new byte[len];
            is.read(bytes);
            String license = new String(bytes);
            parseLicense(license);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs even when reading fails; IoUtil.close also accepts the null left when the file
            // cannot be opened.
            IoUtil.close(is);
        }
    }

    /**
     * 解析证书
     * @param licenseSn
     * @return
     */
    private boolean parseLicense(String licenseSn) {
        //校验不通过返回false
        if(!verify(licenseSn)) {
            return false;
        }
        // Only accepted text replaces licenseSn, so a rejected file keeps any earlier value.
        this.licenseSn = licenseSn;
        return true;
    }

    /**
     * 校验证书是否成功
     * @return
     */
    public boolean verify(){
        return verify(licenseSn);

    }

    /**
     * 校验证书
     * @param licenseSn
     * @return
     */
    private boolean verify(String licenseSn) {
        if(StrUtil.isBlank(licenseSn)) {
            return false;
        }
        // Only length is checked: a 196-character key passes, while 195 or 197 characters fail.
        if(licenseSn.length() != licenseLen) {
            return false;
        }
        return true;
    }


}
