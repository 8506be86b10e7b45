/*
 * Visibility classes for a file, with codes 0 to 4: private, and public or partly public, each
 * split into root and non-root.
 */
package alnenex.pub.common.enums;

public enum FileIsPriEnums {
    PUBLIC_ROOT(0), // 公有
    PRIVATE(1), //个人
    PART_PUB_ROOT(2), // 部分公有根目录
    PART_PUB_NOT_ROOT(3), // 部分公有非根目录
    PUBLIC_NOT_ROOT(4); // 公有非根目录
    int value;

    public int getValue() {
        return value;
    }

    FileIsPriEnums(int value) {
        this.value = value;
    }


}
