/*
 * Uniform response envelope whose static factories fill code, info and data, while Lombok
 * generates the accessors, equals and hashCode. Success always uses SUCCESS_CODE with a fixed
 * message; failures take their code from an IResultCode.
 */
package alnenex.common.result.msg;

import alnenex.common.result.code.IResultCode;
import alnenex.common.result.code.ResultCode;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一返回结果，getter即应答的键：code/info/data/messageId，code为1表示成功
 */
@Data
@NoArgsConstructor
public class ResultMsg<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SUCCESS_CODE = 1;

    private int code;

    private String info;

    private T data;

    /**
     * No factory sets this field; callers assign it through the generated setter.
     */
    private String messageId;

    public ResultMsg(int code, String info, T data) {
        this.code = code;
        this.info = info;
        this.data = data;
    }

    /**
     * The data is null, so the response carries only the code and the info.
     */
    public static <T> ResultMsg<T> success() {
        return success(null);
    }

    public static <T> ResultMsg<T> success(T data) {
        return new ResultMsg<>(SUCCESS_CODE, "成功", data);
    }

    public static <T> ResultMsg<T> message(IResultCode resultCode) {
        return result(resultCode, null);
    }

    public static <T> ResultMsg<T> failed() {
        return message(ResultCode.FAILED);
    }

    /**
     * Keeps code 0 from FAILED but replaces its default text with the given info.
     */
    public static <T> ResultMsg<T> failed(String info) {
        return failed(ResultCode.FAILED, info);
    }

    public static <T> ResultMsg<T> failed(IResultCode resultCode, String info) {
        return new ResultMsg<>(resultCode.getCode(), info, null);
    }

    public static <T> ResultMsg<T> forbidden(T data) {
        return result(ResultCode.FORBID, data);
    }

    /**
     * Copies both the code and its default message. For example, FORBID gives 403 with that
     * entry's text.
     */
    public static <T> ResultMsg<T> result(IResultCode resultCode, T data) {
        return new ResultMsg<>(resultCode.getCode(), resultCode.getInfo(), data);
    }

    public static <T> ResultMsg<T> result(int code, String info, T data) {
        return new ResultMsg<>(code, info, data);
    }
}
