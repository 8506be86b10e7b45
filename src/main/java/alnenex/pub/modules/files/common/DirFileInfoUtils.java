/*
 * Builds storage paths and resolves name collisions for personal and public file records. Path
 * helpers append FileUtils constants to a disk root chosen by a disk key or serial. concatPath and
 * concatIdsPathEndWithSeparator join segments with the platform separator and underpin the
 * name-path and id-path builders. Collision helpers check a candidate name against FileInfoDao or
 * PubFileInfoDao (genNewFileName checks the file system) and retry with "(1)", "(2)" and so on
 * until one is free. Tree queries turn a directory id into an ids path ending in a separator and
 * fetch the rows under it.
 */
package alnenex.pub.modules.files.common;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.enums.FileType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.CumeAssertUtils;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.DirInfoRecycleDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.entity.DirInfoEntity;
import alnenex.pub.modules.files.entity.DirInfoRecycleEntity;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.files.service.DirInfoService;
import alnenex.pub.modules.files.service.FileInfoRecycleService;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.files.vo.PIdDiskKeyModel;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * 名称公共方法
 *
 */
@IocBean
public class DirFileInfoUtils {

	/**
	 * The cast to the logback Logger only succeeds when logback is the SLF4J binding; with another
	 * binding class initialisation fails with a ClassCastException.
	 */
	private static final Logger logger = (Logger) LoggerFactory.getLogger(DirFileInfoUtils.class);

	@Inject
	private DirInfoDao dirInfoDao;
	@Inject
	private DirInfoService dirInfoService;
	@Inject
	private DirInfoRecycleDao dirInfoRecycleDao;
	/**
	 * Used by delAllFsData to start the recycle cleanup task after the file-system roots have been
	 * moved.
	 */
	@Inject
	private FileInfoRecycleService fileInfoRecycleService;
	@Inject
	private FileInfoDao fileInfoDao;

	@Inject
	private PubFileInfoDao pubFileInfoDao;

	/**
	 * 获取配置文件目录
	 * @return
	 */
	public static String getConfigDir(){
		// Resolved against the JVM working directory, so a process started in "/opt/app" gets
		// "/opt/app/config" on Unix.
		return System.getProperty("user.dir") + File.separator + "config";
	}

	/**
	 * 获取level(相对路径中有多少级目录) 最小为1
	 * @param relativePath
	 * @return
	 */
	public int getRelativePathLevel(String relativePath){
		int dirLevel = 0;
		// Blank input or a lone separator counts as level 1. Otherwise the larger of the '/' count
		// and the '\' count, plus one, is used: "/a/b" gives 2+1 = 3 and "a" gives 0+1 = 1. The
		// counts are not summed, so the mixed path "a/b\c" gives max(1,1)+1 = 2.
		if( StrUtil.isBlank(relativePath) || "/".equals(relativePath) || "\\".equals(relativePath) ){
			dirLevel = 1;
		} else {
			int slashCount = StrUtil.count(relativePath, "/");
			int backslashCount = StrUtil.count(relativePath, "\\");
			dirLevel = (slashCount > backslashCount ? slashCount : backslashCount);
			if( dirLevel == 0 ){
				dirLevel ++;
			}else{
				dirLevel ++;
			}
		}

		return dirLevel;
	}

	/**
	 * 获取文件/文件夹绝对路径
	 *
	 * @param fileInfo
	 * @return
	 */
	public String getAbsolutePath(BaseFileInfoEntity fileInfo) {
		// Assert.notNull throws IllegalArgumentException for null; the stored real path is
		// returned without touching the disk.
		Assert.notNull(fileInfo);
		return fileInfo.getRealPath();
	}

	/**
	 * Blank input and existing directories come back unchanged. For anything else, everything from
	 * the last dot in the whole path onward is replaced with FILE_NAME_SURF, so "/x/a.txt" becomes
	 * "/x/a" + FILE_NAME_SURF.
	 */
	public String getAbsolutePath(String filePath){
		if( StrUtil.isBlank(filePath)){
			return filePath;
		}

		File file = new File(filePath);
		if( file.isDirectory()){
			return filePath;
		} else {
			return filePath.substring(0, filePath.lastIndexOf(".")) + FileUtils.FILE_NAME_SURF;
		}
	}

