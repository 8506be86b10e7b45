/*
 * Image size requested by a client, mapped from its integer code.
 */
package alnenex.common.enums;

/**
 * 请求的文件规格：0或2原图，1小图，3中图
 */
public enum FileSize {
    SOURCE(0),
    SMALL(1),
    MEDIUM(3);

    private final int type;

    FileSize(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Code 2 also gives SOURCE, and any unknown code, such as 7, gives SMALL.
     */
    public static FileSize valueOf(int type) {
        if (type == 0 || type == 2) {
            return SOURCE;
        }
        return type == MEDIUM.type ? MEDIUM : SMALL;
    }
}
