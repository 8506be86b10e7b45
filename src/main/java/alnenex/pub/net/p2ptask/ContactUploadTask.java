/*
 * Receives a contact-backup file over a P2P channel through a three-step exchange. createBakUpload
 * reads the file's details, picks a name based on a timestamp under the requesting user's backup
 * directory, and opens a stream in append mode. After that, onData writes every binary chunk into
 * the stream. finishBakUpload closes the stream, and if the byte count equals the declared
 * fileSize it saves the backup record and records the upload traffic. cancelBakUpload only closes
 * and releases. The finish step depends on fields set by the create step, such as file, fos,
 * accessId and fileSize, so it must follow create on the same task.
 */
package alnenex.pub.net.p2ptask;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.FlowType;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.common.utils.FileUtils;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.service.ContactBakService;
import alnenex.pub.modules.files.service.FlowInfoService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserService;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.JsonUtils;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.task.BaseTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 *  * P2P 上传通道处理
 *  */

public class ContactUploadTask extends BaseTask {
	public ContactUploadTask(String id, String target, String label, String passID) {
		super(id, target, label, passID);
		connect();
	}

	/**
	 * Built from the timestamp plus the client's extension, so timestamp 42 with ".bak" gives
	 * "42.bak"; this name is saved in the backup record on finish.
	 */
	private String uploadFileName;
	private long timeStamp;
	/**
	 * Size declared by the client; the finish step compares it with the bytes actually on disk.
	 */
	private long fileSize;
	private String accessId;
	private int isBakData;

	private File file;
	private FileOutputStream fos;
	private String pathDir;
	private int bakdata_num;
	private String fileMd5;


	private static final Logger logger = (Logger) LoggerFactory.getLogger(ContactUploadTask.class);


	@Override
	protected void onRead() {

	}

