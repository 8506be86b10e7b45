/*
 * Answers signalling traffic for the device. Tasks received as the default service go to PeerUtils
 * file transfer, and JSON signalling data is turned into a MsgModel and routed by its command
 * name. Status and pass ID queries are answered directly with plain JSON. Every other command
 * except requestShareFiles passes a validation step and then the command handler, and its result
 * is serialised and gzip-compressed. A null return means no reply is produced for that message.
 */
package alnenex.pub.net.service;

import ch.qos.logback.classic.Logger;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.p2p.service.SignalTransService;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.impl.PreValidCommand;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.exception.BaseException;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.modules.sys.entity.UserEntity;
import alnenex.pub.net.p2ptask.PeerUtils;
import alnenex.pub.vo.MsgModel;
import alnenex.pub.vo.SignalToMqtt;

import io.rtc.dao.PeerManager;
import io.rtc.task.IActivatedTask;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SignalTransServiceImpl extends SignalTransService {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(SignalTransServiceImpl.class);
    private static final Logger logger = (Logger) LoggerFactory.getLogger(SignalTransServiceImpl.class);

    public SignalTransServiceImpl(String cookies, String deviceId, String turnHost, int turnPort, String turnUser, String turnPass, String dcsHost, int dcsPort, String dcsPointName) {
        super(cookies, deviceId, turnHost, turnPort, turnUser, turnPass, dcsHost, dcsPort, dcsPointName);
    }


    /**
     * 接收到作为默认服务的任务
     *
     * @param activatedTask
     */
    @Override
    public void handleOnReceive(IActivatedTask activatedTask) {
        // Every task received here is handed to the file-transfer dispatcher without inspection.
        PeerUtils.fileTransfer(activatedTask);
    }


    /**
     * 信令传输实现
     *
     * @param dataObject
     * @return
     */
    @Override
    public String handleOnReceiveData(JSONObject dataObject) {
        SignalToMqtt po = new SignalToMqtt(dataObject);

        MsgModel messageData = po.getMsgModel();

        // A message that yields no MsgModel falls through to a null return.
        if (null != messageData) {
            String cmdName = messageData.getCmdName();


            // isOnline is matched ignoring case and is answered uncompressed with the connection
            // info.
            if ("isOnline".equalsIgnoreCase(cmdName)) {
                //在线
                JSONObject infoData = HttpJsonData.getJsonConnetMsg();
                String resp = infoData.toString();
                logger.info("method:RecMsg(): 信令中心在线返回--> {}", resp);
                return resp;
            } else if ("RequestPassID".equals(cmdName)) {
                JSONObject infoData = HttpJsonData.getJsonConnetMsg();
                JSONObject jsonData = new JSONObject();
                // RegisteredPassID is called with the message's to and from, and its result is
                // returned under data.PassID; this command name is matched case-sensitively.
                jsonData.put("PassID", PeerManager.RegisteredPassID(po.getTo(),po.getFrom()));
                infoData.put("data", jsonData);
                return infoData.toString();
            } else if (!"requestShareFiles".equalsIgnoreCase(cmdName)){//共享文件请求不在此处理
                //校验
                ResultMsg resultMsg = IocBeanManager.ioc.get(PreValidCommand.class).safeValid(messageData);
                if (resultMsg != null) {
                    resultMsg.setMessageId(messageData.getMessageId());
                } else {
                    //处理数据
                    try {
                        resultMsg = CommandHandler.exceCommand(messageData);
                    } catch (Exception e) {
                        // A BaseException becomes a result carrying its code; any other exception
                        // is rethrown wrapped in RuntimeException, so the caller gets the
                        // exception instead of a reply.
                        if (e instanceof BaseException) {
                            BaseException baseException = (BaseException) e;
                            resultMsg = ResultMsg.result(baseException.getResultCode(), "");
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }
                if (resultMsg != null) {
                    resultMsg.setMessageId(messageData.getMessageId());
                } else {
                    // A null result from the handler is reported as ORDER_NOT_EXISTED with the
                    // message attached.
                    resultMsg = ResultMsg.result(ResultCode.ORDER_NOT_EXISTED, messageData);
                }
                JSONObject strReturn = (JSONObject) JSONObject.wrap(resultMsg);

                if (null != strReturn) {
                    // Only this branch compresses its reply; if wrap gives null, the method
                    // returns null.
                    return gzip(strReturn.toString());
                }
            }

        }

        return null;
    }

    public boolean isDeviceUser(String account) {
        CacheManager cacheManager = IocBeanManager.ioc.get(CacheManager.class);
        UserEntity userEntity = cacheManager.getUser(account);
        // True only when the account is in the cache and marked as authorised; an unknown account
        // gives false.
        if (null != userEntity && userEntity.getIsAuth()) {
            return true;
        }
        return false;
    }



}
