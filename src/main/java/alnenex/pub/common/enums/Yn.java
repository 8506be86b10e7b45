/*
 * Yes/no flag with boxed Integer codes: Y is 1 and N is 0.
 */
package alnenex.pub.common.enums;

/**
 * 是/否：1是 0否
 */
public enum Yn {
    Y(1),
    N(0);

    private final Integer type;

    Yn(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
