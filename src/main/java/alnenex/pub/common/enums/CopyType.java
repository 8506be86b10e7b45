/*
 * Lists the copy and move directions between personal, PUB, SMB and peripheral locations, each
 * tied to an int code. The static helpers take that raw int code, not a constant, so callers pass
 * getType() values in.
 */
package alnenex.pub.common.enums;

import alnenex.common.enums.FileDecoderType;

public enum CopyType {
    COPY_SMB_TO_PERSON(1), // 拷贝局域网下到个人
    COPY_PERSON_TO_SMB(2), // 拷贝个人到局域网
    COPY_PERIPHERAL_TO_PERSON(4), // 拷贝外设数据到个人
    COPY_PERSON_TO_PERIPHERAL(5), // 拷贝个人到外设

    COPY_PERSON_SHARE_TO_PERSON(6), // 个人到个人共享
    COPY_PERIPHERAL_TO_PUB(7), // 外设到云端
    COPY_PUB_TO_PERIPHERAL(8), // 云端到外设
    COPY_PERSON_TO_PUB(11), // 个人到云端
    MOVE_PERSON_TO_PUB(12), //  内部移动
    COPY_PUB_TO_PERSON(13),
    COPY_PUB_TO_PUB(14), // 内部拷贝-分享
    COPY_PERSON_TO_PERSON(15); // 内部拷贝

    private int type;

    CopyType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 先拷贝，后加密或者解密
     */
    public static FileDecoderType getFileDecoderType(int type){
        // Only codes 1 and 4, which bring data into the personal side, map to ENCRYPTION, and only
        // 2 and 5, which send it out, map to DECRYPTION. Every other code, for example 11, returns
        // null, which the caller has to handle.
        switch (type){
            case 1:
            case 4:
                return FileDecoderType.ENCRYPTION;
            case 2:
            case 5:
                return FileDecoderType.DECRYPTION;
            default:
                return null;
        }
    }


    public static int getSource(int copyType) {
        // Codes 4 and 7 share the result 3. Any code not listed falls through to 5, including
        // unknown ones such as 99.
        switch (copyType) {
            case 1: return 10;
            case 7:
            case 4: return 3;
            case 6: return 11;
            default: return 5;
        }
    }
}
