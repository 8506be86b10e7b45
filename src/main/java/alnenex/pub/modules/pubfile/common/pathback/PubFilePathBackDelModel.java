/*
 * Describes a delete by IDs path, optionally extending to descendants, with its action type fixed
 * at 3.
 */
package alnenex.pub.modules.pubfile.common.pathback;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 删除执行体
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class PubFilePathBackDelModel extends PubFilePathBackModel {

    /**
     * 是否删除子孙文件
     */
    private boolean delSubInfos;

    /**
     * 将被删除的IDs路径 例如: 0#1#
     */
    private String delIdsPath;

    @Override
    public Integer getActType() {
        // The code 3 separates deletes from the batch path change, which returns 2.
        return 3;
    }
}
