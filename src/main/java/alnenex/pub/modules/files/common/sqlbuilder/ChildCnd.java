/*
 * Groups the values one condition-building step needs: a source and target disk key, old and new
 * parent locations each kept as a path and an ids path, a deletion time and four control fields.
 * An instance can come from the Lombok builder, from the all-argument constructor, or from the
 * no-argument constructor followed by chained setters.
 */
package alnenex.pub.modules.files.common.sqlbuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 中间条件参数
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ChildCnd {

    /**
     * Boxed types let every field stay null until it is set, so a caller can tell an unset value
     * from zero.
     */
    private Integer oriDiskKey;
    private Integer targetDiskKey;

    /**
     * The old and new values are stored exactly as given; nothing checks that a path agrees with
     * its ids path.
     */
    private String oldParentPath;
    private String oldParentIdsPath;
    private String newParentPath;
    private String newParentIdsPath;

    private Long delTime;
    private Integer isCollect;
    private Integer isPri;
    private Integer safetyType;
    private Integer labelNum;

    public ChildCnd setOriDiskKey (Integer oriDiskKey) {
        this.oriDiskKey = oriDiskKey;
        return this;
    }
    public ChildCnd setNewParentIdsPath(String newParentIdsPath) {
        this.newParentIdsPath = newParentIdsPath;
        return this;
    }
    public ChildCnd setNewParentPath(String newParentPath) {
        this.newParentPath = newParentPath;
        return this;
    }
    public ChildCnd setOldParentIdsPath(String oldParentIdsPath) {
        this.oldParentIdsPath = oldParentIdsPath;
        return this;
    }
    public ChildCnd setOldParentPath(String oldParentPath) {
        this.oldParentPath = oldParentPath;
        return this;
    }
    public ChildCnd setTargetDiskKey(Integer targetDiskKey) {
        this.targetDiskKey = targetDiskKey;
        return this;
    }
    public ChildCnd setIsCollect(Integer isCollect) {
        this.isCollect = isCollect;
        return this;
    }
    public ChildCnd setIsPri(Integer isPri) {
        this.isPri = isPri;
        return this;
    }
    public ChildCnd setLabelNum(Integer labelNum) {
        this.labelNum = labelNum;
        return this;
    }
    public ChildCnd setSafetyType(Integer safetyType) {
        this.safetyType = safetyType;
        return this;
    }
    public ChildCnd setDelTime(Long delTime) {
        this.delTime = delTime;
        return this;
    }
}
