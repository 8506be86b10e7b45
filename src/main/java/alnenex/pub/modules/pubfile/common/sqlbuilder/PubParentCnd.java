/*
 * Describes the file or directory being moved or updated, for use as a chained condition object
 * when building SQL. Every setter returns this, so one expression can fill all the fields.
 */
package alnenex.pub.modules.pubfile.common.sqlbuilder;

import lombok.Data;

/**
 * 更新/移动的父条件(被操作的文件或目录本身)
 */
@Data
public class PubParentCnd {

    private Long id;
    private String name;

    /**
     * 父级
     */
    private Long parentId;
    private String parentPath;
    private String parentIdsPath;

    /**
     * 磁盘
     */
    private Integer diskKey;
    /**
     * The source and target disk keys are kept apart from diskKey, so a cross-disk move can carry
     * both sides at once.
     */
    private Integer oriDiskKey;
    private Integer targetDiskKey;

    public PubParentCnd setId(Long id) {
        this.id = id;
        return this;
    }

    public PubParentCnd setName(String name) {
        this.name = name;
        return this;
    }

    public PubParentCnd setParentId(Long parentId) {
        this.parentId = parentId;
        return this;
    }

    public PubParentCnd setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    public PubParentCnd setParentIdsPath(String parentIdsPath) {
        this.parentIdsPath = parentIdsPath;
        return this;
    }

    public PubParentCnd setDiskKey(Integer diskKey) {
        this.diskKey = diskKey;
        return this;
    }

    public PubParentCnd setOriDiskKey(Integer oriDiskKey) {
        this.oriDiskKey = oriDiskKey;
        return this;
    }

    public PubParentCnd setTargetDiskKey(Integer targetDiskKey) {
        this.targetDiskKey = targetDiskKey;
        return this;
    }
}
