/*
 * Serves a contact-backup file download over a P2P channel. onMessage handles a BakDownload
 * request: it checks external access and loads the backup record by id. It then requires the
 * record's user to match the user behind the request's access id, and finds the file under that
 * user's backup directory. It always answers first with a JSON header of code, info and
 * fileLength. Only when code is 1 and a file was found does it stream the file through start and
 * record the traffic. start sends 64 KiB blocks and waits for buffered data to drain, then
 * sendFinish closes the channel.
 */
package alnenex.pub.net.p2ptask;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;

import com.google.gson.JsonObject;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.FlowType;
import alnenex.common.result.code.ResultCode;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.ContactBakDao;
import alnenex.pub.modules.files.entity.ContactBakEntity;
import alnenex.pub.modules.files.service.FlowInfoService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.modules.sys.service.UserService;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.JsonUtils;
import io.dcsgo.util.LogUtils;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.task.BaseTask;
import io.rtc.util.FileSpiteUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.slf4j.LoggerFactory;

/**
 *  * 通讯录P2P 下载通道
 *  */
public class ContactDownloadTask extends BaseTask {

	private static final Logger logger = (Logger) LoggerFactory.getLogger(ContactDownloadTask.class);

	/**
	 * Set only once a requested backup file is found on disk; onMessage streams from it
	 * afterwards.
	 */
	private File file = null;
	/**
	 * Read by both loops in start; when true they stop, and the channel is released instead of
	 * finished.
	 */
	private boolean isCancel = false;
	private String ower;
	private static final String CMD_DOWNLOAD_BAK_REQUEST = "BakDownload";//下载备份数据

	public ContactDownloadTask(String id, String target, String label, String passID) {
		super(id, target, label, passID);
		connect();
	}

	@Override
	protected void onRead() {

	}

	@Override
	protected void onData(byte[] bytes) {

	}

	@Override
	protected void onMessage(String data) {

		BaseBody requestBaseBody = null;
		try {
			requestBaseBody = PeerUtils.formatRequest(data);
			if (requestBaseBody == null) {
				return;
			}
		} catch (Exception e) {
			logger.error("method:onMessage(): {}", e);
			return;
		}

		// Starts as success, so a command other than BakDownload keeps code 1 but never sets file,
		// and only a header with fileLength 0 is sent.
		int code = 1;
		String info = "请求成功";
		long fileLength = 0;
		Object contentObject = requestBaseBody.getContent();
		SecretReq<Object> secretReq = (SecretReq<Object>) contentObject;
		//1. 判断用户是否允许外网访问
		boolean allowExternalNet = IocBeanManager.ioc.get(UserService.class).allowExternalNet();
		// Without external access the error replaces the request content, and the channel is
		// released at once.
		if (!allowExternalNet) {
			requestBaseBody.setContent(new ErrorResponse(ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode(), ResultCode.USER_EXTERNAL_CONNECT_ERROR.getInfo()).toJsonObject());
			sendData(requestBaseBody.toString().getBytes(), false);
			release();
			return;
		}
		if (null != secretReq) {//参数正常
			if (CMD_DOWNLOAD_BAK_REQUEST.equals(secretReq.getCmdName())) {
				JsonObject jsonData = JsonUtils.toJsonObject((String) secretReq.getData());//获取数据
				Long id = jsonData.get("id").getAsLong();//获取文件id

				DirFileInfoUtils dirFileInfoUtils = IocBeanManager.ioc.get(DirFileInfoUtils.class);

				ContactBakDao contactBakDao = IocBeanManager.ioc.get(ContactBakDao.class);

				//2.根据id查询数据库
				ContactBakEntity bakInfo = contactBakDao.selectById(id);

				// Compares the string forms so a null user id does not throw; a missing record and
				// another user's record both give the same DATA_ERROR.
				if (bakInfo == null || !String.valueOf(bakInfo.getUserId()).equals(String.valueOf(AccessIdUserIdManager.getUserId(secretReq.getAccessId())))) {//未查到记录或非本人记录
					code = ResultCode.DATA_ERROR.getCode();
					info = ResultCode.DATA_ERROR.getInfo();
				} else {//存在记录
					//获取文件路径
					String path = dirFileInfoUtils.getContactBakRootPath(bakInfo.getUserId()) + File.separator + bakInfo.getFileName();

					logger.info("method:onMessage(): 文件路径 {}", path);

					File file = new File(path);//实例化文件对象
					if (!file.exists()) {//文件不存在
						code = ResultCode.FILE_NO_EXIST_ERROR.getCode();
						info = ResultCode.FILE_NO_EXIST_ERROR.getInfo();
					} else {
						//文件存在
						this.file = file;
						fileLength = file.length();//获取文件大小
						code = 1;
						info = "请求成功！";
					}
				}
			}
		} else {
			code = ResultCode.DATA_ERROR.getCode();
			info = ResultCode.DATA_ERROR.getInfo();
		}

		JsonObject object = new JsonObject();//初始化Json对象
		object.addProperty("code", code);
		object.addProperty("info", info);
		object.addProperty("fileLength", fileLength);

		requestBaseBody.setContent(object);
		sendData(requestBaseBody.toString().getBytes(), false);

		// The header always goes out before any file bytes, with a 300 ms pause before the first
		// data block.
		if (code == 1 && this.file != null && this.file.exists()) {
			waitTime(300);
			start(this.file, 0);

			FlowInfoService flowInfoService = IocBeanManager.ioc.get(FlowInfoService.class);
			Long userId = AccessIdUserIdManager.getUserId(secretReq.getAccessId());
			// Traffic is recorded after start returns, using the size measured before streaming,
			// whether or not the transfer ran to the end.
			flowInfoService.recordFlow(userId, FlowType.UPLOAD.getType(), fileLength);
		}
	}

