/*
 * Image size variants with numeric codes 0, 1 and 3. Use getType rather than ordinal, since MEDIUM
 * is 3.
 */
package alnenex.pub.common.enums;

/**
 * 图片规格：0原图 1小图 3中图
 */
public enum PicNorms {
    ORIGIN(0),
    SAMLL(1),
    MEDIUM(3);

    private final int type;

    PicNorms(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
