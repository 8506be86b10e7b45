/*
 * Loads a platform-specific native library from the lib folder under the working directory when
 * the class is first initialised, and exposes one native method taking a source and a destination
 * path. On an unsupported OS nothing is loaded, so calling WXImgTran then fails with
 * UnsatisfiedLinkError.
 */
package cc.cume.utilso;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import java.io.File;

import org.slf4j.LoggerFactory;

public class CMUtilSo {
	
	private static final Logger logger = (Logger) LoggerFactory.getLogger(CMUtilSo.class);

	static {
		OsInfo osInfo = SystemUtil.getOsInfo();
		String soPath = null;
		if (osInfo.isWindows()) {
			soPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "CMUtilSo.dll";
		} else if (osInfo.isLinux()) {
			soPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "CMUtilSo.so";
		} else if (osInfo.isMac()) {
			soPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "libCMUtilSo.dylib";
		} else {
			logger.error("method:static initializer(): 微信传文件转换库平台不支持");
		}
		
		if (StrUtil.isNotBlank(soPath)) {
			System.load(soPath);
		}
	}
	
	public native void WXImgTran(String srcPath, String dstPath);
	
}
