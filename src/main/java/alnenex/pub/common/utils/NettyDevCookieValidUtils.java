/*
 * Decides whether a Netty HTTP request carries a valid devCookie before a handler acts on it, and
 * writes the error response itself when the check fails. The JSON-body overload lets a fixed set
 * of command names through unchecked and otherwise reads the cookie from the request header. The
 * parameter-map overload flattens query parameters into a JSONObject and takes the cookie from a
 * parameter or, failing that, the header. Both pass cookie and parameters to
 * UserService.validDevCookie and return the result, so callers must stop on false because a
 * response has already been sent.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Sets;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.modules.sys.service.UserService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NettyDevCookieValidUtils {
    /**
     * 排除的命令
     */
    private static Set<String> excludeCmdSet = Sets.newHashSet("connection","stopDevice","userLoginDev","bindUserDeviceInFF",
            // 文件传输模块
             "getTransferDiskInfo","createTransferTask","cancleTransferTask","checkTransferState",
            "createTransferSubTask","transferProgressInfo","createTransDevTask","getDevRealSize","completeTransferTask"
    );

    /**
     * 验证异常返回false，正确返回true
     * @param ctx
     * @param request
     * @param jsonObject
     * @param releaseBuf
     * @return
     */
    public static boolean valid(ChannelHandlerContext ctx, FullHttpRequest request, JSONObject jsonObject, boolean releaseBuf){
        String cmdName = jsonObject.getString("cmdName");

        //返回不验证的接口,直接操作
        if (excludeCmdSet.contains(cmdName)){
            return true;
        }

        //验证devCookie
        String devCookie = request.headers().get("devCookie");
        // The whole parsed body goes along with the cookie; an absent header gives null here, and
        // how that is judged is left to validDevCookie.
        boolean isValid = IocBeanManager.ioc.get(UserService.class).validDevCookie(devCookie,jsonObject);

        if (!isValid){
            // The failure is reported as a JSON body under HTTP 200 via response2, and the request
            // is released only when releaseBuf is true.
            NettyResponseUtil.response2(ctx,request, ResultMsg.message(ResultCode.USER_TOKEN_EXPIRE),releaseBuf);
        }

        return isValid;
    }

    public static boolean valid(ChannelHandlerContext ctx, FullHttpRequest request, Map<String, List<String>> parameterMap){
        JSONObject jsonObject = new JSONObject();
        String devCookie = null;
        // Only the first value of each parameter is kept, so for a=1&a=2 the JSON holds a=1.
        for (Map.Entry<String, List<String>> entry : parameterMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            // The key match ignores case, so "devcookie" also supplies the cookie, and the entry
            // is still copied into the JSON under its original spelling.
            if ("devCookie".equalsIgnoreCase(key)){
                devCookie = value.get(0);
            }
            jsonObject.put(key, value.get(0));
        }

        // The header is consulted only when no parameter gave a non-blank cookie.
        if (StrUtil.isBlank(devCookie)){
            devCookie = request.headers().get("devCookie");
        }

        // An empty parameter map or no cookie anywhere is rejected with 403 before the service is
        // called; this path always releases the request.
        if (jsonObject.length()==0 || StrUtil.isBlank(devCookie)){
            NettyResponseUtil.NettyResponse response = new NettyResponseUtil.NettyResponse(HttpResponseStatus.FORBIDDEN,
                    ResultMsg.message(ResultCode.PUB_GROUP_NO_AUTH_ERROR));
            NettyResponseUtil.responseFileDownError(ctx, request, response, true);
            return false;
        }

        boolean isValid = IocBeanManager.ioc.get(UserService.class).validDevCookie(devCookie,jsonObject);

        if (!isValid){
            NettyResponseUtil.NettyResponse response = new NettyResponseUtil.NettyResponse(HttpResponseStatus.FORBIDDEN,
                    ResultMsg.message(ResultCode.PUB_GROUP_NO_AUTH_ERROR));
            NettyResponseUtil.responseFileDownError(ctx, request, response, true);
        }

        return isValid;
    }
}
