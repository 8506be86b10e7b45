/*
 * Action types, each stored as an explicit integer code.
 */
package alnenex.common.enums;

/**
 * 动态类型(action_record.action_type / file_info.action_type)
 */
public enum ActionType {
    WX(0), // 微信
    UPLOAD(1), // 上传
    SHARE(2), // 共享(相册)
    IMG_BACKUP(3), // 相册备份
    EXTERNAL(4), // 外设复制
    SAMBA(5), // samba复制
    SHARE_COPY_2_USER(8), // 共享复制到个人
    SHARE_FILE(9), // 共享文件
    PUB_GROUP_FILE_ADD(10), // 添加文件到公共文件群组(ActionRecordDao的SQL按10查询)
    PUB_TO_PERSONAL_FILE_COPY(12); // 公共文件复制到个人

    private final int type;

    ActionType(int type) {
        this.type = type;
    }

    /**
     * Returns the stored code, not the ordinal. For example, SHARE_COPY_2_USER has ordinal 6 but
     * code 8, because codes 6, 7 and 11 have no constant.
     */
    public int getType() {
        return type;
    }
}
