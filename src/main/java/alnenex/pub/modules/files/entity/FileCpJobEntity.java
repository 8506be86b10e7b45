/*
 * Describes one copy or move job stored in file_cp_job, with source and target paths, whether both
 * sit on one disk, owner, target folder, file size, modification time, disk key and client type.
 * The ten-argument constructor fills these and gives each job its own uustr, while fields such as
 * md5, srcFileId, handStatus and groupId are left for callers to set. Equality is decided by
 * source path alone.
 */
package alnenex.pub.modules.files.entity;

import cn.hutool.core.util.IdUtil;

import alnenex.common.base.BaseEntity;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("file_cp_job")
@Data
@AllArgsConstructor
public class FileCpJobEntity extends BaseEntity {

    @Column("source_file")
    private String sourceFile;

    @Column("tag_file")
    private String tagFile;

    @Column("type")
    @Comment("复制或移动类型，详情见CopyType枚举类")
    private int type;

    @Column("is_same_disk")
    @Comment("是否同硬盘移动")
    private boolean isSameDisk;

    @Column("user_id")
    private Long userId;

    @Column("dir_id")
    private Long dirId;

    @Column("src_file_id")
    @Comment("从设备复制到smb时，源文件id")
    private Long srcFileId;

    @Column("hand_status")
    @Comment("处理状态：null或0-没处理， 1-开始处理(文件从个人移动到公共使用)")
    private Integer handStatus;

    @Column("src_file_category")
    @Comment("原文件类型：0-个人文件 1-公共文件")
    private Integer srcFileCategory;

    @Column("md5")
    private String md5;

    @Column("file_len")
    private long fileLen;

    @Column("disk_key")
    private Integer diskKey;
    @Column("last_modified")
    private long lastModified;

    @Column("uustr")
    private String uustr;

    @Column("dtype")
    @Comment("客户端类型 1 android端 2 ios端 3 windows端 4 Mac端")
    private Integer dtype;

    @Comment("公共文件群组groupId")
    @Column("group_id")
    private Long groupId;

    private BaseFileInfoEntity srcFileInfo;

    public FileCpJobEntity() {
    }

    /**
     * Sets only the listed fields; uustr comes from IdUtil.simpleUUID, a random UUID without
     * hyphens, so two jobs built from identical arguments still get different uustr values.
     */
    public FileCpJobEntity(Integer dtype, Long dirId, int type, Long userId, boolean isSameDisk, String sourceFile, String tagFile, long fileLen , long lastModified, Integer diskKey) {
        this.dtype = dtype;
        this.dirId = dirId;
        this.type = type;
        this.userId = userId;
        this.isSameDisk = isSameDisk;
        this.sourceFile = sourceFile;
        this.tagFile = tagFile;
        this.fileLen = fileLen;
        this.lastModified = lastModified;
        this.diskKey = diskKey;
        this.uustr = IdUtil.simpleUUID();
    }

    /**
     * Two jobs count as equal when their sourceFile strings match, whatever their target, type or
     * owner, so equals-based list lookups treat a second job for the same source as already
     * present; other object types fall back to BaseEntity equality.
     */
    @Override
    public boolean equals(Object object) {
        if( object instanceof FileCpJobEntity){
            FileCpJobEntity deviceModel = (FileCpJobEntity)object;
            return this.sourceFile.equals( deviceModel.getSourceFile() );
        }else{
            return super.equals(object);
        }
    }
}
