/*
 * Dispatches label commands to a single LabelService. init passes each command name with this
 * instance to CommandHandler.registerToHandler. execute switches on the message's command name and
 * returns the service's ResultMsg for that name. Two names share one method, and every other name
 * maps to a method of its own.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.LabelService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Created by Nutz IoC so labelService is injected; without the container it stays null.
 */
@IocBean
@Command
public class LabelCommand implements ICommand {

    @Inject
    private LabelService labelService;

    /**
     * Every string here needs an identical case label in execute, since the String switch compares
     * with equals.
     */
    @Override
    public void init() {
        //创建标签
        CommandHandler.registerToHandler("createLabel",this);
        //修改标签
        CommandHandler.registerToHandler("updateLabel",this);
        //删除标签或标签文件
        CommandHandler.registerToHandler("deleteLabel",this);
        //获取标签列表
        CommandHandler.registerToHandler("getLabelList2",this);
        // 查询标签
        CommandHandler.registerToHandler("findLabel",this);
        // 查询标签文件
        CommandHandler.registerToHandler("findLabelFile",this);
        // 关联逻辑文件到逻辑标签
        CommandHandler.registerToHandler("relateLabel2",this);
        // 关联多个逻辑标签文件到逻辑标签
        CommandHandler.registerToHandler("relateLabel3",this);
        //获取文件所在的标签列表
        CommandHandler.registerToHandler("getLabelListForFileId",this);
        //从标签移出
        CommandHandler.registerToHandler("moveRelateLabel2",this);
        //删除关联
        CommandHandler.registerToHandler("delRelateLabel2",this);
        //获取标签文件的路径
        CommandHandler.registerToHandler("getFilePathForLabel2",this);
        // 删除多个文件的标签关联
        CommandHandler.registerToHandler("delRelateLabel3",this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        String cmdName = msgModel.getCmdName();
        // A null command name throws NullPointerException here instead of reaching default.
        switch (cmdName){
            case "createLabel": //创建标签
                return labelService.createLabel(msgModel);
            case "updateLabel": //修改标签
                return labelService.updateLabel(msgModel);
            case "deleteLabel": //删除标签或标签文件
                return labelService.deleteLabel(msgModel);
            // getLabelList2 falls through, so listing labels and searching labels both go to
            // findLabel.
            case "getLabelList2": //获取标签列表
            case "findLabel": // 查询标签
                return labelService.findLabel(msgModel);
            // relateLabel3 adds several files to a label at once, while relateLabel2 links a
            // single file.
            case "relateLabel3": // 添加文件到标签
                return labelService.relateLabel3(msgModel);
            case "relateLabel2": // 关联标签文件
                return labelService.relateLabel2(msgModel);
            case "getLabelListForFileId": // 获取文件所在的标签列表
                return labelService.getLabelListForFileId(msgModel);
            case "moveRelateLabel2": //从标签移出
                return labelService.moveRelateLabel2(msgModel);
            case "delRelateLabel2": // 删除关联
                return labelService.delRelateLabel2(msgModel);
            // The multi-file counterpart of delRelateLabel2.
            case "delRelateLabel3": // 删除多个文件的标签关联
                return labelService.delRelateLabel3(msgModel);
            case "getFilePathForLabel2": // 获取标签文件的路径
                return labelService.getFilePathForLabel2(msgModel);
            case "findLabelFile": // 查询标签文件
                return labelService.findLabelFile(msgModel);
            // Unknown names give null instead of an error ResultMsg.
            default:
                return null;
        }
    }
}
