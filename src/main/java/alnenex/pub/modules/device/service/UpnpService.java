/*
 * Sets up and checks a UPnP port mapping that exposes the device's HTTPS port to the public
 * network. startUpnp clears the current state, asks RDUpnpManager to map the port, polls its flag,
 * then posts a test command to the public IP and mapped port before marking the mapping valid.
 * Every state change is kept in PropertyHelper and GlobalConstants, saved to the properties file
 * and reported through device2ServerHandService. The volatile isUpnpChecking flag is set for the
 * whole of a start or clear, so a new setUpnpMapping request is refused while either one is
 * running.
 */
package alnenex.pub.modules.device.service;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.StrUtil;

import alnenex.common.GlobalConstants;
import alnenex.common.factory.ServiceSingleFactory;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.OkHttpClientUtils;
import alnenex.pub.vo.MsgModel;
import alnenex.upnp.RDUpnpManager;
import alnenex.upnp.UPNPManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class UpnpService {

	private static final Logger logger = (Logger) LoggerFactory.getLogger(UpnpService.class);

	// 端口检测进行中
	private volatile boolean isUpnpChecking = false;

	@Inject
	private CacheManager cacheManager;
	@Inject
	private Device2ServerHandService device2ServerHandService;


	/**
	 * 启动公网并进行端口检测
	 *
	 * @param msgModel
	 */
	public ResultMsg setUpnpMapping(MsgModel msgModel) {
		if (isUpnpChecking) {
			return ResultMsg.message(ResultCode.DEVICE_UPNP_CHECKING);
		}
		// The enabled flag is saved before the attempt, so it stays 1 even if mapping fails, and
		// startUpnpInProcess will still retry.
		PropertyHelper.isUpnp = 1;
		PropertyHelper.updateProperties("is_upnp", PropertyHelper.isUpnp.toString());
		return startUpnp();
	}


	/**
	 * 检测upnp配置端口是否可以连通, 不通则重新配置
	 */
	public void startUpnpInProcess() {
		// Does nothing when UPnP is off; when it is on, the saved port is tested first, and the
		// mapping is rebuilt only if that test fails.
		if (PropertyHelper.isUpnp == 1) {
			if (testUpnpUrlAndPort(PropertyHelper.upnpPort)) {
				GlobalConstants.isUpnpValid = true;
				logger.info("UPNP已启动且端口测试连通,无需重新配置");
			} else {
				logger.info("UPNP已启动且端口测试不连通，重新配置");
				startUpnp();
			}
		}
	}


	private ResultMsg getUpnpInfo() {
		String ip = PropertyHelper.upnpIp;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ip", ip);
		jsonObject.put("port", GlobalConstants.upnpPort);
		return ResultMsg.success(jsonObject);
	}

	/**
	 * A null port is saved as an empty string, because null has no toString.
	 */
	private void updateAndReportUpnpState(boolean isValid, Integer port) {
		GlobalConstants.isUpnpValid = isValid;
		PropertyHelper.upnpPort = port;
		PropertyHelper.updateProperties("upnpPort", port == null ? "" : PropertyHelper.upnpPort.toString());
		device2ServerHandService.deviceReport();
	}


	private void clearUpnpState() {
		GlobalConstants.upnpPort = null;
		updateAndReportUpnpState(false, null);
	}


	/**
	 * 重启upnp端口映射
	 */
	public ResultMsg startUpnp() {
		isUpnpChecking = true;
		// The state is cleared and reported as invalid before mapping starts, so nothing shows the
		// old port as valid while the new mapping is built.
		clearUpnpState();
		ResultMsg msg = null;
		try {
			RDUpnpManager.getInstance().settingUpnp(PropertyHelper.https_port);
			// The loop sleeps one second only while the flag is 0 (pending), so the wait lasts
			// about 120 seconds; -1 ends it as a failure and 1 goes on to the connectivity test.
			for (int i = 0; i < 120; i++) {
				if (RDUpnpManager.openUpnpFlag.get() == 0) {
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (RDUpnpManager.openUpnpFlag.get() == -1) {
					msg = ResultMsg.failed("Upnp设置失败");
					break;
				} else if (RDUpnpManager.openUpnpFlag.get() == 1) {
					// 验证映射端口是否可用
					if (testUpnpUrlAndPort(GlobalConstants.upnpPort)) {
						logger.info("外网测试接口连通");
						updateAndReportUpnpState(true, GlobalConstants.upnpPort);
						msg = getUpnpInfo();
					} else {
						logger.error("外网测试接口不连通");
						msg = ResultMsg.failed("外网测试接口不连通");
					}
					break;
				}
			}
		} catch (Exception e) {
			msg = ResultMsg.failed("Upnp设置失败");
		}
		// msg is still null only when all 120 passes saw the flag stay pending, which is reported
		// as a timeout.
		if (msg == null) {
			msg = ResultMsg.failed("Upnp超时设置失败");
		}
		// Only getUpnpInfo yields code 1 here; any failure clears the state again, so no half-set
		// mapping is left reported as valid.
		if (msg.getCode() != 1) {
			clearUpnpState();
		}
		isUpnpChecking = false;
		return msg;
	}


	/**
	 * 验证upnp端口映射
	 *
	 * @param port
	 * @return
	 */
	public boolean testUpnpUrlAndPort(Integer port) {
		String ip = PropertyHelper.upnpIp;
		// With no public IP or no port there is nothing to call, so the mapping counts as
		// unreachable without a request.
		if (StrUtil.isBlank(ip) || port == null)
			return false;
		JSONObject sendData = new JSONObject();
		sendData.put("cmdName", "unnpconnection");
		sendData.put("deviceId", PropertyHelper.deviceId);
		sendData.put("AppId", "YOUR_APP_ID");
		sendData.put("TimeStamp", System.currentTimeMillis());
		sendData.put("data", new JSONObject());
		JSONObject resp = ServiceSingleFactory.getInstance(OkHttpClientUtils.class).doHttpsPost("https://" + ip + ":" + port + "/command/public", sendData.toString());
		// The mapping passes only if the device answers its own public address with code 1; a null
		// response or any other code means unreachable.
		if (resp != null && resp.getInt("code") == 1) {
			return true;
		}
		return false;
	}


	/**
	 * 取消UPNP映射
	 *
	 * @param msgModel
	 */
	public ResultMsg clearUpnpMapping(MsgModel msgModel) {
		// The flag is set first so setUpnpMapping is refused while the mapping is being removed.
		isUpnpChecking = true;
		clearUpnpState();
		PropertyHelper.isUpnp = 0;
		PropertyHelper.updateProperties("is_upnp", PropertyHelper.isUpnp.toString());
		try {
			UPNPManager.RemoveClientUpnp("TCP", PropertyHelper.https_port);
		} catch (Exception e) {
			// A failure to remove the router mapping is only logged; the feature is already off
			// and saved, and success is returned anyway.
			logger.error("移除upnp端口映射失败");
		} finally {
			isUpnpChecking = false;
		}
		return ResultMsg.success();
	}
}
