/*
 * Keeps each user's file records in the database matched to the files on disk, and answers client
 * queries about them. Uploads enter through handFileRecord. It finds or creates the parent folder
 * chain, then either overwrites an existing record's file or moves the temporary file to a storage
 * path and records it through addFile. The overwrite path backs up the old file, moves the new one
 * in and refreshes its properties. addFile and onlySaveFileInfo fill in size, MIME type, file type
 * and capture time, save the row, may write an action record, and start thumbnail or MD5 work. The
 * query methods parse the JSON in a MsgModel, map the access id to a user, count matches and then
 * page through the DAO.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.google.common.collect.Lists;

import alnenex.common.GlobalConstants;
import alnenex.common.base.BasePage;
import alnenex.common.base.BaseService;
import alnenex.common.enums.FileType;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.MimeUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.ThumbUtils;
import alnenex.pub.common.utils.URLBase64CoderBC;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.StorageFileUtils;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.dao.FileInfoRecycleDao;
import alnenex.pub.modules.files.entity.FileInfoEntity;
import alnenex.pub.modules.files.entity.FileInfoRecycleEntity;
import alnenex.pub.modules.files.entity.ShareRelationEntity;
import alnenex.pub.modules.files.vo.FileNameModel;
import alnenex.pub.modules.files.vo.UsbMovingModel;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Nutz IoC bean. baseDao is the FileInfoDao supplied through BaseService, and
 * every row read or written here goes through it.
 */
@IocBean
public class FileInfoService extends BaseService<FileInfoDao, FileInfoEntity> {

	/**
	 * The cast to the Logback Logger only succeeds when Logback is the SLF4J binding at runtime.
	 */
	private static final Logger logger =
			(Logger) LoggerFactory.getLogger(FileInfoService.class);

	@Inject
	private DirInfoService dirService;
	@Inject
	private ShareRelationService shareRelationService;
	@Inject
	private LabelRelationService labelRelationService;
	@Inject
	private FileInfoRecycleService recycleService;
	@Inject
	private DirInfoDao dirInfoDao;
	@Inject
	private UserDao userDao;
	@Inject
	private FileInfoRecycleDao fileInfoRecycleDao;
	@Inject
	private DirFileInfoUtils dirFileInfoUtils;
	@Inject
	private SafetyBoxService safetyBoxService;
	@Inject
	private CacheManager cacheManager;
	@Inject
	private StorageFileUtils storageFileUtils;
	@Inject
	private ActionRecordService actionRecordService;
	@Inject
	private DirInfoService dirInfoService;
	/**
	 * Receives each record after addFile saves it and after a file rename, so the path_back data
	 * follows the stored names.
	 */
	@Inject
	private StorageFilePathBackUtils storageFilePathBackUtils;

	/**
	 * 更新文件属性
	 */
	public void updateProperties(FileInfoEntity fileInfo, int oriSystem, boolean collect,
			String fileMd5, long timeStamp, long dateTaken) {
		// Recomputes size, MIME type and file type from whatever is now at the record's absolute
		// path, so it must run after the new content is in place. Any failure is logged and
		// swallowed, so callers cannot tell whether the row was updated.
		try {
			logger.info("method:updateProperties(): 更新文件属性 file_id:{}", fileInfo.getId());
			String filePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
			File file = new File(filePath);
			// File.length() returns 0 when the path does not exist, so a missing file gives a zero
			// size rather than an error. The raw byte count is also stored in fileLen below.
			fileInfo.setSize(FileUtils.FormatFileSize(file.length()));
			fileInfo.setMineType(MimeUtils.getMimeType(fileInfo.getName()));
			fileInfo.setOriSystem(oriSystem);
			fileInfo.setIsFile(1);
			fileInfo.setDiskStatus(true);
			fileInfo.setFileType(FileUtils.getFileTypeByName(fileInfo.getName()));
			fileInfo.setIsCollect(collect ? 1 : 0);
			fileInfo.setFileLen(file.length());

			// A capture time at or below CORRECT_TIME_STAND counts as unset and is replaced by the
			// current time. Unlike addFile, no EXIF lookup is tried here.
			if (dateTaken > GlobalConstants.CORRECT_TIME_STAND) {
				fileInfo.setOriDateTime(dateTaken);
			} else {
				fileInfo.setOriDateTime(System.currentTimeMillis());
			}

			fileInfo.setUpdateDate(System.currentTimeMillis());
			// Updates the existing row selected by the id already on fileInfo. The entity passed
			// to the thumbnail task below carries the same refreshed fields.
			this.baseDao.update(fileInfo);
			ThumbUtils.createThumbAndMd5Task(filePath, fileInfo);
		} catch (Exception e) {
			logger.error("更新文件属性异常出错", e);
		}
	}

	/**
	 * Overload with no preset file id and no share time. isPri becomes 1 or 0 and must be
	 * non-null, because it is unboxed.
	 */
	public FileInfoEntity addFile(Integer actionType, Integer dtype, int oriSystem, boolean collect,
			String fileMd5, long timeStamp, long dateTaken, Boolean isPri, Long userId, Long dirId,
			String fileName, boolean isSafetyBox, Integer diskKey,
			String fileRealName, String realPath) {
		return addFile(actionType, dtype, null, oriSystem, collect,
				fileMd5, timeStamp, dateTaken, isPri?1:0, userId, dirId,
				fileName, isSafetyBox, diskKey, 
				fileRealName, null,realPath);
	}

