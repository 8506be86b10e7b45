/*
 * Guard helpers that throw a BaseException carrying a message and a numeric code when a check
 * fails; the message and code are given directly or taken from a ResultCode. notNull throws it
 * without a throws clause, so BaseException is unchecked and the other throws clauses are only
 * informational.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.util.StrUtil;

import alnenex.common.result.code.ResultCode;
import alnenex.pub.common.exception.BaseException;

public class CumeAssertUtils {

    /**
     * 参数不可以空
     *
     * @param text
     * @param errMsg
     * @param <T>
     * @return
     */
    public static <T extends CharSequence> T notBlank(T text, String errMsg, int errCode) throws BaseException {
        // Blank means null, empty or whitespace-only. On success the same argument is returned, so
        // a caller can check and assign in one step.
        if (StrUtil.isBlank(text)) {
            throw new BaseException(errMsg, errCode);
        }
        return text;
    }


    /**
     * 正常逻辑判断
     *
     * @param isTrue
     * @param errMsg
     */
    public static void isTrue(boolean isTrue, String errMsg, int errCode) throws BaseException {
        if (!isTrue) {
            throw new BaseException(errMsg, errCode);
        }
    }


    /**
     * 正常逻辑判断
     *
     * @param isTrue
     * @param resultCode
     */
    public static void isTrue(boolean isTrue, ResultCode resultCode) throws BaseException {
        if (!isTrue) {
            // The message comes from resultCode.getInfo() and the code from resultCode.getCode().
            throw new BaseException(resultCode.getInfo(), resultCode.getCode());
        }
    }


    /**
     * 不为空
     *
     * @param obj
     * @param errMsg
     * @param errCode
     */
    public static void notNull(Object obj, String errMsg, int errCode) {
        if (obj == null) {
            throw new BaseException(errMsg, errCode);
        }
    }


    /**
     * 不为空自带错误基本信息
     *
     * @param obj
     * @param resultCode
     */
    public static void notNull(Object obj, ResultCode resultCode) {
        if (obj == null) {
            throw new BaseException(resultCode.getInfo(), resultCode.getCode());
        }
    }
}