	/**
	 * 获取用户保险箱根路径
	 *
	 * @param userId
	 * @param diskSerialKey
	 * @return
	 */
	public String getSafetyBoxRootPath(Long userId, Integer diskSerialKey) {
		// The disk root, the SAFETYBOX constant and the user id are joined with no separator added
		// here, so any separators must come from the constants. The recycle, store, samba and temp
		// builders below follow the same pattern.
		return FileUtils.getRootDir(diskSerialKey) + FileUtils.SAFETYBOX + userId;
	}

	/**
	 * 获取用户回收站根路径
	 *
	 * @param userId
	 * @param diskSerialKey
	 * @return
	 */
	public String getRecycleRootPath(Long userId, Integer diskSerialKey) {
		return FileUtils.getRootDir(diskSerialKey) + FileUtils.RECOVERY + userId;
	}


	/**
	 * 回收站真实路径
	 *
	 * @param fileInfo
	 * @return
	 */
	public String getRecycleFilePath(FileInfoRecycleEntity fileInfo) {
		Assert.notNull(fileInfo);
		return fileInfo.getRealPath();
	}

	/**
	 * 获取用户文件根目录
	 *
	 * @param userId
	 * @param diskSerialSn
	 * @return
	 */
	public String getUserStoreRootPath(Long userId, Integer diskSerialSn) {
		return FileUtils.getRootDir(diskSerialSn) + FileUtils.STORE + userId;
	}

	/**
	 * 获取用户文件根目录
	 *
	 * @param userId
	 * @param diskSerialSn
	 * @return
	 */
	public String getUserStoreRootPath(Long userId, String diskSerialSn) {
		return FileUtils.getRootDir(diskSerialSn) + FileUtils.STORE + userId;
	}

	/**
	 * 设置rootdir
	 *
	 * @param dirId
	 * @return
	 */
	public Long getOrSetRootDirId(Long dirId) {
		// Null and non-positive ids collapse to 0, which getRelativePathEndWithSeparator treats as
		// the root directory.
		if (dirId == null || dirId.longValue() <= 0) {
			dirId = 0L;
		}
		return dirId;

	}

	/**
	 * 获取联系人备份文件路径
	 *
	 * @param userId
	 * @return
	 */
	public String getContactBakRootPath(Long userId) {
		// The root is resolved for an empty serial, so this path does not depend on a disk key.
		return FileUtils.getRootDir("") + FileUtils.CONTACTPATH + userId;
	}

	/**
	 * 检验文件名是否重复，重复就返回新name,
	 *
	 * @param name
	 * @param isFile
	 * @param targetParentId
	 * @param targetDiskKey
	 * @param userId
	 * @param oriRealName
	 * @return
	 */
	public FileNameModel getOrGenStoreName(String name, int isFile, Long targetParentId, Integer targetDiskKey, Long userId, String oriRealName, boolean isSafety) {
		// Any isFile other than 1 is handled as a directory. The search starts at index 0, so an
		// unused name is returned as given, and both fields of the model receive the same name.
		// oriRealName is not read.
		FileNameModel nameDTO;
		if (isFile == 1) {
			String showName = genFileShowName(name, targetParentId, targetDiskKey, userId, 0, isSafety);
			nameDTO = new FileNameModel(showName, showName);
		} else {
			String showName = genDirShowName(name, targetParentId, targetDiskKey, userId, 0, isSafety);
			nameDTO = new FileNameModel(showName, showName);
		}
		return nameDTO;
	}

	/**
	 * Same as getOrGenStoreName, but uniqueness is checked per group and parent in the public
	 * table instead of per user, disk and safe-box flag.
	 */
	public FileNameModel getOrGenPubName(String name, int isFile, Long targetParentId, Long groupId) {
		FileNameModel nameDTO;
		if (isFile == 1) {
			String showName = genFileShowName(name, targetParentId, groupId, 0);
			nameDTO = new FileNameModel(showName, showName);
		} else {
			String showName = genDirShowName(name, targetParentId, groupId, 0);
			nameDTO = new FileNameModel(showName, showName);
		}
		return nameDTO;
	}

