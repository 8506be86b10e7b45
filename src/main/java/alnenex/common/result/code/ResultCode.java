/*
 * Result codes returned to clients, each pairing a numeric code with a default message.
 * ResultMsg.result copies both into a response, while failed(code, info) keeps the code and
 * replaces the text. The codes are grouped by their leading digits. Success, code 1, is defined in
 * ResultMsg, not here.
 */
package alnenex.common.result.code;

/**
 * 业务返回码(成功为1，见ResultMsg)
 */
public enum ResultCode implements IResultCode {

    /**
     * General outcomes, reusing HTTP-like numbers for forbidden and not found.
     */
    FAILED(0, "操作失败"),
    FORBID(403, "无权访问"),
    ORDER_NOT_EXISTED(404, "命令不存在"),
    PARAM_ERROR(601, "参数错误"),

    /**
     * User and login errors, 1001 to 1007.
     */
    USER_NO_AUTH_ERROR(1001, "用户未授权"),
    USER_TOKEN_EXPIRE(1002, "登录已过期"),
    USER_LOGIN_PWD_ERROR(1003, "账号或密码错误"),
    USER_LOGIN_DENY_ERROR(1004, "拒绝登录"),
    USER_LOGIN_REMOTE_COOKIE_ERROR(1005, "远程登录验证失败"),
    USER_NUM_LIMIT_MAX_ERROR(1006, "用户数已达上限"),
    USER_EXTERNAL_CONNECT_ERROR(1007, "外网访问未开通或已过期"),

    /**
     * Device and disk errors in the 1100 range.
     */
    DEVICE_NO_EXIST(1101, "设备不存在"),
    DEVICE_NO_SET_STORE(1102, "未设置存储盘"),
    DEVICE_NO_SPACE(1103, "设备空间不足"),
    DEVICE_NO_SPACE_ERROR(1104, "存储空间不足"),
    DEVICE_DISK_REMOVED(1105, "磁盘已移除"),
    DEVICE_DISK_UNMOUNTED_ERROR(1106, "磁盘未挂载"),
    DEVICE_ACCESS_NOT_IN_NEAR(1107, "请在局域网内操作"),
    DEVICE_OPERATE_CODE_ERR(1108, "操作码错误"),
    DEVICE_OPERATE_CODE_TIMEOUT(1109, "操作码确认超时"),
    DEVICE_OPERATE_CODE_CANCEL(1110, "操作码已取消"),
    DEVICE_UPNP_CHECKING(1111, "端口映射检测中"),
    DEVICE_SAMB_NO_PRIV_ERROR(1112, "共享盘无权限"),

    /**
     * File and data errors in the 2000 range. Codes 2005 and 2011 share the same text, so only the
     * code tells them apart.
     */
    FILE_NO_EXIST_ERROR(2003, "无此文件"),
    FILE_NAME_ERROR(2004, "文件名错误"),
    FILE_EXIST_ERROR(2005, "文件已存在"),
    FILE_UPLOAD_EXIST_ERROR(2006, "文件已上传"),
    FILE_UPLOADING(2007, "正在上传"),
    FILE_HANDLE_ERROT(2008, "文件处理失败"),
    DATA_ERROR(2010, "数据异常"),
    FILE_OR_DIR_EXIST_ERROR(2011, "文件已存在"),
    FILE_SPACE_NOT_AVAILABLE(2012, "可用空间不足"),
    FILE_IS_MOVING(2013, "文件正在移动"),
    FILE_MOVE_TIMEOUT(2014, "文件移动超时"),
    FILE_DEL_TIMEOUT(2015, "文件删除超时"),
    FILE_DEL_IS_MOVING_PART(2016, "部分文件正在移动"),
    FILE_RECOVERY_TIMEOUT(2017, "文件恢复超时"),
    DATA_NO_EXIST(2018, "数据不存在"),
    TASK_NN_ERROR(2019, "任务不存在"),
    CONTACT_MAX_LIMIT(2020, "通讯录备份已达上限"),

    /**
     * Label, group, safe box and duplicate-check task errors in the 3000 range.
     */
    LABEL_EXISTED(3001, "标签已存在"),
    GROUP_EXISTED(3002, "分组已存在"),
    PUB_GROUP_NO_AUTH_ERROR(3003, "无权限"),
    SBOX_IS_NOT_OPEN(3004, "保险箱未开启"),
    SBOX_PWD_CHECK_ERROR(3005, "保险箱密码错误"),
    SBOX_PWD_SET_OLD_ERROR(3006, "原密码错误"),
    REPEAT_TASK_IS_RUNNING(3007, "查重任务进行中"),
    REPEAT_TASK_IS_COMPETE(3008, "查重任务已完成");

    private final int code;

    private final String info;

    ResultCode(int code, String info) {
        this.code = code;
        this.info = info;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getInfo() {
        return info;
    }
}
