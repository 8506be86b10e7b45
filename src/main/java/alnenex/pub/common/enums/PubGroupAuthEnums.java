/*
 * Group member permission codes; getType yields the stored number, 1 for EDIT.
 */
package alnenex.pub.common.enums;

/**
 * 公共群组成员权限(member_authority)
 */
public enum PubGroupAuthEnums {
    EDIT(1); // 可编辑

    private final int type;

    PubGroupAuthEnums(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