	/**
	 * dirInfo 重名时重命名
	 *
	 * @param
	 * @return
	 */
	private String genDirShowName(String name, Long parentId, Long groupId, int index) {
		// Index 0 tries the name unchanged, and later calls append "(index)" to the whole name.
		// Each attempt runs one selectByParam query and one recursive call, so k taken names cost
		// k+1 queries and stack frames.
		String tmpName;
		if (index == 0) {
			tmpName = name;
		} else {
			tmpName = name + "(" + index + ")";
		}

		BaseFileInfoEntity exist = pubFileInfoDao.selectByParam(groupId, parentId, tmpName);
		if (exist == null) {// 说明不重复
			return tmpName;
		}
		index++;
		return genDirShowName(name, parentId, groupId, index);
	}

	/**
	 * Personal variant of the directory renamer. The lookup is also scoped by diskKey and
	 * isSafety, so the same name may exist once inside and once outside the safe box.
	 */
	private String genDirShowName(String name, Long parentId, Integer diskKey, Long userId, int index, boolean isSafety) {
		String tmpName;
		if (index == 0) {
			tmpName = name;
		} else {
			tmpName = name + "(" + index + ")";
		}
		FileInfoEntity exist = fileInfoDao.selectByParam(userId, parentId, tmpName, diskKey, isSafety);

		if (exist == null) {//说明不重复
			return tmpName;
		}
		index += 1;
		return genDirShowName(name, parentId, diskKey, userId, index, isSafety);

	}


	/**
	 * fileInfo 保存重命名
	 *
	 * @param name     原文件名
	 * @param parentId
	 * @param groupId
	 * @param index
	 * @return
	 */
	private String genFileShowName(String name, Long parentId, Long groupId, int index) {
		String tmpName;
		if (index == 0) {
			tmpName = name;
		} else {
			// The suffix goes between main name and extension: "report.pdf" at index 2 becomes
			// "report(2).pdf", and "README" with no extension becomes "README(2)". The dot is only
			// re-added when extName is non-empty.
			tmpName = FileNameUtil.mainName(name) + "(" + index + ")" + (StrUtil.isEmpty(FileNameUtil.extName(name)) ? "" : ".") + FileNameUtil.extName(name);
		}

		BaseFileInfoEntity exist = pubFileInfoDao.selectByParam(groupId, parentId, tmpName);
		if (exist == null) {
			return tmpName;
		}
		index++;
		return genFileShowName(name, parentId, groupId, index);
	}

	/**
	 * Personal variant of the file renamer, with the same suffix rule and the user/disk/safe-box
	 * scoped lookup used for directories.
	 */
	private String genFileShowName(String name, Long parentId, Integer diskKey, Long userId, int index, boolean isSafety) {
		String tmpName;
		// 默认
		if (index == 0) {
			tmpName = name;
		} else {
			tmpName = FileNameUtil.mainName(name) + "(" + index + ")" + (StrUtil.isEmpty(FileNameUtil.extName(name)) ? "" : ".") + FileNameUtil.extName(name);
		}
		FileInfoEntity exist = fileInfoDao.selectByParam(userId, parentId, tmpName, diskKey, isSafety);

		if (exist == null) {//说明不重复
			return tmpName;
		}
		index += 1;
		return genFileShowName(name, parentId, diskKey, userId, index, isSafety);

	}


	/**
	 * 生成不重复的文件名
	 *
	 * @param parentPath
	 * @param name
	 * @param index
	 * @param isFile
	 * @return
	 */
	public String genNewFileName(String parentPath, String name, int index, Boolean isFile) {
		// Unlike the database-backed renamers, this one probes the real file system under
		// parentPath and returns only the free name, not the full path.
		String path;
		if (index == 0) {
			path = concatPath(parentPath, name);
		} else {
			// isFile is unboxed here and at the return, so it must be non-null once a collision
			// has pushed index above 0.
			if (isFile) {
				String extDot = StrUtil.isEmpty(FileNameUtil.extName(name)) ? "" : ".";
				path = concatPath(parentPath, FileNameUtil.mainName(name) + "(" + index + ")" + extDot + FileNameUtil.extName(name));
			} else {
				path = concatPath(parentPath, name + "(" + index + ")");
			}
		}

		// File.exists is also true for a directory, so a file candidate collides with a same-named
		// folder and vice versa.
		boolean exists = new File(path).exists();

		logger.info("method:genNewFileName(): 文件路径是否存在---> {}:{}", path, exists);
		if (exists) {
			// 如果存在，则追加序号
			int nextIdx = index + 1;
			return genNewFileName(parentPath, name, nextIdx, isFile);
		} else {
			// The returned name is rebuilt the same way as the probed candidate. With "/d/a.txt"
			// and "/d/a(1).txt" present, parentPath "/d" and name "a.txt" yield "a(2).txt".
			String idxStr = (index == 0 ? "" : ("(" + index + ")"));
			String dot = StrUtil.isEmpty(FileNameUtil.extName(name)) ? "" : ".";
			return (index == 0 || !isFile.booleanValue()) ? name + idxStr : FileNameUtil.mainName(name) + idxStr + dot + FileNameUtil.extName(name);
		}
	}


