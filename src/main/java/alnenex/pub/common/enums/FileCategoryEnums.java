/*
 * Separates personal (0) and public (1) file categories, and turns a stored int back into its
 * constant.
 */
package alnenex.pub.common.enums;

import alnenex.common.result.code.ResultCode;
import alnenex.pub.common.utils.CumeAssertUtils;

import java.util.Arrays;
import java.util.Optional;

public enum FileCategoryEnums {
    PERSONAL(0),PUBLIC(1);

    private int type;

    FileCategoryEnums(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static FileCategoryEnums getCategory(int type) {
        Optional<FileCategoryEnums> first = Arrays.stream(values()).filter(e -> e.getType() == type).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        // For an unmatched type such as 2, the assertion is given false along with DATA_ERROR's
        // code. The null below is reached only if that call returns normally.
        CumeAssertUtils.isTrue(false,"文件类型参数错误", ResultCode.DATA_ERROR.getCode());
        return null;
    }
}
