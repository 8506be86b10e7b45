/*
 * Renders a URL as a 120 by 120 pixel QR image in the config directory under
 * GlobalConstants.DEVICE_SHARE_IMG_NAME, replacing any earlier image. Failures are logged and
 * reported as false.
 */
package alnenex.pub.common.utils;

import cn.hutool.extra.qrcode.QrCodeUtil;

import alnenex.common.GlobalConstants;
import alnenex.pub.modules.files.common.DirFileInfoUtils;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

/**
 * 二维码
 */
@Slf4j
public class QRCodeUtils {

    /**
     * 把设备分享链接生成二维码图片 config/deviceShare.jpg，失败返回false
     */
    public static boolean generateQRCodeChangeFileOrUrl(String url) {
        File file = new File(DirFileInfoUtils.getConfigDir(), GlobalConstants.DEVICE_SHARE_IMG_NAME);
        try {
            QrCodeUtil.generate(url, 120, 120, file);
            return true;
        } catch (Exception e) {
            log.error("method:generateQRCodeChangeFileOrUrl(): 生成设备二维码错误--> {}", file, e);
            return false;
        }
    }
}