	/**
	 * 获取文档对应类型
	 *
	 * @param docType
	 * @return
	 */
	public static Integer getDocType(String docType) {
		// Maps the UI labels to FileUtils document codes. null, "全部" (all) and any unrecognised
		// label all return null.
		if (docType == null) {
			return null;
		}
		switch (docType) {
			case "全部":
				return null;
			case "DOC":
				return FileUtils.DOC;
			case "XLS":
				return FileUtils.XLS;
			case "PPT":
				return FileUtils.PPT;
			case "PDF":
				return FileUtils.PDF;
			case "压缩包":
				return FileUtils.ZIP;
			case "电子书":
				return FileUtils.EBOOK;
			default:
		}
		return null;
	}

	/**
	 * 获取文件类型
	 *
	 * @param type
	 * @return
	 */
	public static Integer getFileType(String type) {
		// There is no null guard, so a null type makes the String switch throw
		// NullPointerException; unknown labels return null.
		switch (type) {
			case "音乐":
				return FileType.MUSIC.getType();
			case "视频":
				return FileType.VIDEO.getType();
			case "图片":
				return FileType.PIC.getType();
			default:
		}
		return null;
	}

	/**
	 * 文件上传地址
	 *
	 * @param diskKey
	 * @return
	 */
	public String getUploadDir(Integer diskKey) {
		// The upload directory is the disk root resolved by DiskInfoUtils plus UPLOADPATH, with no
		// existence check.
		String rootPath = DiskInfoUtils.getRootByDiskKey(diskKey);
		return rootPath + FileUtils.UPLOADPATH;
	}

	/**
	 * 获取文件小图路径
	 *
	 * @return
	 */
	public String getSmallPicPath(Long fileId, Integer fileCategory) {
		// Thumbnails always sit under the default root, whatever disk holds the file. Category 0
		// gives "<id>.jpg", category 1 gives "pub_<id>.jpg" (fileId 42 gives "pub_42.jpg"), so ids
		// from the two tables do not share a file name. Other categories return null, and a null
		// category throws on unboxing in the switch.
		String smallPath = null;
		switch (fileCategory) {
			case 0:
				smallPath = FileUtils.getDefaultRootDir() + FileUtils.SMALL_THUMB_PATH + fileId + ".jpg";
				break;
			case 1:
				smallPath = FileUtils.getDefaultRootDir() + FileUtils.SMALL_THUMB_PATH + "pub_" + fileId + ".jpg";
				break;
			default:
				break;
		}

		return smallPath;
	}

	/**
	 * 获取文件中图路径
	 *
	 * @return
	 */
	public String getMediumPicPath(Long fileId, Integer fileCategory) {
		// Same naming scheme as getSmallPicPath, under MEDIUM_THUMB_PATH.
		String smallPath = null;
		switch (fileCategory) {
			case 0:
				smallPath = FileUtils.getDefaultRootDir() + FileUtils.MEDIUM_THUMB_PATH + fileId + ".jpg";
				break;
			case 1:
				smallPath = FileUtils.getDefaultRootDir() + FileUtils.MEDIUM_THUMB_PATH + "pub_" + fileId + ".jpg";
				break;
			default:
				break;
		}

		return smallPath;
	}

