/*
 * Maps one row of the pub_file_path table, a file or directory entry, through Nutz Dao
 * annotations, with Lombok generating accessors, a builder and the no-arg and all-args
 * constructors. Each row records its own real path, its parent path, a parentIdsPath string in the
 * /1/23/ form, and file metadata such as MD5, length, type codes and upload source. The Dao fills
 * createDate with the current time before insert when it is null. The two hand-written
 * constructors build lighter instances that carry only identity and path fields.
 */
package alnenex.pub.modules.pubfile.common.pathback;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * PubFilePathBackModel
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table("pub_file_path")
@TableIndexes({
        // Both columns get their own index; the parentIdsPath one states unique = false
        // explicitly, while the realPath one leaves uniqueness at the annotation default.
        @Index(fields = {"realPath"}),
        @Index(fields = {"parentIdsPath"}, unique = false)})
public class PubFilePathBackModel implements Serializable {
    /**
     * 记录id.
     */
    @Id
    @Comment("记录id")
    private Long id;
    /**
     * 群组id.
     */
    @Column("group_id")
    @Comment("群组id")
    private Long groupId;
    /**
     * 文件路径.
     */
    @Column("real_path")
    @Comment("文件真实路径")
    @ColDefine(width = 256)
    private String realPath;
    /**
     * 创建时间.
     */
    @Column("create_date")
    @Comment("创建时间")
    @PrevInsert(now = true, nullEffective = true)
    @ColDefine(notNull = true)
    private Long createDate;
    /**
     * 文件名称.
     */
    @Column("name")
    private String name;
    /**
     * 文件父级路径.
     */
    @Column("parent_path")
    private String parentPath;
    /**
     * 文件父级路径名称id.
     */
    @ColDefine(notNull = true, width = 512)
    @Column("parent_ids_path")
    @Comment("父级ids路径，如/1/23/")
    private String parentIdsPath;
    /**
     * 是否为文件
     */
    @Column("is_file")
    private Integer isFile;
    /**
     * 文件mime_type类型
     */
    @Column("mime_type")
    @Comment("文件mime_type类型")
    private String mineType;
    /**
     * 文件md5
     */
    @Column("file_md5")
    @Comment("文件md5")
    private String fileMd5;
    /**
     * 文件长度
     */
    @Column("file_len")
    @Comment("文件长度")
    private Long fileLen;
    /**
     * 文件大小
     */
    @Column("size")
    @Comment("文件大小(1.2MB)")
    private String size;
    /**
     * 文件类型
     */
    @Column("file_type")
    @Comment("文件类型（1-pic 2-music 3-video 4-doc 5-other）")
    private Integer fileType;
    /**
     * 文档类型:1-DOC，2-XLS，3-PPT，4-PDF，5-DOC_OTHER，6-ZIP
     */
    @Column("file_doc_type")
    @Comment("文档类型:1-DOC，2-XLS，3-PPT，4-PDF，5-DOC_OTHER，6-ZIP")
    private Integer fileDocType;
    /**
     * 视频时间
     */
    @Column("video_time")
    @Comment("视频时间")
    private Long videoTime;
    /**
     * 文件原始时间（最后修改时间）
     */
    @Column("ori_date_time")
    @Comment("文件原始时间（最后修改时间）")
    private Long oriDateTime;
    /**
     * 上传来源
     */
    @Column("ori_system")
    @Comment("上传来源1、加号上传 2、SD卡导入 3、U盘导入 4、Airkiss上传 5、公众号上传 6、360云盘导入 7、百度云盘导入")
    private Integer oriSystem;

    /**
     * 操作类型，默认1
     */
    @Builder.Default
    Integer actType = 1;

    /**
     * 目标磁盘地址
     */
    protected String targetDiskPath;

    /**
     * 原始磁盘地址
     */
    String oriDiskPath;

    // Fills only id, isFile, realPath, name, parentPath and parentIdsPath; every other field,
    // including the metadata columns, is left as the field declaration or the type default gives
    // it.
    public PubFilePathBackModel(Long id, Integer isFile, String realPath, String name, String parentPath,
                                String parentIdsPath, Integer safetyType, Boolean isDel) {
        this.isFile = isFile;
        this.id = id;
        this.realPath = realPath;
        this.name = name;
        this.parentPath = parentPath;
        this.parentIdsPath = parentIdsPath;
    }

    // Like the fuller constructor but without isFile and parentIdsPath, so both stay null;
    // parentIdsPath is declared not null for the column, so it must be set before such an instance
    // is inserted.
    public PubFilePathBackModel(Long id, String realPath, String name, String parentPath,
                                Integer safetyType, Boolean isDel) {
        this.id = id;
        this.realPath = realPath;
        this.name = name;
        this.parentPath = parentPath;
    }
}
