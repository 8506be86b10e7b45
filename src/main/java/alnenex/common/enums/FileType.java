/*
 * File categories with integer codes, plus a lenient reverse lookup.
 */
package alnenex.common.enums;

/**
 * 文件类型(file_type)：1图片 2音乐 3视频 4文档 5其他
 */
public enum FileType {
    PIC(1),
    MUSIC(2),
    VIDEO(3),
    DOCUMENT(4),
    OTHER(5);

    private final int type;

    FileType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Integer getIntegerType() {
        return type;
    }

    /**
     * 未知类型返回OTHER
     */
    public static FileType valueOf(int type) {
        // Scans the five constants in order. A code with no match, such as 0, falls back to OTHER
        // instead of failing.
        for (FileType fileType : values()) {
            if (fileType.type == type) {
                return fileType;
            }
        }
        return OTHER;
    }
}
