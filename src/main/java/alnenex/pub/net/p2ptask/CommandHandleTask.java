/*
 * Serves command requests that arrive as JSON text over a P2P channel and answers each one on the
 * same channel. onMessage parses the text into a BaseBody and turns its SecretReq content into a
 * MsgModel. It refuses non-common commands while external access is off, then runs a
 * pre-validation and the command handler. The signed result is written back into the same
 * BaseBody, gzip-compressed and sent. Failures after parsing are answered through sendErrorData,
 * which reuses the request body so the reply keeps its envelope. The constructor connects at once,
 * so the task is live as soon as it is built.
 */
package alnenex.pub.net.p2ptask;

import ch.qos.logback.classic.Logger;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.impl.PreValidCommand;
import alnenex.pub.common.utils.HttpJsonData;
import alnenex.pub.config.V1Config;
import alnenex.pub.modules.sys.service.UserService;
import alnenex.pub.vo.MsgModel;
import alnenex.pub.vo.SignalToMqtt;

import io.dcsgo.model.SecretReq;
import io.dcsgo.util.GzipData;
import io.dcsgo.util.JsonUtils;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.task.BaseTask;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * P2P 通道处理
 */
public class CommandHandleTask extends BaseTask {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(CommandHandleTask.class);

    /**
     * Looked up from the IoC container when the task is created, and asked on every message for
     * the external-access setting.
     */
    UserService userService = IocBeanManager.ioc.get(UserService.class);

    public CommandHandleTask(String id, String target, String label, String passID) {
        super(id, target, label, passID);
        // Runs after the field initialisers, so userService is already assigned before the channel
        // is opened.
        connect();
    }

    @Override
    protected void onRead() {

    }

    /**
     * 接收二进制数据
     * @param bytes
     */
    @Override
    protected void onData(byte[] bytes) {

    }

    @Override
    protected void onMessage(String data) {
        // Only text that begins with a brace is treated as a request; anything else, including
        // null, falls through to the format-error log at the end.
        if (data != null && data.startsWith("{")) {
            BaseBody baseBody;
            try {
                baseBody = PeerUtils.formatRequest(data);
            } catch (Exception e) {
                logger.error("method:onMessage(): 消息格式错误：{}", e);
                return;
            }
            if (null == baseBody) {
                return;
            }

            try {
                SecretReq<Object> content = (SecretReq<Object>) baseBody.getContent();
                SignalToMqtt signalToMqtt = new SignalToMqtt(content);
                MsgModel msgModel = signalToMqtt.getMsgModel();

                boolean allowExternalNet = userService.allowExternalNet();
                // Commands in V1Config.commonCmd are served whatever the setting; every other
                // command needs external access enabled, or the peer gets
                // USER_EXTERNAL_CONNECT_ERROR.
                if (!V1Config.commonCmd.contains(msgModel.getCmdName()) && !allowExternalNet) { // 即不是通用接口，且未开启外网访问时错误的
                    sendErrorData(baseBody, ResultCode.USER_EXTERNAL_CONNECT_ERROR.getCode(), ResultCode.USER_EXTERNAL_CONNECT_ERROR.getInfo());
                    return;
                }

                // A non-null result from safeValid is a rejection, and it is sent back in place of
                // running the command.
                ResultMsg msg = IocBeanManager.ioc.get(PreValidCommand.class).safeValid(msgModel);
                if (msg != null) {
                    msg.setMessageId(msgModel.getMessageId()); // 设置消息id, 必须
                } else {
                    //开始处理请求
                    msg = CommandHandler.exceCommand(msgModel); // 执行指令
                    if (msg != null) {
                        msg.setMessageId(msgModel.getMessageId()); // 设置消息id, 必须
                    } else {
                        // A null result from the handler is reported as ORDER_NOT_EXISTED, so the
                        // peer always gets a message id and a code.
                        msg = ResultMsg.result(ResultCode.ORDER_NOT_EXISTED, msgModel);
                    }
                }

                JSONObject strReturn = new JSONObject(msg);
                logger.info("method:onMessage(): 返回成功-->{}", strReturn);

                // The signed JSON replaces the request content, so the reply travels in the
                // request's own BaseBody envelope; only this success path is gzip-compressed.
                JSONObject res = HttpJsonData.addSign2_5(strReturn);
                baseBody.setContent(JsonUtils.toJsonObject(res.toString()));
                String respone = baseBody.toString();
                String gzipData = GzipData.CompressP2pData(respone);
                sendData(gzipData.getBytes(), false);

                return;
            } catch (Throwable e) {
                logger.error("method:onMessage(): 发送P2P数据异常 --> {}", e);
                sendErrorData(baseBody, -1, "数据异常");
                return;
            }
        }
        logger.error("method:onMessage(): 消息格式错误：{}", data);
    }

    @Override
    protected void onError(int i, String s) {
    }

    /**
     * Overwrites the request body's content with an ErrorResponse and sends it as plain bytes, not
     * compressed.
     */
    private void sendErrorData(BaseBody baseBody, int code, String info) {
        baseBody.setContent(new ErrorResponse(code, info).toJsonObject());
        String responeData = baseBody.toString();
        sendData(responeData.getBytes(), false);
        logger.error("method:sendErrorData(): HttpTask {} ,异常：{}", label, responeData);
    }

    @Override
    public void release() {
        super.release();
    }
}
