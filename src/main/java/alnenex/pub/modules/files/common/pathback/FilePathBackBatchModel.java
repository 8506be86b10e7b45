/*
 * Carries the data for a follow-up after a batch path change: the disk path before and after, plus
 * old and new prefixes for both the id path and the name path, and tags itself with action type 2
 * so it can be told apart from other FilePathBackModel subclasses.
 */
package alnenex.pub.modules.files.common.pathback;

import lombok.Data;

/**
 * 批量变更路径后续操作
 */
@Data
public class FilePathBackBatchModel extends FilePathBackModel {
    /**
     * 变更 id 的路径
     */
    private String oldParentIdsPath;
    private String newParentIdsPath;
    /**
     * 变更 name 的路径
     */
    private String oldParentPath;
    private String newParentPath;

    /**
     * 行为类型
     */
    @Override
    public Integer getActType() {
        // Fixed tag for this subclass; the delete model returns 3 instead.
        return 2;
    }

    public FilePathBackBatchModel(String oriDiskPath, String targetDiskPath,
                                  String oldParentIdsPath, String newParentIdsPath,
                                  String oldParentPath, String newParentPath,
                                  Integer safetyType, Boolean isDel) {
        this.setOriDiskPath(oriDiskPath);
        this.setTargetDiskPath(targetDiskPath);
        this.oldParentIdsPath = oldParentIdsPath;
        this.newParentIdsPath = newParentIdsPath;
        this.oldParentPath = oldParentPath;
        this.newParentPath = newParentPath;
        this.setSafetyType(safetyType);
        this.setIsDel(isDel);
    }

    /**
     * Leaves the four path fields null until the Lombok-generated setters fill them.
     */
    public FilePathBackBatchModel() {
    }
}
