/*
 * Two-state completion flag for a disk action, stored as 1 (not finished) or 2 (finished).
 */
package alnenex.pub.common.enums;

public enum DiskActionStatusEnums {
    NOT_FINISH(1),
    FINISH(2),
    ;
    int value;

    public int getValue() {
        return value;
    }

    DiskActionStatusEnums(int value) {
        this.value = value;
    }


}
