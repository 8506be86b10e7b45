/*
 * Holds the old and new name path and ids path that PubBatchUpdateSqlBuilder uses to select and
 * rewrite every descendant of the changed record, plus disk keys and a deletion time.
 */
package alnenex.pub.modules.pubfile.common.sqlbuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 更新/移动的子条件
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PubChildCnd {
    /**
     * 原磁盘key
     */
    private Integer oriDiskKey;

    /**
     * 目标磁盘key
     */
    private Integer targetDiskKey;
    /**
     * 旧的父路径
     */
    private String oldParentPath;

    /**
     * 旧的父id路径
     */
    private String oldParentIdsPath;

    /**
     * 新的父路径
     */
    private String newParentPath;

    /**
     * 新的父id路径
     */
    private String newParentIdsPath;

    /**
     * 删除时间
     */
    private Long delTime;

    /**
     * The hand-written setters return this so values can be chained straight off
     * genChildCondition(); Lombok then generates no setter of the same name, while getters,
     * builder and constructors still come from the annotations.
     */
    public PubChildCnd setOriDiskKey(Integer oriDiskKey) {
        this.oriDiskKey = oriDiskKey;
        return this;
    }

    public PubChildCnd setNewParentIdsPath(String newParentIdsPath) {
        this.newParentIdsPath = newParentIdsPath;
        return this;
    }

    public PubChildCnd setNewParentPath(String newParentPath) {
        this.newParentPath = newParentPath;
        return this;
    }

    /**
     * The builder appends % to this value for its LIKE filters, so it is the prefix that every
     * descendant's ids path must start with.
     */
    public PubChildCnd setOldParentIdsPath(String oldParentIdsPath) {
        this.oldParentIdsPath = oldParentIdsPath;
        return this;
    }

    public PubChildCnd setOldParentPath(String oldParentPath) {
        this.oldParentPath = oldParentPath;
        return this;
    }

    public PubChildCnd setTargetDiskKey(Integer targetDiskKey) {
        this.targetDiskKey = targetDiskKey;
        return this;
    }

    public PubChildCnd setDelTime(Long delTime) {
        this.delTime = delTime;
        return this;
    }
}
