package com.norlarix.libheif;

import ch.qos.logback.classic.Logger;

import alnenex.common.GlobalConstants;

import org.slf4j.LoggerFactory;

public class HeifUtils {
	private static final Logger logger = (Logger) LoggerFactory.getLogger(HeifUtils.class);
	
	//heif生成小图
	public static boolean genericSmallForHeif(String sourcePath, String targetPath) {
		boolean isSuc = true;
		HeifContext ctx = new HeifContext();
		try {
			ctx.readFromFile(sourcePath);
			// The medium slot is passed as empty with width 0. The boolean from thumbnailGen is
			// returned as the result, and an exception also makes this return false.
			isSuc = ctx.thumbnailGen(targetPath, GlobalConstants.GEN_SMALL_PIC_WIDTH_200,"",0);
		} catch (Exception e) {
			logger.error("Heif生成小图失败："+sourcePath,e);
			isSuc = false;
		} finally {
			// Runs even when readFromFile throws, so the native context is released on every path.
			ctx.release();
		}
		return isSuc;
	}
	
	//heif生成中图
	public static boolean genericMediumForHeif(String sourcePath, String targetPath) {
		boolean isSuc = true;
		HeifContext ctx = new HeifContext();
		try {
			ctx.readFromFile(sourcePath);
			// Mirror of the small case: here the small slot is left empty with width 0.
			isSuc = ctx.thumbnailGen("",0,targetPath, GlobalConstants.GEN_MEDIUM_PIC_WIDTH_1280);
		} catch (Exception e) {
			logger.error("Heif生成中图失败："+sourcePath,e);
			isSuc = false;
		} finally {
			ctx.release();
			ctx = null;
		}
		return isSuc;
	}

}
