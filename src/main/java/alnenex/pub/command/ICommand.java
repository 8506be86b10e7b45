/*
 * Contract each registered command bean implements: register itself, then handle messages.
 */
package alnenex.pub.command;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.vo.MsgModel;

public interface ICommand
{
    /** 初始化方法  主要是将自己注入**/
    void init();

    /** 执行命令 **/
    ResultMsg execute(MsgModel msgModel);
}
