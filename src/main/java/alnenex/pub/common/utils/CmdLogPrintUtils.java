/*
 * Keeps a mutable set of command names whose logs should be printed; createUploadTaskV2 is in it
 * from the start. Messages add or remove the name found in the cmd field of their JSON data, and
 * isPrintCmd checks a name against the set.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Sets;

import alnenex.pub.vo.MsgModel;

import java.util.Set;

import org.json.JSONObject;

public class CmdLogPrintUtils {

    /**
     * 添加命令打印
     * @param msgModel
     */
    public static void addPrintCmd(MsgModel msgModel) {
        // getString throws JSONException when cmd is absent. A blank name is ignored, and adding a
        // name that is already present leaves the set unchanged.
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String cmd = jsonData.getString("cmd");
        if (StrUtil.isNotBlank(cmd)) logCmdSet.add(cmd);
    }


    /**
     * 删除命令打印
     * @param msgModel
     */
    public static void delPrintCmd(MsgModel msgModel) {
        JSONObject jsonData = new JSONObject(msgModel.getRecData());
        String cmd = jsonData.getString("cmd");
        if (StrUtil.isNotBlank(cmd)) logCmdSet.remove(cmd);
    }


    /**
     * 是否可以打印该命令
     * @param cmdName
     * @return
     */
    public static boolean isPrintCmd(String cmdName) {
        return logCmdSet.contains(cmdName);
    }

    private static Set<String> logCmdSet = Sets.newHashSet("createUploadTaskV2");

}
