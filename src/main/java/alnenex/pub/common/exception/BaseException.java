/*
 * Unchecked exception that carries an IResultCode. It is built either from a predefined ResultCode
 * or from a message and a numeric code wrapped in an anonymous IResultCode.
 */
package alnenex.pub.common.exception;

import alnenex.common.result.code.IResultCode;
import alnenex.common.result.code.ResultCode;

public class BaseException extends IllegalArgumentException {
    private IResultCode resultCode;

    public BaseException(ResultCode resultCode){
        this.resultCode = resultCode;
    }

    public BaseException(String errMsg,int code) {
        // The anonymous class captures errMsg and code, so getResultCode reports exactly those
        // values. getMessage() stays null because neither constructor passes a message up.
        IResultCode resultCode = new IResultCode() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getInfo() {
                return errMsg;
            }
        };
        this.resultCode = resultCode;
    }

    public IResultCode getResultCode() {
        return resultCode;
    }



}
