/*
 * Holds the values that describe one file entry for condition building: its ids and name, the
 * parent id with its path and ids path, the disk key and status, four control fields, source and
 * target disk keys and a real path. Instances come from the no-argument constructor with chained
 * setters or from the all-argument constructor, since this class has no builder.
 */
package alnenex.pub.modules.files.common.sqlbuilder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通用优化过的file条件dto
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class ParentCnd {
    /**
     * 基础
     */
    private Long id;
    /**
     * userId has no hand-written fluent setter, so its Lombok setter returns void and ends any
     * setter chain.
     */
    private Long userId;
    private String name;

    /**
     * 父级
     */
    private Long parentId;
    private String parentPath;
    private String parentIdsPath;

    /**
     *  磁盘（本尊）
     */
    private Integer diskKey;
    /**
     * As a boxed Boolean, diskStatus can stay null, and Lombok names its getter getDiskStatus, not
     * isDiskStatus.
     */
    private Boolean diskStatus;

    /**
     *  控制
     */
    private Integer isCollect;
    private Integer isPri;
    private Integer safetyType;
    private Integer labelNum;

    /**
     * 其他扩展
     */
    private Integer oriDiskKey;
    private Integer targetDiskKey;
    private String realPath;

    /**
     * Each hand-written setter returns this for chaining, and Lombok skips generating its own
     * setter for that field.
     */
    public ParentCnd setParentId (Long parentId) {
        this.parentId = parentId;
        return this;
    }
    public ParentCnd setName (String name) {
        this.name = name;
        return this;
    }
    public ParentCnd setDiskKey(Integer diskKey) {
        this.diskKey = diskKey;
        return this;
    }
    public ParentCnd setParentIdsPath(String parentIdsPath) {
        this.parentIdsPath = parentIdsPath;
        return this;
    }
    public ParentCnd setId(Long id) {
        this.id = id;
        return this;
    }
    public ParentCnd setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }
    public ParentCnd setDiskStatus(Boolean diskStatus) {
        this.diskStatus = diskStatus;
        return this;
    }
    public ParentCnd setOriDiskKey(Integer oriDiskKey) {
        this.oriDiskKey = oriDiskKey;
        return this;
    }
    public ParentCnd setTargetDiskKey(Integer targetDiskKey) {
        this.targetDiskKey = targetDiskKey;
        return this;
    }
    public ParentCnd setSafetyType(Integer safetyType) {
        this.safetyType = safetyType;
        return this;
    }
    public ParentCnd setIsCollect(Integer isCollect) {
        this.isCollect = isCollect;
        return this;
    }
    public ParentCnd setIsPri(Integer isPri) {
        this.isPri = isPri;
        return this;
    }
    public ParentCnd setLabelNum(Integer labelNum) {
        this.labelNum = labelNum;
        return this;
    }
    public ParentCnd setRealPath(String realPath) {
        this.realPath = realPath;
        return this;
    }
}
