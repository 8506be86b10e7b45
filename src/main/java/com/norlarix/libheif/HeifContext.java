/*
 * Binds a native HEIF context through JNI. The static block loads libheif_java from the lib folder
 * under the working directory, loading five supporting DLLs first on Windows. Callers read a file
 * or byte array into a context, query image IDs or generate thumbnails, then call release;
 * nativeInst holds the native handle and starts at -1.
 */
package com.norlarix.libheif;

import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeifContext {

	private static final Logger log = LoggerFactory.getLogger(HeifContext.class);

	long nativeInst = -1; // handle to native context
	//load JNI lib
	static {
		String soParentPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator;
		
		final OsInfo osInfo = SystemUtil.getOsInfo();
		// Stays dll on an unsupported OS, so after the error is logged the final load still tries
		// a .dll file.
		String subfix = "dll";
		if (osInfo.isWindows()){
			System.load(soParentPath + "libjpeg-62.dll");
			System.load(soParentPath + "libwinpthread-1.dll");
			System.load(soParentPath + "libgcc_s_seh-1.dll");
			System.load(soParentPath + "libstdc++-6.dll");
			System.load(soParentPath + "liblibde265.dll");
		} else if (osInfo.isLinux()) {
			subfix = "so";
		} else if (osInfo.isMac()) {
			subfix = "dylib";
		} else {
			log.error("method:static initializer(): heif转换平台库不支持");
		}
		
		System.load(soParentPath + "libheif_java." + subfix);
	}

	public static native String getVersion();

	public native void release();
	public native void readFromFile(String filename);
	public native void readFromMemory(byte data[], long size);

	public native int getNumberOfTopLevelImages();
	public native boolean isTopLevelImageID(int id);
	public native int[] getListOfTopLevelImageIDs();
	public native int getPrimaryImageID();
	public native boolean thumbnailToFile(String filename, int maxWidth, int maxHeight);
	public native boolean thumbnailGen(String smallFilename, int smallMaxWidth, String mediumFilename, int mediumMaxWidth);

}
