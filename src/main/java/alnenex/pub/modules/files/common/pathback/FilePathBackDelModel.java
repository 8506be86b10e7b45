/*
 * Carries a delete follow-up: the node path to remove and whether everything beneath it goes too,
 * tagged with action type 3.
 */
package alnenex.pub.modules.files.common.pathback;

import lombok.Data;

/**
 * 删除后续操作
 */
@Data
public class FilePathBackDelModel extends FilePathBackModel {
    /**
     * 是否删除该目录下所有文件/夹
     */
    private boolean delSubInfos;
    /**
     * 需要删除的节点路径
     */
    private String delIdsPath;

    /**
     * 行为类型
     */
    @Override
    public Integer getActType() {
        return 3;
    }
}
