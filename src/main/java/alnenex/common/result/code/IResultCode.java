/*
 * Contract for a numeric result code together with its message text.
 */
package alnenex.common.result.code;

/**
 * 返回码
 */
public interface IResultCode {

    int getCode();

    String getInfo();
}