	@Override
	protected void onData(byte[] bytes) {
		// Chunks are dropped until createBakUpload has opened the stream; write errors are only
		// printed, so the size check at finish is what detects lost data.
		if (fos != null) {
			try {
				fos.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onMessage(String s) {
		logger.info("method:onMessage():上传任务 Bak label:  {}",s);
		BaseBody requestBaseBody;
		try {
			requestBaseBody = PeerUtils.formatRequest(s);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		//解析数据为json
		SecretReq<Object> secretReq = (SecretReq<Object>) requestBaseBody.getContent();
		// Checked on every message, so turning external access off partway through an upload ends
		// the channel at the next message.
		boolean allowExternalNet = IocBeanManager.ioc.get(UserService.class).allowExternalNet();
		if (!allowExternalNet) {
			requestBaseBody.setContent(new ErrorResponse(ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode(), ResultCode.USER_EXTERNAL_CONNECT_ERROR.getInfo()).toJsonObject());
			sendData(requestBaseBody.toString().getBytes(), false);
			release();
			return;
		}

		String cmdName = secretReq.getCmdName();
		// An unknown command name reaches the default branch and throws out of onMessage.
		switch (cmdName) {
			case "createBakUpload"://创建上传请求

				JSONObject request = null;
				try {
					request = new JSONObject((String) secretReq.getData());
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
				if (request == null) {
					logger.info("method:onMessage(): 上传任务, 数据异常，接口不存在！！！");
					return;
				}
				try {
					timeStamp = 0;
					String strTime = request.optString("TimeStamp");//获取时间戳
					fileMd5 = request.optString("fileMd5");
					accessId = request.optString("accessId");
					isBakData = request.optInt("isBakData");
					fileSize = request.optLong("fileSize");
					this.bakdata_num = request.optInt("bakdata_num");
					String fileExtension = request.optString("fileExtension");//获取文件后缀名

					//备份文件的时间戳
					if (StrUtil.isEmpty(strTime) || GlobalConstants.isSyncTime) {
						timeStamp = System.currentTimeMillis();
					} else {
						timeStamp = Long.valueOf(strTime);
					}
					try {
						// 通过accessID加载对象
						Long userId = AccessIdUserIdManager.getUserId(accessId);

						DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);
						//3.创建文件路径
						String parentPath = dirFileInfoUtils.getContactBakRootPath(userId) + File.separator;

						FileUtils.initDirectory(parentPath);

						//备份文件的时间戳
						if (GlobalConstants.isSyncTime || timeStamp <= 0) {
							timeStamp = System.currentTimeMillis();
						}
						uploadFileName = timeStamp + fileExtension;
						String path = parentPath + uploadFileName;

						logger.info("method:onMessage():path {}", path);

						File target = new File(path);
						// Comparing canonical paths keeps an extension that holds separators or
						// ".." from placing the file outside the user's backup directory; such a
						// request releases the channel without a reply.
						if (!isInsideDir(target, parentPath)) {
							logger.error("method:onMessage(): 文件路径不在备份目录内 {}", path);
							release();
							return;
						}
						this.file = target;//实例化文件对象

						logger.info("method:onMessage(): 已准备接收文件流");
						// Append mode keeps the bytes of any existing file with the same name, and
						// the size check at finish then fails.
						this.fos = new FileOutputStream(file, true);//打开输出流
					} catch (Exception e) {
						logger.error("method:onMessage(): {}", e);
						release();
						return;
					}

				} catch (Exception e) {
					logger.error("method:onMessage(): {}", e);
					release();
					return;
				}

				JSONObject resObj = new JSONObject();
				try {
					resObj.put("code", 1);
					resObj.put("info", "成功");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject encRes = HttpJsonData.addSign2_5(resObj);
				requestBaseBody.setContent(JsonUtils.toJsonObject(encRes.toString()));
				String respone = requestBaseBody.toString();

				// 等待通道就绪，最多50秒
				long curTime = System.currentTimeMillis();
				// Polls every 500 ms for channelInfo for up to 50 s before sending the
				// acknowledgement; if time runs out, the reply is sent anyway.
				while ((channelInfo == null) && System.currentTimeMillis() - curTime < 50000) {
					waitTime(500);
				}
				logger.info("method:onMessage(): 上传任务 返回 {}", respone);
				sendData(respone.getBytes(), false);//返回请求信息
				break;
			case "finishBakUpload"://上传结束

				int code = 1;
				String info = "上传成功";

				IoUtil.close(fos);//关闭文件

				// Success needs the file length to equal the declared fileSize exactly; too few or
				// too many bytes take the error branch with code 2009.
				if (fileSize == file.length()) {//文件完整上传成功

					Long userId = AccessIdUserIdManager.getUserId(accessId);

					ContactBakService contactBakService = IocBeanManager.ioc.get(ContactBakService.class);
					//保存本次备份记录
					contactBakService.saveContactData(userId, fileMd5, this.uploadFileName,this.bakdata_num);

					FlowInfoService flowInfoService = IocBeanManager.ioc.get(FlowInfoService.class);
					flowInfoService.recordFlow(userId, FlowType.UPLOAD.getType(), fileSize);//记录此次流量
				} else {
					FileUtils.delQuietly(this.pathDir);
					info = "上传文件失败";
					code = 2009;
				}
				requestBaseBody.setContent(new ErrorResponse(code, info).toJsonObject());
				respone = requestBaseBody.toString();

				logger.info("method:onMessage(): 上传任务 返回{}", respone);
				sendData(respone.getBytes(), false);//返回上传结果
				// The channel stays open 100 ms after the result is sent and is released
				// afterwards.
				this.waitTime(100);
				release();
				break;
			//取消上传
			case "cancelBakUpload":
				IoUtil.close(fos);
				release();
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + cmdName);
		}
	}

	@Override
	protected void onError(int i, String s) {

	}

	/**
	 * Adding a separator to the base stops a sibling directory from matching as a prefix. For
	 * example, /d/bak becomes /d/bak/, so /d/bak2/x fails while /d/bak/x passes. Canonical paths
	 * resolve ".." before the comparison.
	 */
	private static boolean isInsideDir(File file, String dirPath) throws IOException {
		String base = new File(dirPath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public void release() {
		super.release();
	}

}