	/**
	 * 切换文件系统  保存之前的数据
	 */
	public boolean delAllFsData() {
		// StringBuffer lets the lambda append through an effectively final reference. Each
		// recorded recycle path is followed by a comma.
		StringBuffer recycleSB = new StringBuffer();
		DeviceFileSysService.getFileSysList().stream().forEach(elem -> {
			String rootDir = FileUtils.getRootDir(elem.getDiskSerial());
			File file = new File(rootDir);
			// The recycle target is a sibling of each root: the root's parent directory plus
			// RECYCLE.
			String recyclePath = file.getParent() + FileUtils.RECYCLE;
			try {
				File dest = new File(recyclePath);
				if (dest.exists()) {
					// If the target exists, RECYCLE plus two random characters is appended once;
					// the new name is not checked again.
					recyclePath += FileUtils.RECYCLE + RandomUtil.randomString(2);
				}
				// The path is recorded before the move, so it is kept in the property even if the
				// move then fails.
				recycleSB.append(recyclePath).append(",");
				FileUtil.move(file, new File(recyclePath), true);
			} catch (Exception e) {
				logger.error("method:moveAllData(): {}", e);
				try {
					// Fallback when the move throws: the root directory is force-deleted, and a
					// failed delete is only printed. The method still returns true.
					org.apache.commons.io.FileUtils.forceDelete(file);
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}

		});

		// The stored value has a trailing comma, for example "p1,p2,"; with no file systems it is
		// an empty string.
		PropertyHelper.updateProperties("recycle_path", recycleSB.toString());
		logger.info("method:delAllFsData(): {}", recycleSB.toString());
		// 启动清空回收数据的任务
		fileInfoRecycleService.deleteRecycleTask();
		return true;
	}


	/**
	 * 获取目标文件夹路径
	 *
	 * @param dirId
	 * @param fileCategoryEnums
	 * @return
	 */
	public String getRelativePathEndWithSeparator(Long dirId, FileCategoryEnums fileCategoryEnums) {
		// dirId is unboxed for the comparison, so null throws. Both the root id and a missing row
		// yield the bare separator. A row with parentPath "/a" and name "b" yields "/a/b/" on
		// Unix.
		if (dirId == 0) {
			return File.separator;
		}
		BaseFileInfoEntity dirInfoEntity = null;
		// Categories other than PERSONAL and PUBLIC leave the entity null and so fall back to the
		// separator.
		switch (fileCategoryEnums) {
			case PERSONAL:
				dirInfoEntity = dirInfoDao.selectById(dirId);
				break;
			case PUBLIC:
				dirInfoEntity = pubFileInfoDao.selectById(dirId);
				break;
		}
		if (dirInfoEntity == null) {
			return File.separator;
		}
		String path = concatPath(dirInfoEntity.getParentPath(), dirInfoEntity.getName()) + File.separator;

		return path;
	}

	/**
	 * 获取目标文件夹id路径
	 *
	 * @param parentId
	 * @param fileCategoryEnums
	 * @return
	 */
	public String getParentIdsPathEndWithSeparator(Long parentId, FileCategoryEnums fileCategoryEnums) {
		// The result is the parent's stored ids path plus its own id and a trailing separator:
		// "/3/" and id 7 give "/3/7/".
		if (parentId <= 0) {
			return File.separator;
		}
		BaseFileInfoEntity dirInfoEntity = null;
		switch (fileCategoryEnums) {
			case PERSONAL:
				dirInfoEntity = dirInfoDao.selectById(parentId);
				break;
			case PUBLIC:
				dirInfoEntity = pubFileInfoDao.selectById(parentId);
				break;
			default:
		}
		if (dirInfoEntity == null) {
			return File.separator;
		}
		String path = concatIdsPathEndWithSeparator(dirInfoEntity.getParentIdsPath(), dirInfoEntity.getId());

		return path;
	}


	/**
	 * 获取某个目录下所有子目录id
	 *
	 * @param dirId       父目录ID
	 * @param includeSelf 是否包含自身ID
	 * @param userId      用户ID
	 * @param isSafety    是否为保险箱
	 * @return
	 */
	public List<Long> queryAllSubDirInfoIds(Long dirId, Boolean includeSelf, Long userId, Boolean isSafety, Integer diskKey) {
		List<Long> subList;
		// 查询全部的
		if (dirId <= 0) {
			boolean includeFile = false;
			subList = dirInfoDao.queryAllSubDirInfoIds(File.separator, includeFile, diskKey, userId, isSafety);
		} else { // 查询指定目录下的
			String path = getRelativePathEndWithSeparator(dirId, FileCategoryEnums.PERSONAL);
			boolean includeFile = false;
			// The directory row must exist; a null result fails on getDiskKey.
			DirInfoEntity dirInfoEntity = dirInfoDao.selectById(dirId);
			subList = dirInfoDao.queryAllSubDirInfoIds(path, includeFile, dirInfoEntity.getDiskKey(), userId, isSafety);
		}

		if (includeSelf) {
			// The id is appended even when it is 0 or negative.
			subList.add(dirId);
		}
		return subList;
	}

	/**
	 * 获取某个目录下所有子目录和文件
	 *
	 * @param dirId
	 * @param fileCategoryEnums
	 * @return
	 */
	public List<BaseFileInfoEntity> queryAllSubInfoList(Long dirId, FileCategoryEnums fileCategoryEnums) {
		BaseFileInfoEntity dirInfoEntity = null;
		switch (fileCategoryEnums) {
			case PERSONAL:
				dirInfoEntity = dirInfoDao.selectById(dirId);
				break;
			case PUBLIC:
				dirInfoEntity = pubFileInfoDao.selectById(dirId);
				break;
		}
		// A missing directory is reported through CumeAssertUtils with DATA_ERROR; the empty list
		// is returned only if that call returns.
		if (dirInfoEntity == null) {
			logger.error("method:queryAllSubInfoListOfRecycle(): 目录信息不存在：dirId:{}", dirId);
			CumeAssertUtils.isTrue(false, ResultCode.DATA_ERROR);
			return new ArrayList<>(0);
		}
		// The directory's own ids path, for example "/3/7/", is the key used to look up the
		// entries beneath it.
		String parentIdsPath = concatIdsPathEndWithSeparator(dirInfoEntity.getParentIdsPath(), dirId);

		List<BaseFileInfoEntity> subList = null;
		switch (fileCategoryEnums) {
			case PERSONAL:
				// map(e -> e) only widens the element type so the DAO entity list can be collected
				// as List<BaseFileInfoEntity>. An unlisted category leaves the result null.
				subList = dirInfoDao.querySubInfoByIdsPath(parentIdsPath).stream().map(e -> e).collect(Collectors.toList());
				break;
			case PUBLIC:
				subList = pubFileInfoDao.querySubInfoByIdsPath(parentIdsPath).stream().map(e -> e).collect(Collectors.toList());
				break;
		}


		return subList;

	}

	/**
	 * 获取某个回收站目录下所有子目录和文件
	 *
	 * @param dirId      目录ID
	 * @param deleteTime 删除时间
	 * @return
	 */
	public List<DirInfoRecycleEntity> queryAllSubInfoListOfRecycle(Long dirId, Long deleteTime) {
		// Unlike queryAllSubInfoList, a missing recycle row is only logged and gives an empty
		// list. deleteTime is passed through to the DAO query.
		DirInfoRecycleEntity info = dirInfoRecycleDao.selectById(dirId);
		if (info == null) {
			logger.error("method:queryAllSubInfoListOfRecycle(): 目录信息不存在：dirId:{}", dirId);
			return new ArrayList<>(0);
		}
		String idsPath = concatIdsPathEndWithSeparator(info.getParentIdsPath(), dirId);
		return dirInfoRecycleDao.querySubInfoByIdsPath(idsPath, deleteTime);
	}


	public String getDefaultUserRootPath(Long userId) {
		// The user id is appended straight after the store path, with no separator added here.
		return getDefaultStoreRootPath() + userId;
	}

	public String getDefaultStoreRootPath() {
		return FileUtils.getDefaultRootDir() + FileUtils.STORE;
	}

	/**
	 * 获取samba在磁盘中根目录所在位置
	 *
	 * @param serialKey
	 * @return
	 */
	public String getSambaRootPath(Integer serialKey) {
		return getSambaRootPathWithoutSep(serialKey) + File.separator;
	}

	/**
	 * 获取samba在磁盘中根目录所在位置(不带结尾分隔符)
	 *
	 * @param serialKey
	 * @return
	 */
	public String getSambaRootPathWithoutSep(Integer serialKey) {
		return FileUtils.getRootDir(serialKey) + FileUtils.SAMBAPATH;
	}

	/**
	 * 获取断点续传文件临时存放目录
	 *
	 * @param serialKey
	 * @return
	 */
	public String getTmpDir(Integer serialKey) {
		return FileUtils.getRootDir(serialKey) + FileUtils.TEMP_FILE_DIR;
	}


	/**
	 * 获取绝对路径, 使用系统分隔符
	 *
	 * @param parentPath
	 * @param fileName
	 * @return
	 */
	public String concatPath(String parentPath, String fileName) {
		// On Unix: ("/a/", "b") gives "/a/b", ("/a", "b") gives "/a/b", and ("/a", "/") or ("/a/",
		// "/") gives "/a/". Only File.separator is recognised, so on Windows a "/" is treated as
		// ordinary text. A null argument throws.
		if (parentPath.endsWith(File.separator)) {
			if (fileName.equals(File.separator)) {
				return parentPath;
			}
			return parentPath.concat(fileName);
		}
		if (fileName.equals(File.separator)) {
			return parentPath.concat(File.separator);
		}
		return parentPath.concat(File.separator).concat(fileName);
	}

	/**
	 * ("/3/", 7) and ("/3", 7) both give "/3/7/"; an empty parent ids path gives "/7/" on Unix.
	 */
	public String concatIdsPathEndWithSeparator(String parentIdsPath, Long id) {
		if (parentIdsPath.endsWith(File.separator)) {
			return parentIdsPath.concat(id.toString()).concat(File.separator);
		}
		return parentIdsPath.concat(File.separator).concat(id.toString()).concat(File.separator);
	}


	/**
	 * 查询个人文件名称是否存在
	 *
	 * @param userId
	 * @param diskKey
	 * @param parentId
	 * @param fileName
	 * @param isSafety
	 * @return
	 */
	public boolean isFileExistOfPersonal(Long userId, Integer diskKey, Long parentId, String fileName, boolean isSafety) {
		// The name check is scoped by user, disk, parent and safe-box flag, matching the personal
		// renamers.
		return dirInfoDao.isExist(userId, diskKey, parentId, fileName, isSafety);
	}

	/**
	 * 查询公共文件名称是否存在
	 *
	 * @param groupId
	 * @param parentId
	 * @param fileName
	 * @return
	 */
	public boolean isFileExistOfPub(Long groupId, Long parentId, String fileName) {
		return pubFileInfoDao.isExist(groupId, parentId, fileName);
	}

	/**
	 * 获取父id 和磁盘key
	 *
	 * @param parentId
	 * @param diskSerial
	 * @return
	 */
	public PIdDiskKeyModel getPidDiskKey(Long parentId, String diskSerial) {
		// For the root case the disk key comes from the serial via toOldHash; a blank serial is
		// logged and replaced by the default disk key.
		if (parentId == null || parentId <= 0) {
			Integer diskKey;
			if (StrUtil.isBlank(diskSerial)) {
				logger.error("method:getPidDiskKey(): 磁盘序列号为空，取默认");
				diskKey = DiskInfoUtils.getDefaultDiskKey();
			} else {
				diskKey = DiskInfoUtils.toOldHash(diskSerial);
			}

			return new PIdDiskKeyModel(0L, diskKey);
		} else {
			// 当节点(pid)存在时,根据pid查询对应磁盘diskKey
			DirInfoEntity dirInfoEntity = dirInfoDao.selectById(parentId);
			CumeAssertUtils.notNull(dirInfoEntity, "目标目录已删除", ResultCode.FILE_NO_EXIST_ERROR.getCode());
			Integer diskKey = dirInfoEntity.getDiskKey();
			return new PIdDiskKeyModel(parentId, diskKey);
		}

	}


	/**
	 * 纠正parentId
	 *
	 * @return
	 */
	public Long correntParentId(Long parentId) {
		// 0 and positive ids are kept; null and negative ids become 0, the root.
		return parentId != null && parentId >= 0 ? parentId : 0L;
	}

	/**
	 * 获取最新版本下载存放的地址
	 */
	public String getVSUpdateDownDir() {
		// The directory under the working directory is passed to FileUtils.initDirectory before
		// its path is returned.
		String tmpDir = System.getProperty("user.dir") + File.separator + "download";
		FileUtils.initDirectory(tmpDir);
		return tmpDir;
	}

	/**
	 * 获取公共云根目录
	 *
	 * @param diskKey
	 * @return
	 */
	public String getPubRootPath(Integer diskKey) {
		String rootPath = DiskInfoUtils.getRootByDiskKey(diskKey);
		// An unknown disk key yields a null root, which is reported with PARAM_ERROR and the
		// message "磁盘不存在" (disk does not exist).
		CumeAssertUtils.notNull(rootPath, "磁盘不存在", ResultCode.PARAM_ERROR.getCode());
		return rootPath.concat(FileUtils.PUB);
	}
}
