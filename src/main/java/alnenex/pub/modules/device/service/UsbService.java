/*
 * Handles external storage (USB/SD) requests: copying files between a user's space and a mounted
 * disk, paged listing of a disk folder, creating folders on a disk, and granting users access to
 * external devices. Each path-based request first resolves the disk's file system from the path
 * through DiskInfoUtils. The resolved path is then checked with isInsideRoot against that disk's
 * root before any file is touched. Copies are handed to CopyFileService, and import status in
 * listings comes from FileInfoService's moving queue and moved-path set.
 */
package alnenex.pub.modules.device.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.StringUtils;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.enums.CopyType;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.service.CopyFileService;
import alnenex.pub.modules.files.service.FileInfoService;
import alnenex.pub.modules.files.vo.UsbMovingModel;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.vo.MsgModel;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class UsbService {
	private static final Logger logger = (Logger) LoggerFactory.getLogger(UsbService.class);

	@Inject
	private UserDao userDao;
	@Inject
	private CacheManager cacheManager;
	@Inject
	private CopyFileService copyFileService;
	@Inject
	private FileInfoService fileInfoService;
	@Inject
	private DirFileInfoUtils dirFileInfoUtils;

	/**
	 * 数据拷贝-个人到外设
	 *
	 * @param msgModel
	 * @param user
	 * @return
	 */
	public ResultMsg copyToPeripheral(MsgModel msgModel, UserEntity user) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String saveDir = jsonData.optString("path");
		if (StrUtil.isEmpty(saveDir)) {
			return ResultMsg.message(ResultCode.DATA_ERROR);
		}
		DeviceFileSysEntity fs = DiskInfoUtils.getOutDiskFileSysByPath(saveDir);
		if (fs == null) {
			return ResultMsg.message(ResultCode.DEVICE_NO_EXIST);
		}
		// A copy aimed at the disk root itself goes into a per-user folder instead, e.g. root
		// /mnt/usb and user tom become /mnt/usb/tom的文件.
		if (StringUtils.isSamePath(saveDir, fs.getRootPath())) {
			saveDir = fs.getRootPath() + File.separator + user.getUserName() + "的文件";
		}

		if (!isInsideRoot(saveDir, fs.getRootPath())) {
			return ResultMsg.message(ResultCode.DATA_ERROR);
		}
		JSONArray jsonArray = jsonData.optJSONArray("ids");
		// The target folder is prepared before copying; it is done after the root check, so no
		// folder is made outside the disk.
		FileUtils.initDirectory(saveDir);
		logger.info("copyToPeripheral 准备复制数据: " + saveDir);
		ResultMsg resultMsg = copyFileService.copyToOther(jsonArray, saveDir, user.getId(), CopyType.COPY_PERSON_TO_PERIPHERAL);
		// copyToOther returns null on success; any non-null result is passed back to the caller
		// unchanged.
		if (resultMsg != null) {
			return resultMsg;
		}
		return ResultMsg.success();
	}


	/**
	 * 数据拷贝-外设到个人
	 *
	 * @param msgModel
	 * @param user
	 * @return
	 */
	public ResultMsg copyFromPeripheral(MsgModel msgModel, UserEntity user) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String diskSerial = jsonData.optString("diskSerial");
		// org.json's optLong gives 0 when saveDirId is absent, and that 0 is passed on as it is.
		Long saveDirId = jsonData.optLong("saveDirId");
		Integer dType = msgModel.getDtype();
		JSONArray fileNames = jsonData.optJSONArray("fileNames");
		logger.info("copyFromPeripheral 准备复制数据: ");
		ResultMsg resultMsg = copyFileService.copyFromOther(dType,fileNames, diskSerial, saveDirId, user.getId(), CopyType.COPY_PERIPHERAL_TO_PERSON, null);
		if (resultMsg != null) {
			return resultMsg;
		}
		return ResultMsg.success();
	}

	/**
	 * 分页列出外设目录下的文件
	 *
	 * @param msgModel
	 * @param user
	 */
	public ResultMsg getUDiskPath(MsgModel msgModel, UserEntity user) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		String pathName = jsonData.optString("pathName");
		if (StrUtil.isBlank(pathName)) {
			return ResultMsg.message(ResultCode.DEVICE_NO_EXIST);
		}
		// Backslashes are turned into forward slashes so Windows-style paths match the disk lookup
		// and the serial replacement below.
		pathName = pathName.replace("\\", "/");
		DeviceFileSysEntity fs = DiskInfoUtils.getOutDiskFileSysByPath(pathName);
		if (fs == null) {
			return ResultMsg.message(ResultCode.DEVICE_NO_EXIST);
		}
		int pageNo = jsonData.optInt("pageNo");
		int pageSize = 18;
		// Client paths start with the disk serial; replacing it with the mount root gives the real
		// folder, e.g. SERIAL/docs becomes <root>/docs.
		String realFilePath = pathName.replace(fs.getDiskSerial(), fs.getRootPath());
		if (!isInsideRoot(realFilePath, fs.getRootPath())) {
			return ResultMsg.message(ResultCode.DATA_ERROR);
		}
		File dir = new File(realFilePath);
		JSONObject json = new JSONObject();
		// A missing path or a plain file gives an empty first page rather than an error.
		if (!dir.isDirectory()) { // 路径不是目录
			json.put("listPath", Lists.newArrayList());
			json.put("totalPages", 0);
			json.put("pageNo", 1);
		} else {
			List<Path> files = FileUtils.sortFiles(dir, false);

			JSONArray jsonArray = new JSONArray();
			Pager pager = new Pager(pageNo, pageSize);
			pager.setRecordCount(files.size());
			int offset = pager.getOffset();
			// The end index is clamped to the list size: with 40 entries and 18 per page, page 2
			// covers indexes 18 to 35 and page 3 covers 36 to 39.
			int endIdx = files.size() > (offset + pageSize) ? offset + pageSize : files.size();
			for (int i = offset; i < endIdx; i++) {
				File f = files.get(i).toFile();
				String parent;
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", f.getName());
				jsonObject.put("isFile", f.isFile());
				jsonObject.put("isHidden", f.isHidden());
				String filePath = f.getAbsolutePath().replace("\\", "/");
				jsonObject.put("filePath", filePath);
				jsonObject.put("isDevice", false);
				// ids follow the position in the whole sorted listing, not the position on the
				// page, so they stay the same across pages.
				jsonObject.put("id", i + 1);
				// This reverses the serial-to-root mapping so the client gets a parent path in its
				// own serial-based form, with any trailing slash removed.
				parent = f.getParent().replace(fs.getRootPath(), fs.getDiskSerial() + "/").replace("\\", "/");
				if (parent.endsWith("/")) {
					parent = parent.substring(0, parent.length() - 1);
				}
                jsonObject.put("parent", parent);
				jsonObject.put("lastModified", f.lastModified());
				if (f.isFile()) {
					String[] ipport = CacheManager.getIp(msgModel.getLocalIp(), msgModel.getIp());
					jsonObject.put("url", fileInfoService.getUSBLocalUrl(filePath, ipport));
				}
				UsbMovingModel tmpModel = new UsbMovingModel(f);
				// The queue is checked first, so a file both queued and already moved shows as 2;
				// 3 means this access id has already imported this absolute path.
				if (fileInfoService.getUsbMovingQueue().contains(tmpModel)) {
					jsonObject.put("isImport", 2);
				} else if (fileInfoService.getUsbMovedPath().contains(msgModel.getAccessId() + f.getAbsolutePath())) {
					jsonObject.put("isImport", 3);
				} else {
					jsonObject.put("isImport", 1);
				}
				if (f.isFile()) {
					jsonObject.put("size", FileUtils.FormatFileSize(f.length()));
					jsonObject.put("fileLen", f.length());
				}
				jsonArray.put(jsonObject);
			}
			json.put("listPath", jsonArray);
			json.put("totalPages", pager.getPageCount());
			json.put("pageNo", 1);
		}
		return ResultMsg.success(json);
	}


	/**
	 * 设置目标用户是否允许使用外部设备, 仅所有者可操作
	 *
	 * @param msgModel
	 * @param user
	 * @return
	 */
	public ResultMsg authorExteral(MsgModel msgModel, UserEntity user) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		int type = jsonData.optInt("type"); // 1：开 其他：关
		if (user != null) {
			// Only the owner may change another user's access; a missing caller gives DATA_ERROR
			// and a non-owner gives FORBID.
			if (user.getIsOwner()) {
				// org.json's getString throws when userId is absent, unlike the opt calls above.
				String accessId = jsonData.getString("userId"); // 目标用户
				UserEntity updateUser = cacheManager.getUser(accessId);

				if (updateUser != null) {
					if (type == 1) {
						updateUser.setExteralDevice(true);
					} else {
						updateUser.setExteralDevice(false);
					}
					// The database is written first and then the cached user is refreshed, so
					// later requests see the new permission.
					userDao.update(updateUser);
					cacheManager.updateUserCache(updateUser.getId());
				} else {
					return ResultMsg.message(ResultCode.DATA_ERROR); // 用户不存在
				}
				return ResultMsg.success();
			} else {
				return ResultMsg.message(ResultCode.FORBID);
			}
		} else {
			return ResultMsg.message(ResultCode.DATA_ERROR); // 用户不存在
		}
	}


	/**
	 * 创建文件夹 windows下路径 / 和 \ 都可以
	 *
	 * @param msgModel
	 * @return
	 */
	public ResultMsg createExternalDirs(MsgModel msgModel) {
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		JSONArray folderNames = jsonData.optJSONArray("folderNames");
		String externalPath = jsonData.optString("externalPath");
		if (folderNames == null || folderNames.length() == 0) {
			return ResultMsg.success(ResultCode.DATA_ERROR);
		}
		if (StrUtil.isBlank(externalPath)) {
			return ResultMsg.message(ResultCode.DATA_ERROR);
		}
		DeviceFileSysEntity fs = DiskInfoUtils.getOutDiskFileSysByPath(externalPath);
		if (fs == null) {
			return ResultMsg.message(ResultCode.DEVICE_NO_EXIST);
		}
		StringBuffer dirPath = new StringBuffer();
		dirPath.append(externalPath);
		if (!externalPath.endsWith(File.separator)) {
			dirPath.append(File.separator);
		}
		// Names are joined below the base as nested folders, e.g. /mnt/usb with [a, b] gives
		// /mnt/usb/a/b, with no separator after the last name.
		for (int i = 0; i < folderNames.length(); i++) {
			dirPath.append(folderNames.optString(i));
			if (folderNames.length() - 1 != i) {
				dirPath.append(File.separator);
			}
		}
		externalPath = dirPath.toString();
		externalPath.replaceAll("//", "/");
		// Names such as .. could lead out of the disk, so the joined path is checked against the
		// root before anything is created.
		if (!isInsideRoot(externalPath, fs.getRootPath())) {
			return ResultMsg.message(ResultCode.DATA_ERROR);
		}
		FileUtils.FileIsExists(externalPath);
		// Success depends only on the directory existing after FileUtils.FileIsExists runs; the
		// response returns the joined path.
		if (!new File(externalPath).exists()) {
			return ResultMsg.message(ResultCode.FILE_HANDLE_ERROT);
		}
		JSONObject json = new JSONObject();
		json.put("path", externalPath);
		return ResultMsg.success(json);
	}

	/**
	 * Both paths are made absolute and normalized first, so /mnt/usb/../etc becomes /mnt/etc and
	 * is rejected. Path.startsWith compares whole name elements, so /mnt/usb10/x is not inside
	 * /mnt/usb1. A string that cannot form a path also counts as outside.
	 */
	public static boolean isInsideRoot(String path, String rootPath) {
		try {
			Path root = Paths.get(rootPath).toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			return target.startsWith(root);
		} catch (InvalidPathException e) {
			return false;
		}
	}

}
