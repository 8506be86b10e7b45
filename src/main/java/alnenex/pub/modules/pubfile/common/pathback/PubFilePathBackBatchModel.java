/*
 * Describes a bulk path change for a subtree. It holds the old IDs-path and parent-path prefixes,
 * which the field comments say are used as LIKE conditions, together with their replacements and
 * the source and target disk paths inherited from the base model. Equality ignores the inherited
 * fields.
 */
package alnenex.pub.modules.pubfile.common.pathback;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 批量修改路径
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
public class PubFilePathBackBatchModel extends PubFilePathBackModel {

    /**
     * 旧父层IDs路径 做为like条件 例如: 0#1# 代表父路径为根,根ID=1
     */
    private String oldParentIdsPath;

    /**
     * 新父层IDs路径
     */
    private String newParentIdsPath;

    /**
     * 旧父级路径, 做为like条件 例如： res/ ，代替回传服务器-绝对路径
     */
    private String oldParentPath;

    /**
     * 新父级路径， 回传客户端-相对路径
     */
    private String newParentPath;

    @Override
    public Integer getActType() {
        // The fixed code 2 marks the batch variant, while the delete variant returns 3.
        return 2;
    }

    /**
     * The disk paths go through inherited setters because those fields live in the parent class,
     * while the four prefix fields are assigned directly.
     */
    public PubFilePathBackBatchModel(String oriDiskPath, String targetDiskPath, String oldParentIdsPath,
            String newParentIdsPath, String oldParentPath, String newParentPath) {
        setOriDiskPath(oriDiskPath);
        setTargetDiskPath(targetDiskPath);
        this.oldParentIdsPath = oldParentIdsPath;
        this.newParentIdsPath = newParentIdsPath;
        this.oldParentPath = oldParentPath;
        this.newParentPath = newParentPath;
    }
}