	/**
	 * 特化的 addFile：只把已有文件的信息存入数据库，不移动文件本身，并复制缩略图
	 */
	public FileInfoEntity onlySaveFileInfo(BaseFileInfoEntity baseInfo,Long targetDirId
			,Integer targetDiskKey,String realPath,String name,Long userId,Integer dtype,Integer actionType){
		// Copies the descriptive fields from baseInfo instead of reading the disk, so size, type
		// and capture time describe the source record. The new row is always private, not
		// collected, outside the safety box and marked oriSystem 1.
		FileInfoEntity fileInfo = new FileInfoEntity();
		fileInfo.setMineType(baseInfo.getMineType());
		fileInfo.setFileMd5(baseInfo.getFileMd5());
		fileInfo.setFileLen(baseInfo.getFileLen());
		fileInfo.setSize(baseInfo.getSize());
		fileInfo.setFileType(baseInfo.getFileType());
		fileInfo.setFileDocType(baseInfo.getFileDocType());
		fileInfo.setVideoTime(baseInfo.getVideoTime());
		fileInfo.setOriDateTime(baseInfo.getOriDateTime());
		fileInfo.setDtype(dtype);
		fileInfo.setRealPath(realPath);
		fileInfo.setRealName(FileNameUtil.getName(realPath));
		fileInfo.setName(name);
		fileInfo.setActionType(actionType);
		// Both parent paths are resolved from targetDirId as personal-category folders and end
		// with a separator, in the same form addFile uses.
		fileInfo.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(targetDirId, FileCategoryEnums.PERSONAL));
		fileInfo.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(targetDirId, FileCategoryEnums.PERSONAL));
		fileInfo.setUserId(userId);
		fileInfo.setParentId(targetDirId);
		fileInfo.setIsFile(1);
		fileInfo.setIsPri(1);
		fileInfo.setSafetyType(0);
		fileInfo.setIsCollect(0);
		fileInfo.setLabelNum(0);
		fileInfo.setDiskKey(targetDiskKey);
		fileInfo.setDiskStatus(true);
		long createDate = System.currentTimeMillis();
		fileInfo.setCreateDate(createDate);
		fileInfo.setUpdateDate(createDate);
		fileInfo.setOriSystem(1);
		// save assigns the new id. The action record and the thumbnail destination paths below
		// depend on that id, so this must come first.
		this.baseDao.save(fileInfo);
		// Adds the copied byte length to the target user's stored usage total.
		userDao.updateAddFileSize(userId, baseInfo.getFileLen());
		if (actionType != null) {
			// mix is 1 for pictures and videos and 2 for everything else. For example, a fileType
			// equal to FileType.VIDEO's integer gives 1, and a document gives 2.
			Integer mix = FileType.PIC.getIntegerType().equals(fileInfo.getFileType())|| FileType.VIDEO.getIntegerType().equals(fileInfo.getFileType()) ? 1: 2;
			actionRecordService.generateActionRecord(fileInfo.getId(), fileInfo.getCreateDate(),
					fileInfo.getUserId(), dtype, actionType, null, mix);
		}
		// Only pictures and videos carry thumbnails. Source paths come from the base record's id
		// and category, and destinations use the new id with category 0, so the new record gets
		// its own copies without regenerating them.
		if (FileType.PIC.getType() == fileInfo.getFileType()
				|| fileInfo.getFileType() == FileType.VIDEO.getType()) {
			//小图
			String srcSmallPicPath = dirFileInfoUtils.getSmallPicPath(baseInfo.getId(), baseInfo.getFileCategory());
			// A blank path or a missing source thumbnail skips the copy, and no thumbnail is
			// generated here in its place.
			if(StrUtil.isNotBlank(srcSmallPicPath) && new File(srcSmallPicPath).exists()) {
				String destSmallPicPath = dirFileInfoUtils.getSmallPicPath(fileInfo.getId(), 0);
				FileUtils.nioCopy(new File(srcSmallPicPath), new File(destSmallPicPath));
			}
			//中图
			String srcMiddlePicPath = dirFileInfoUtils.getMediumPicPath(baseInfo.getId(), baseInfo.getFileCategory());
			if(StrUtil.isNotBlank(srcMiddlePicPath) && new File(srcMiddlePicPath).exists()) {
				String destMiddlePicPath = dirFileInfoUtils.getMediumPicPath(fileInfo.getId(), 0);
				FileUtils.nioCopy(new File(srcMiddlePicPath), new File(destMiddlePicPath));
			}
		}
		
		return fileInfo;
	}

	/**
	 * If the user already has a file with that name in the same folder, disk and safety-box scope,
	 * returns that record unchanged. Otherwise builds, saves and returns a new one. Returns null
	 * if a step throws before the save, because exceptions are logged and swallowed. A non-null
	 * fileId becomes the new row's id.
	 */
	public FileInfoEntity addFile(Integer actionType, Integer dtype, Long fileId, int oriSystem, boolean collect, String fileMd5,
			long timeStamp, long dateTaken, Integer isPri, Long userId, Long dirId,
			String fileName, boolean isSafetyBox, Integer diskKey,
			String fileRealName, Long shareTime,String realPath) {
		FileInfoEntity save = null;
		try {
			// A missing folder id is mapped to the root folder id before the duplicate check, so
			// the check and the saved row use the same parent.
			dirId = dirFileInfoUtils.getOrSetRootDirId(dirId);
			// 检查数据库中父文件夹id下有无同名文件
			FileInfoEntity fileInfo = this.baseDao.selectByParam(userId, dirId, fileName, diskKey, isSafetyBox);
			// 如果存在
			if (fileInfo != null) {
				logger.info("已经保存：id:{},name:{}", fileInfo.getId() ,fileName);
				return fileInfo;
			}
			fileInfo = new FileInfoEntity();
			fileInfo.setRealPath(realPath);
			fileInfo.setParentPath(dirFileInfoUtils.getRelativePathEndWithSeparator(dirId,FileCategoryEnums.PERSONAL));
			fileInfo.setParentIdsPath(dirFileInfoUtils.getParentIdsPathEndWithSeparator(dirId,FileCategoryEnums.PERSONAL));
			fileInfo.setUserId(userId);
			fileInfo.setName(fileName);
			fileInfo.setShareTime(shareTime);
			fileInfo.setDtype(dtype);
			fileInfo.setActionType(actionType);
			boolean isGenActionRecord = true;
			int safetyType;
			// Safety-box files get safetyType 1 when dirId is 0 or less and 2 inside a subfolder;
			// for example, dirId 15 gives 2. They never produce an action record.
			if (isSafetyBox) {
				safetyType = dirId>0?2:1;
				isGenActionRecord = false;
			}else {
				safetyType = 0;
			}
			fileInfo.setSafetyType(safetyType);
			fileInfo.setParentId(dirId);
			fileInfo.setDiskKey(diskKey);
			fileInfo.setDiskStatus(true);
			// When no stored name is given, the last segment of realPath is used; a realPath
			// ending in /a/b/x.jpg gives x.jpg.
			if (StrUtil.isBlank(fileRealName)) {
				fileRealName = FileNameUtil.getName(realPath);
			}
			fileInfo.setRealName(fileRealName);
			// The absolute path is derived from the fields set above, so real path, disk key and
			// real name must be filled before this line. The file must already be at that location
			// for the size and EXIF reads to see it.
			String filePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
			File file = new File(filePath);
			fileInfo.setSize(FileUtils.FormatFileSize(file.length()));
			fileInfo.setMineType(MimeUtils.getMimeType(fileName));
			fileInfo.setOriSystem(oriSystem);
			fileInfo.setIsPri(isPri);
			fileInfo.setIsCollect(collect?1:0);
			fileInfo.setFileLen(file.length());
			fileInfo.setIsFile(1);
			fileInfo.setFileType(FileUtils.getFileTypeByName(fileName));
			long curtime = System.currentTimeMillis();
			// Only for pictures without a usable capture time: EXIF DateTimeOriginal is read, and
			// the current time is used when the directory or tag is absent or the read fails.
			// Other file types keep the dateTaken passed in, even when it is below the threshold.
			if (dateTaken < GlobalConstants.CORRECT_TIME_STAND
					&& fileInfo.getFileType() == FileType.PIC.getType()) {
				try {
					Metadata metadata = ImageMetadataReader.readMetadata(file);
					Directory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
					if (exif != null) {
						Date date = FileUtils.getPicOriDate(exif, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
						if (date != null) {
							dateTaken = date.getTime();
						}else {
							dateTaken = curtime;
						}
					} else {
						dateTaken = curtime;
					}
				} catch (Exception e) {
					logger.error("method:saveFilePathInfo(): 获取图片原始时间错误 {}", e.getStackTrace());
					dateTaken = curtime;
				}
			}
			fileInfo.setOriDateTime(dateTaken);
			// Only documents get a document subtype, taken from the extension of the display name.
			if (fileInfo.getFileType() == FileType.DOCUMENT.getType()) {
				fileInfo.setFileDocType(FileUtils.getFileDocTypeByExt(fileInfo.getName()));
			}
			// 没有动态类型时不生成动态
			if (actionType == null) {
				isGenActionRecord = false;
			}
			if (isGenActionRecord) {
				// A missing dtype defaults to 0 only on the action-record path. It is set on the
				// entity too, so the row and the action record agree.
				if (dtype == null) {
					dtype = 0;
					fileInfo.setDtype(dtype);
				}
				save = saveOrUpdateFile(fileId, fileInfo);
				// A failed action record is only logged. The saved file row is kept and still
				// returned.
				try {
					Integer mix = FileType.PIC.getIntegerType().equals(save.getFileType())
							|| FileType.VIDEO.getIntegerType().equals(save.getFileType())? 1: 2;
					actionRecordService.generateActionRecord(save.getId(), save.getCreateDate(),
							fileInfo.getUserId(), dtype, actionType, null, mix);
				} catch (Exception e) {
					logger.error("动态保存失败",e);
				}
			}else {
				save = saveOrUpdateFile(fileId, fileInfo);
			}
			logger.info("保存到数据库");
			// Registers the saved row in the path_back data. save must be non-null here; otherwise
			// the outer catch turns the error into a null return.
			storageFilePathBackUtils.addInitInfo(save);
			// Queues thumbnail and MD5 work when the row has an id, either preset as fileId or
			// assigned by the insert.
			if (fileId != null || save.getId() != null) {
				ThumbUtils.createThumbAndMd5Task(filePath, fileInfo);
			}
		} catch (Exception e) {
			logger.error("method:addFile(): 保存文件信息记录异常--> {}", e);
		}
		// Either the new row or null. addFileRecord treats null as failure.
		return save;
	}

	/**
	 * 保存或更新
	 */
	private FileInfoEntity saveOrUpdateFile(Long fileId, FileInfoEntity fileInfo) {
		// With no id, the DAO inserts and assigns one. With an id, it is set on the entity and
		// saveIgnoreId stores the row, so callers can choose the id.
		if (fileId == null) {
			fileInfo = this.baseDao.save(fileInfo);
		} else {
			fileInfo.setId(fileId);
			fileInfo = this.baseDao.saveIgnoreId(fileInfo);
		}
		return fileInfo;
	}

	public String getAbsolutePathByFileInfo(FileInfoEntity fileInfo) {
		return dirFileInfoUtils.getAbsolutePath(fileInfo);
	}
	
	/**
	 * Overload with no preset file id and no share time. isPri becomes 1 or 0 and must be
	 * non-null.
	 */
	public void handFileRecord(Integer actionType,Integer dtype, int coverFile, int oriSystem, boolean collect,
			 String fileMd5,
			long dateTaken, boolean isPri, Long userId, Long dirId, String fileName, boolean isSafetyBox,
			String diskSerial,
			String tmpFilePath,String taskParentPath) throws Exception {
		handFileRecord(actionType,dtype,null, coverFile, oriSystem, collect,
				 fileMd5,
				dateTaken, isPri?1:0, userId, dirId, fileName, isSafetyBox,
				diskSerial, tmpFilePath,taskParentPath,null);
	}

	/**
	 * 操作 文件的逻辑居多，包括创建文件夹，最重要的是覆盖操作
	 * @param diskSerial disk_info 分区字段
	 * @throws Exception
	 */
	public void handFileRecord(Integer actionType,Integer dtype,Long fileId, int coverFile, Integer oriSystem, boolean collect,
			String fileMd5,
			long dateTaken, Integer isPri, Long userId, Long dirId, String fileName, boolean isSafetyBox,
			String diskSerial, String tmpFilePath,String taskParentPath,Long shareTime) throws Exception {
		
		// dirId is first looked up as a row in this table. If it is not found, the folder chain in
		// taskParentPath is created on the disk derived from diskSerial. If it is found, the disk
		// key and safety-box flag come from that folder and override the isSafetyBox argument.
		// Every exception is logged and rethrown wrapped in a new Exception.
		try {
			// 检查数据库中是否存有该文件夹
			FileInfoEntity dirInfo = this.baseDao.selectById(dirId);
			int diskKey;
			int isFile  = 1;
			if (dirInfo == null) {
				// toOldHash turns the partition serial into the integer disk key used by the
				// lookups and the stored rows.
				diskKey = DiskInfoUtils.toOldHash(diskSerial);
				dirId = genParentDir(taskParentPath, diskKey, userId, isSafetyBox);
			}else {
				diskKey = dirInfo.getDiskKey();
				// 是否是保险箱目录
				isSafetyBox = dirInfo.getSafetyType() != 0;
			}
			// A null origin system defaults to 1 before it is passed on as an int.
			oriSystem = oriSystem==null?1:oriSystem;
			// 覆盖文件
			if (coverFile == 1) {
				// 查询是否存在原文件
				FileInfoEntity fileInfo = this.baseDao.selectByParam(userId, dirId, fileName, diskKey, isSafetyBox);
				// 原文件是目录
				if (fileInfo != null && fileInfo.getIsFile() == 0) {
					// Refuses to overwrite when the same name belongs to a folder. This is thrown
					// inside the try, so the caller receives it wrapped.
					throw new Exception("已存在同名文件夹，不能直接覆盖");
				}
				// 原文件是文件
				else if (fileInfo != null && fileInfo.getIsFile() == 1) {
					// 更新记录
					updateFileRecord(oriSystem, collect, fileMd5, dateTaken, tmpFilePath, fileInfo);
					// The existing row keeps its id, name and location; only the content and the
					// derived properties change, and no action record is written.
					return;
				}
				// 原文件在数据库不存在则与不覆盖流程一样
				else {
					// parentPath is passed as null. The storage location comes from the disk key,
					// user and capture time instead.
					addFileRecord(actionType,dtype,fileId, oriSystem, collect, 
							fileMd5, dateTaken, isPri, userId, dirId, fileName, isSafetyBox,
							tmpFilePath, diskKey, isFile,null,shareTime);
				}
			}
			// 不覆盖
			else {
				// 直接新增
				addFileRecord(actionType,dtype,fileId, oriSystem, collect, 
						fileMd5, dateTaken, isPri, userId, dirId, fileName, isSafetyBox,
						tmpFilePath, diskKey, isFile,null,shareTime);
			}
		} catch (Exception e) {
			logger.error("上传文件失败", e);
			throw new Exception(e);
		}
	}

	/**
	 * Walks the relative path one segment at a time. Each folder is looked up by user, current
	 * parent path, name, disk and safety flag, and created if absent; returns the last folder's
	 * id. For example, /photos/2020/ with neither folder present creates photos under parent 0 as
	 * a root, then 2020 under photos, and returns 2020's id. Null or a lone separator returns 0.
	 */
	public Long genParentDir(String parentPath, int diskKey, Long userId, boolean isSafetyBox) {
		// 如果父文件夹相对路径为空则父id为0
		if (parentPath == null || File.separator.equals(parentPath)) {
			return 0L;
		}
		// windows 路径分隔符是反斜杠，split 时需要转义
		String sp = SystemUtil.getOsInfo().isWindows()?"\\\\": File.separator;
		// 新建文件夹不存在,则依次创建文件夹
		String[] pArr = parentPath.split(sp);
		// tmpPath is the parent path for the next segment. It starts as the separator and grows by
		// each segment plus a trailing separator, e.g. / then /photos/.
		StringBuilder tmpPath = new StringBuilder(File.separator);
		// 记录临时的父id
		Long tmpPid = 0L;
		Integer safetyType = isSafetyBox ? 1 : 0;
		for (String p : pArr) {
			// Blank segments from leading, doubled or trailing separators are skipped and leave
			// tmpPath and tmpPid unchanged.
			if (StrUtil.isBlank(p)) {
				continue;
			}
			FileInfoEntity exist = this.baseDao.selectByParam(userId, tmpPath.toString(), p, diskKey, isSafetyBox);
			if (exist == null) {
				// isRoot holds only while no folder has been passed yet. In the safety box, that
				// first folder gets safetyType 1 and deeper ones 2.
				boolean isRoot = tmpPid == 0;
				if (isSafetyBox)
					safetyType = isRoot ? 1 : 2;
				// 保存文件夹
				exist = this.dirInfoService.saveDir(p, tmpPid, safetyType , 1, isRoot, userId, diskKey);
			}
			tmpPath.append(p).append(File.separator);
			tmpPid = exist.getId();
		}
		return tmpPid;
	}

	/**
	 * Gets a display name from getOrGenStoreName, picks a storage path from disk key, user and
	 * capture time, and moves or copies the temporary file there. Only after the file is in place
	 * is it recorded. A failed move or a null save throws.
	 */
	private void addFileRecord(Integer actionType,Integer dtype, Long fileId, int oriSystem, boolean collect, 
			String fileMd5, long dateTaken,
			Integer isPri, Long userId, Long dirId, String fileName, boolean isSafetyBox,
			String tmpFilePath, int diskKey, int isFile, String parentPath,Long shareTime) throws Exception {
		FileNameModel nameModel = dirFileInfoUtils.getOrGenStoreName(fileName, isFile, dirId, diskKey, userId, null,
				isSafetyBox);
		// The storage path is the file's final location. Its last segment becomes the stored real
		// name passed to addFile.
		String realPath = storageFileUtils.getStoragePath(diskKey,userId,dateTaken);
		// 移动或复制临时文件到存储路径
		boolean move = FileUtils.moveOrCopy(tmpFilePath, realPath);
		if (move) {
			// 保存文件信息记录
			FileInfoEntity saved = addFile(actionType,dtype,fileId, oriSystem, collect, fileMd5, 0, dateTaken, isPri, userId, dirId,
					nameModel.getShowName(), isSafetyBox, diskKey,
					FileNameUtil.getName(realPath),shareTime,realPath);
			// A null result means no row was saved. The file already moved stays at realPath.
			if (saved == null) {
				throw new Exception("保存文件信息记录异常");
			}
		}else {
			logger.error("临时文件移动异常,移动临时文件到目录失败");
			throw new Exception("临时文件移动异常");
		}
	}

	/**
	 * Replaces the content of an existing record's file. The old file is renamed to a .bak sibling
	 * and the new file moved in. The backup is then deleted on success or renamed back on failure.
	 */
	private void updateFileRecord(int oriSystem, boolean collect, String fileMd5, long dateTaken,
			String tmpFilePath, FileInfoEntity fileInfo) throws Exception {
		// 文件绝对路径
		String destPath = dirFileInfoUtils.getAbsolutePath(fileInfo);
		// 备份原文件
		File destFile = new File(destPath);
		File bakFile = new File(destPath + ".bak");
		// Removes any leftover backup from an earlier attempt, so the rename below has a free
		// target.
		FileUtil.del(bakFile);
		// A missing original counts as backed up. A failed rename, for example because the file is
		// held open, stops before anything changes.
		boolean isDel = !destFile.exists() || destFile.renameTo(bakFile);
		if (!isDel) {
			throw new Exception("原文件正在使用，无法覆盖");
		}
		boolean isSuccess = FileUtils.moveOrCopy(tmpFilePath, destPath);
		if (isSuccess) {
			// The backup is removed only after the move succeeds. Properties are then recalculated
			// from the new file, with timeStamp passed as 0.
			FileUtil.del(bakFile);
			// 更新文件属性
			updateProperties(fileInfo, oriSystem, collect, fileMd5, 0, dateTaken);
		} else {
			// 恢复原文件
			if (bakFile.exists()) {
				FileUtil.del(destFile);
				bakFile.renameTo(destFile);
			}
			throw new Exception("临时文件移动异常");
		}
	}

	/**
	 * Works in two modes. When findType is present, it runs a flat keyword search over one file
	 * type, counted and then paged. Otherwise it fetches a page of distinct dates and, for each
	 * date, that date's files.
	 */
	public ResultMsg findFileForTypeOfFile(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String type = jsonData.optString("className");
		String accessId = msgModel.getAccessId();
		Long userId = AccessIdUserIdManager.getUserId(accessId);
		int pageNo = jsonData.optInt("pageNo");
		int pageSize = jsonData.optInt("pageSize");
		int dateType = jsonData.optInt("dateType", 1);
		Boolean isSort = jsonData.optBoolean("isSort", false);
		Integer condition = jsonData.has("condition")?jsonData.getInt("condition"):null;
		// The collect filter is true only for the literal className 最爱. Null means collected and
		// uncollected files alike.
		Boolean isCollect = "最爱".equals(type)?true:null;
		String keyValue = jsonData.optString("keyValue", null);
		Integer searchType = jsonData.has("findType")?jsonData.optInt("findType"):null;
		Pager pager = this.baseDao.createPager(pageNo, pageSize);
		JSONObject json = new JSONObject();
		if (searchType != null) {
			type = jsonData.optString("type");
			Integer fileType = DirFileInfoUtils.getFileType(type);
			// isCollect 是否收藏 null 时则为 所有
			Long cnt = this.baseDao.getFilesCount(keyValue,null,userId,fileType,null,
					true,searchType,null,null,null,condition,null);
			// No matches returns a bare success, without the fileNum, totalPages and listPath
			// fields.
			if (cnt == 0) {
				return ResultMsg.success();
			}
			pager.setRecordCount(cnt.intValue());
			// 排序 true 为降序
			List<Map> list = this.baseDao.getFiles(userId,keyValue,null,dateType,fileType,null,true,searchType,null,null,condition,pager);
			json.put("fileNum", cnt);
			json.put("totalPages", pager.getPageCount());
			json.put("pageNo", pageNo);
			json.put("listPath", list);
			return ResultMsg.success(json);
		} else {
			Integer fileType = DirFileInfoUtils.getFileType(type);
			// In this mode the pager pages the list of dates, and totalPages below is set from the
			// number of dates returned.
			List<String> date = this.baseDao.getFileDates(userId, fileType,condition, dateType, isCollect, isSort, pager);
			// A second pager with the same page number and size limits each date's file list, so
			// files within every date are paged the same way as the dates.
			Pager pager2 = this.baseDao.createPager(pageNo, pageSize);
			List list = Lists.newArrayList();
			for (String elem : date) {
				List<Map> fileList = this.baseDao.getFilesByDates(userId, fileType,condition, dateType, isCollect, elem, isSort, pager2);
				JSONObject sub = new JSONObject();
				sub.put("fileNum", fileList.size());
				sub.put("list", fileList);
				list.add(sub);
			}
			pager.setRecordCount(date.size());
			json.put("totalPages", pager.getPageCount());
			json.put("listPath", list);
			return ResultMsg.success(json);
		}
	}

	/**
	 * Lists documents, optionally filtered by keyword and document subtype. An empty result still
	 * returns the full response shape, with totalPages 1.
	 */
	public ResultMsg findFileForTypeOfDoc(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		int pageNo = jsonData.optInt("pageNo");
		String keyValue = jsonData.optString("keyValue", null);
		String docType = jsonData.optString("docType", null);
		boolean isSort = jsonData.optBoolean("isSort", false);
		int dateType = jsonData.optInt("dateType", 1);

		String accessId = msgModel.getAccessId();
		Long userId = AccessIdUserIdManager.getUserId(accessId);
		JSONObject json = new JSONObject();
		// isCollect 是否收藏 null 时则为 所有
		Integer docTypeValue = DirFileInfoUtils.getDocType(docType);
		Long cnt = this.baseDao.getFilesCount(keyValue, docTypeValue, userId, FileType.DOCUMENT.getType(), null, true, null,null,null);
		if (cnt == 0) {
			json.put("fileNum", 0);
			json.put("totalPages", 1);
			json.put("pageNo", pageNo);
			json.put("listPath", Lists.newArrayList());
			return ResultMsg.success(json);
		}
		// This pager uses the DAO's default page size, since the request's pageSize is never read
		// here.
		Pager pager = this.baseDao.createPager(pageNo);
		pager.setRecordCount(cnt.intValue());
		// 排序 true 为降序
		List<Map> list = this.baseDao.getFiles(userId, keyValue, docTypeValue, dateType, FileType.DOCUMENT.getType(),null, true, null,null, pager, isSort);
		json.put("fileNum", cnt);
		json.put("totalPages", pager.getPageCount());
		json.put("pageNo", pageNo);
		json.put("listPath", list);
		return ResultMsg.success(json);
	}

	/**
	 * Lists the user's collected files of every type, filtered by keyword and paged. An empty
	 * result reports totalPages 0.
	 */
	public ResultMsg findCollectFile(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String accessId = msgModel.getAccessId();
		Long userId = AccessIdUserIdManager.getUserId(accessId);
		int pageNo = jsonData.optInt("pageNo");
		int pageSize = jsonData.optInt("pageSize");
		String keyValue = jsonData.optString("keyValue", null);
		boolean isSort = jsonData.optBoolean("isSort", false);
		jsonData.optInt("condition",0);
		JSONObject json = new JSONObject();
		Long cnt = this.baseDao.getFilesCount(keyValue, null, userId,null, null, true, null,true,null);
		if (cnt == 0) {
			json.put("fileNum", cnt);
			json.put("totalPages", 0);
			json.put("pageNo", pageNo);
			json.put("listPath", Lists.newArrayList());
			return ResultMsg.success(json);
		}
		Pager pager = this.baseDao.createPager(pageNo, pageSize);
		pager.setRecordCount(cnt.intValue());
		// 排序 true 为降序
		List<Map> list = this.baseDao.getFiles(userId,keyValue,null,null,null,null,true,null,true,pager,isSort);
		json.put("fileNum", cnt);
		json.put("totalPages", pager.getPageCount());
		json.put("pageNo", pageNo);
		json.put("listPath", list);
		return ResultMsg.success(json);
	}

	/**
	 * Renames a file or folder. The record must exist and belong to the caller's user, otherwise
	 * FILE_NO_EXIST_ERROR. For files, only the display name changes and the stored file keeps its
	 * real path.
	 */
	public ResultMsg modifyFileName(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		Long fileId = jsonData.optLong("fileId");
		String newFileName = jsonData.optString("newFileName");
		FileInfoEntity exist = this.baseDao.selectById(fileId);
		if (exist == null || !exist.getUserId().equals(AccessIdUserIdManager.getUserId(msgModel.getAccessId()))) {
			return ResultMsg.message(ResultCode.FILE_NO_EXIST_ERROR);
		}
		// Names with characters hutool flags as invalid in file names are refused before the
		// duplicate check.
		if (FileNameUtil.containsInvalid(newFileName)) {
			return ResultMsg.message(ResultCode.FILE_NAME_ERROR);
		}
		if (exist.getIsFile() == 1) {
			Long userId = exist.getUserId();
			boolean isSafety = exist.getSafetyType() != 0;
			// Uniqueness uses the same parent, disk and safety scope as uploads. Renaming to a
			// name already used in that folder returns FILE_EXIST_ERROR.
			FileInfoEntity hasExist = this.baseDao.selectByParam(userId, exist.getParentId(), newFileName,
					exist.getDiskKey(), isSafety);
			if (hasExist != null) {
				return ResultMsg.message(ResultCode.FILE_EXIST_ERROR);
			}
			exist.setName(newFileName);
			this.baseDao.update(exist);
			// 更新 path_back 表
			storageFilePathBackUtils.updateInfos(exist.getId(),exist.getDiskKey(),exist.getName());
		} else {
			// Folder renames go to DirInfoService, which returns null on success or an error
			// result that is passed back unchanged.
			ResultMsg<Object> ERROR_RESULT = this.dirInfoService.modifyDirNameHandler(newFileName, exist);
			if (ERROR_RESULT != null) {
				return ERROR_RESULT;
			}
		}
		return ResultMsg.success();
	}

	/**
	 * Sets is_collect on every listed id in a single update. An empty array skips the update but
	 * still returns success.
	 */
	public ResultMsg setCollect(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		JSONArray jsonArray = jsonData.optJSONArray("fileIds");
		boolean isCollect = jsonData.optBoolean("isCollect");
		logger.info("method:setCollect(): 是否收藏:{},ids:{}", isCollect, jsonArray);
		if (!jsonArray.isEmpty()) {
			this.baseDao.updateProperties(Chain.make("is_collect", isCollect),
					Cnd.where("id", "in", jsonArray.toList()));
		}
		return ResultMsg.success();
	}

	public ResultMsg getFileListForIds(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		jsonData.optJSONArray("fileIds");
		return ResultMsg.success();
	}

	/**
	 * 参数校验
	 * 
	 * @throws Exception
	 */
	public File validateParams(BaseFileInfoEntity fileInfo, String accessId, int small, String deviceId) throws Exception {
		// Returns null when the access id or device id is blank, the device id differs from
		// PropertyHelper.deviceId, or the user is not cached. Otherwise returns a File for the
		// requested variant, without checking that it exists.
		File file = null;
		// 用户是否存在 验证token
		if(StrUtil.isNotBlank(accessId) && (StrUtil.isNotBlank(deviceId) && deviceId.equals(PropertyHelper.deviceId))) {
			UserEntity user = cacheManager.getUser(accessId);
			if (user == null) {
				logger.error("非法用户");
				return null;
			}
			String filePath = null;
			// 视频没有中图，改取小图
			if (fileInfo.getFileType() != null && FileType.VIDEO.getType() == fileInfo.getFileType() && small == 3) {
				small = 1;
			}
			// small selects the variant: 0 or 2 is the original, 3 the medium image, 1 the small
			// image. Any other value throws.
			if (small == 0 || small == 2) {
				// 文件绝对路径
				filePath = dirFileInfoUtils.getAbsolutePath(fileInfo);
			} else if (small == 3) {
				// 中图
				filePath = dirFileInfoUtils.getMediumPicPath(fileInfo.getId(), fileInfo.getFileCategory());
			} else if (small == 1) {
				// 小图
				filePath = dirFileInfoUtils.getSmallPicPath(fileInfo.getId(), fileInfo.getFileCategory());
			} else {
				throw new Exception("参数异常");
			}
			file = new File(filePath);
		}
		return file;
	}

	/**
	 * Lists one file type's files for a single date string. Counting and paging work as in the
	 * search branch above.
	 */
	public ResultMsg getDateOfFileList(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		int pageNo = jsonData.optInt("pageNo");
		int pageSize = jsonData.optInt("pageSize");
		int dateType = jsonData.optInt("dateType",1);
		jsonData.optBoolean("isSort", false);
		Integer condition = jsonData.has("condition")?jsonData.getInt("condition"):null;
		String date = jsonData.optString("date", null);
		String type = jsonData.optString("className");
		Integer fileType = DirFileInfoUtils.getFileType(type);
		String accessId = msgModel.getAccessId();
		Long userId = AccessIdUserIdManager.getUserId(accessId);
		Long cnt = baseDao.getFilesCount(null,null,userId,fileType,null,true,null,null,dateType,date, condition,null);
		JSONObject json = new JSONObject();
		if (cnt == 0) {
			json.put("fileNum", cnt);
			json.put("totalPages", 0);
			json.put("pageNo", pageNo);
			json.put("listPath", Lists.newArrayList());
			return ResultMsg.success(json);
		}
		Pager pager = this.baseDao.createPager(pageNo, pageSize);
		pager.setRecordCount(cnt.intValue());
		// 排序 true 为降序
		List<Map> list = this.baseDao.getFiles(userId,null,null,dateType,fileType,null,true,null,null,date, condition,pager);
		json.put("fileNum", cnt);
		json.put("totalPages", pager.getPageCount());
		json.put("pageNo", pageNo);
		json.put("listPath", list);
		return ResultMsg.success(json);
	}

	/**
	 * Classifies each id by checking the recycle table first, then the file table: recycled,
	 * deleted, safety box or normal. An id with a recycle row is reported as recycled even if a
	 * file row also exists. Each id costs two selects.
	 */
	public ResultMsg checkRecent(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		JSONArray jsonArray = jsonData.optJSONArray("fileIds");
		JSONArray safetyBoxFile = new JSONArray(),recycleFile= new JSONArray(),
				deleteFile=new JSONArray(),normalFile=new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			Long fileId = jsonArray.optLong(i);
			FileInfoEntity checkFile = this.baseDao.selectById(fileId);
			FileInfoRecycleEntity fileRecycle = this.fileInfoRecycleDao.selectById(fileId);
			// 回收站
			if (fileRecycle != null) {
				recycleFile.put(fileId);
			}
			// 被删除
			else if (checkFile == null) {
				deleteFile.put(fileId);
			}
			// 是保险箱
			else if (checkFile.getSafetyType() > 0) {
				safetyBoxFile.put(fileId);
			} else {
				normalFile.put(fileId);
			}
		}
		JSONObject data = new JSONObject();
		data.put("safety", safetyBoxFile);
		data.put("recycle", recycleFile);
		data.put("delete", deleteFile);
		data.put("normal", normalFile);
		return ResultMsg.success(data);
	}

	public ResultMsg downloadFileFromDevice(MsgModel msgModel) {
		return ResultMsg.success();
	}

	/**
	 * True when the user owns the file row or holds a share relation for it as a file; either one
	 * is enough.
	 */
	public boolean validateAuth(Long userId, long fileId) {
		FileInfoEntity fileInfo = this.fetch(Cnd.where("id", "=", fileId).and("user_id", "=", userId));
		ShareRelationEntity shareRelation = shareRelationService
				.fetch(Cnd.where("file_id", "=", fileId).and("shared_user_id", "=", userId).and("is_file", "=", true));
		if (fileInfo == null && shareRelation == null) {
			return false;
		}
		return true;
	}

	/**
	 * Like findFileForTypeOfFile, but the date mode returns one flat page of files chosen by
	 * explicit offset instead of grouping them by date.
	 */
	public ResultMsg getFileFromClassForDate3(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String type = jsonData.optString("className");
		String accessId = msgModel.getAccessId();
		Long userId = AccessIdUserIdManager.getUserId(accessId);
		int pageNo = jsonData.optInt("pageNo");
		int pageSize = jsonData.optInt("pageSize");
		int offset = jsonData.optInt("offset");
		int dateType = jsonData.optInt("dateType", 1);
		Boolean isSort = jsonData.optBoolean("isSort", false);
		Integer condition = jsonData.has("condition")?jsonData.getInt("condition"):null;
		Boolean isCollect = "最爱".equals(type)?true:null;
		String keyValue = jsonData.optString("keyValue", null);
		Integer searchType = jsonData.has("findType")?jsonData.optInt("findType"):null;
		// The cast requires createPager to return a BasePage, which carries the custom offset set
		// below.
		BasePage pager = (BasePage) this.baseDao.createPager(pageNo, pageSize);
		// A zero offset is derived from the page: pageNo 3 with pageSize 20 gives 40, and pageNo 0
		// is treated as 1, giving 0. A nonzero offset from the request is used as given.
		if (offset == 0) {
			if (pageNo==0){
				pageNo = 1;
			}
			offset = (pageNo-1)*pageSize;
		}
		pager.setCusOffset(offset);
		pager.setUseOffSet(true);
		JSONObject json = new JSONObject();
		if (searchType != null) {
			type = jsonData.optString("type");
			Integer fileType = DirFileInfoUtils.getFileType(type);
			// isCollect 是否收藏 null 时则为 所有
			Long cnt = this.baseDao.getFilesCount(keyValue,null,userId,fileType,null,
					true,searchType,null,null,null,condition,null);
			if (cnt == 0) {
				return ResultMsg.success();
			}
			pager.setRecordCount(cnt.intValue());
			// 排序 true 为降序
			List<Map> list = this.baseDao.getFiles(userId,keyValue,null,null,fileType,null,true,searchType,null,null,condition,pager);
			json.put("fileNum", cnt);
			json.put("totalPages", pager.getPageCount());
			json.put("pageNo", pageNo);
			json.put("listPath", list);
			return ResultMsg.success(json);
		} else {
			Integer fileType = DirFileInfoUtils.getFileType(type);
			Long cnt =  this.baseDao.getFilesCount(null,null,userId,fileType,null,
					true,null,isCollect,dateType,null,condition,null);
			pager.setRecordCount(cnt.intValue());
			List<Map> fileList;
			// With no matches, returns an empty list with totals instead of the bare success of
			// the search branch.
			if (cnt == 0) {
				fileList = Lists.newArrayList();
			}else
				fileList = this.baseDao.getFiles(userId,null,null,dateType,fileType,null,true,searchType,isCollect,null, condition,pager,isSort);
			json.put("totalPages", pager.getPageCount());
			json.put("listPath", fileList);
			return ResultMsg.success(json);
		}
	}

	/**
	 * Accepts only file types 1 to 5 and writes the same type to every listed id. For example, 6
	 * returns PARAM_ERROR before any update.
	 */
	public ResultMsg changeFileType(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		List fileIds = jsonData.optJSONArray("fileIds").toList();
		int fileType = jsonData.getInt("fileType");
		if (fileType > 5 || fileType < 1) {
			return ResultMsg.message(ResultCode.PARAM_ERROR);
		}
		if (fileIds != null && fileIds.size() > 0) {
			this.baseDao.updateProperties(Chain.make("file_type", fileType),
					Cnd.where("id", "in", fileIds));
		}
		return ResultMsg.success();
	}

	public String getUSBLocalUrl(String path,String[] ipport) {
		StringBuffer buffer = getPrefixUrl(ipport);
		path = URLBase64CoderBC.encode(path);
		buffer.append("/getExternalFile?filePath=").append(path);
		return buffer.toString();
	}

	/**
	 * ipport must hold the host at index 0 and the port at index 1.
	 */
	private StringBuffer getPrefixUrl(String[] ipport) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://");
		buffer.append(ipport[0]);
		buffer.append(":");
		buffer.append(ipport[1]);
		return buffer;
	}

	/**
	 * Same form as getUSBLocalUrl, with the getSambaFile endpoint.
	 */
	public String getSambaLocalUrl(String path,String[] ipport) {
		StringBuffer buffer = getPrefixUrl(ipport);
		path = URLBase64CoderBC.encode(path);
		buffer.append("/getSambaFile?filePath=").append(path);
		return buffer.toString();
	}

	public FileInfoEntity selectById(Long fileId) {
		return  this.baseDao.selectById(fileId);
	}

	/**
	 * Exposed through the getters for shared use. LinkedBlockingQueue and ConcurrentHashSet allow
	 * access from several threads, and nothing in this class adds to or reads them.
	 */
	LinkedBlockingQueue<UsbMovingModel> usbMovingQueue = new LinkedBlockingQueue<>();
	Set<String> usbMovedPath = new ConcurrentHashSet();

	public LinkedBlockingQueue<UsbMovingModel> getUsbMovingQueue() {
		return usbMovingQueue;
	}

	public Set<String> getUsbMovedPath() {
		return usbMovedPath;
	}

	/**
	 * val is Base64 text of a JSON object with its own val and parentId; a blank outer val or
	 * empty inner val returns an empty success. A negative parentId marks the inner val as an
	 * absolute path on an external device. Otherwise the inner val is matched as an MD5 among the
	 * user's files under parentId.
	 */
	public ResultMsg getFileByDeviceFilePath(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String val = jsonData.optString("val");
		if (StrUtil.isBlank(val)) {
			return ResultMsg.success();
		}
		// Decoded bytes become text with the platform default charset.
		String valstr = new String(Base64.decode(jsonData.optString("val").getBytes()));

		JSONObject valData = new JSONObject(valstr);
		String innerval = valData.optString("val");
		if (StrUtil.isEmpty(innerval)) {
			return ResultMsg.success();
		}
		Long parentId = valData.optLong("parentId",0L);
		String accessId = msgModel.getAccessId();
		Long userId = AccessIdUserIdManager.getUserId(accessId);

		// 是否是U盘，移动外接设备的判断依据
		boolean isExternal = false;

		if (parentId < 0) {
			isExternal = true;
		}

		JSONObject jsonObject = new JSONObject();
		if (isExternal){
			// 只有管理员或拥有外接设备权限的用户可以访问
			UserEntity userEntity = cacheManager.getUser(accessId);
			// Only an owner or a user with external-device permission gets the URL; anyone else
			// gets USER_NO_AUTH_ERROR.
			if(userEntity.getIsOwner() || userEntity.getExteralDevice()){
				// 入参为绝对路径
				File valFile = new File(innerval);
				String valFileAbs = valFile.getAbsolutePath();
				jsonObject.put("filePath",valFileAbs);
				// CacheManager.getIp picks the host and port pair for the URL from the local and
				// remote addresses in the message.
				String[] ipport = CacheManager.getIp(msgModel.getLocalIp(),msgModel.getIp());
				jsonObject.put("url",getUSBLocalUrl(valFileAbs,ipport));
				jsonObject.put("isExternal",true);
			}else {
				return ResultMsg.message(ResultCode.USER_NO_AUTH_ERROR);
			}
		}else {
			//查找本地文件 返回
			List<FileInfoEntity> fileInfoEntities = this.baseDao.selectByMd5AndUserId(parentId,innerval,null,userId);
			// Only the first match is returned. No match leaves the data object empty, still as a
			// success.
			if (fileInfoEntities != null && !fileInfoEntities.isEmpty()) {
				FileInfoEntity fileInfoEntity = fileInfoEntities.get(0);
				jsonObject.put("id", fileInfoEntity.getId());
				jsonObject.put("fileMd5", fileInfoEntity.getFileMd5());
				jsonObject.put("isExternal", false);
			}
		}
		return ResultMsg.success(jsonObject);
	}
}