	@Override
	protected void onError(int i, String s) {

	}

	/**
	 * Streams the file from offset start in 65536-byte blocks. For a 150000-byte file from 0 it
	 * sends 0 to 65536, then 65536 to 131072. It then takes the last branch because 131072 + 65536
	 * is not below 150000, and sends the final 18928 bytes. A false return from sendData stops the
	 * loop and, like a cancel, leads to release rather than sendFinish.
	 */
	public void start(File file, long start) {
		RandomAccessFile rf = null;
		try {
			long fileStart = start;
			boolean hasNext = true;
			int blockSize = 65536;
			long fileLength = file.length();
			rf = new RandomAccessFile(file.getPath(), "rw");
			while (hasNext && fileStart < fileLength && !isCancel) {
				byte[] sendB;
				if (fileStart + blockSize < fileLength) {
					sendB = FileSpiteUtils.getByte(rf, fileStart, fileStart + blockSize);
					fileStart = fileStart + blockSize;
				} else {
					sendB = FileSpiteUtils.getByte(rf, fileStart, fileLength);
					fileStart = fileLength;
				}
				hasNext = sendData(sendB, true);
			}
			if (rf != null) {
				rf.close();
				rf = null;
			}
			// Waits in 10 ms steps, so the finish message is sent only once hasBufferedAmount
			// reports nothing pending.
			while (hasBufferedAmount() && !isCancel) {
				logger.info("method:start(): hasBufferedAmount: true");
				waitTime(10);
			}
			if (!isCancel && hasNext) {
				waitTime(10);
				sendFinish();
			} else {// 文件传输被取消
				release();
			}
		} catch (Exception e) {
			logger.error("method:start(): {}", e);
		} finally {
			// Also closes the file when an exception skipped the close above; after a normal close
			// rf is already null.
			IoUtil.close(rf);
			rf = null;
		}
	}

	/**
	 * Sends a code-1 message in a new BaseBody rather than the request's, then waits 100 ms before
	 * releasing the channel.
	 */
	private void sendFinish() {
		JsonObject jsonObject = new ErrorResponse(1, "发送完成").toJsonObject();
		BaseBody requestBaseBody = new BaseBody(jsonObject);
		String responeData = requestBaseBody.toString();
		if (sendData(responeData.getBytes(), false)) {
			LogUtils.d("发送完成: " + responeData);
		}
		// 延迟100ms后再关闭通道
		waitTime(100);
		release();
	}

}
