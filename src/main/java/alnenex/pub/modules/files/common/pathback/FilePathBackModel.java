/*
 * Holds one file or folder record as a Nutz Dao entity for the file_path table: its path, its
 * place in the folder tree, media metadata and deletion state. Lombok generates accessors,
 * equals/hashCode, a builder and an all-fields constructor. Two hand-written constructors fill
 * only the identity, path and tree fields and leave the rest null.
 */
package alnenex.pub.modules.files.common.pathback;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 文件记录
 */
@Table("file_path")
@TableIndexes({@Index(fields = "realPath"),@Index(fields = "parentIdsPath", unique = false)})
@Data
@Builder
@AllArgsConstructor
public class FilePathBackModel implements Serializable {
    @Id
    @Comment("记录id")
    private Long id;

    // Indexed in the table declaration, alongside a non-unique index on parentIdsPath.
    @Column(value = "real_path")
    @Comment("文件真实路径")
    @ColDefine(width = 256)
    private String realPath;

    // Before an insert, Nutz fills this with the current time if it is still null, which satisfies
    // the not-null column.
    @Column("create_date")
    @Comment("创建时间")
    @PrevInsert(now = true, nullEffective = true)
    @ColDefine(notNull = true)
    private Long createDate;

    @Column("name")
    private String name;

    @Column("parent_path")
    private String parentPath;

    // Holds the chain of ancestor ids wrapped in slashes, such as /1/23/, within 512 characters.
    @ColDefine(notNull = true, width = 512)
    @Column("parent_ids_path")
    @Comment("父级ids路径，如/1/23/")
    private String parentIdsPath;

    @Column("safety_type")
    private Integer safetyType;

    @Column("is_file")
    private Integer isFile;

    @Column("is_del")
    private Boolean isDel;

    @Column("mime_type")
    @Comment("文件mime_type类型")
    private String mineType;

    @Column("file_md5")
    @Comment("文件md5")
    private String fileMd5;

    @Column("file_len")
    @Comment("文件长度")
    private Long fileLen;

    @Column("size")
    @Comment("文件大小(1.2MB)")
    private String size;

    @Column("file_type")
    @Comment("文件类型（1-pic 2-music 3-video 4-doc 5-other）")
    private Integer fileType;

    @Column("file_doc_type")
    @Comment("文档类型:1-DOC，2-XLS，3-PPT，4-PDF，5-DOC_OTHER，6-ZIP")
    private Integer fileDocType;

    @Column("video_time")
    @Comment("视频时间")
    private Long videoTime;

    @Column("ori_date_time")
    @Comment("文件原始时间（最后修改时间）")
    private Long oriDateTime;

    @Column("ori_system")
    @Comment("上传来源1、加号上传 2、SD卡导入 3、U盘导入 4、Airkiss上传 5、公众号上传 6、360云盘导入 7、百度云盘导入")
    private Integer oriSystem;

    @Column("del_time")
    @Comment("删除时间戳")
    private Long delTime;

    // This field has no column annotation, and neither have the two disk-path fields below.
    // Lombok's builder does not apply this initializer, so builder-made objects keep actType null
    // unless it is set.
    Integer actType = 1;

    protected String targetDiskPath;

    String oriDiskPath;

    public FilePathBackModel() {
    }

    // Sets the tree fields, including parentIdsPath and isFile, and leaves metadata such as
    // createDate null.
    public FilePathBackModel(Long id, Integer isFile, String realPath, String name, String parentPath, String parentIdsPath, Integer safetyType, Boolean isDel) {
        this.isFile = isFile;
        this.id = id;
        this.realPath = realPath;
        this.name = name;
        this.parentPath = parentPath;
        this.parentIdsPath = parentIdsPath;
        this.safetyType = safetyType;
        this.isDel = isDel;
    }


    // Unlike the constructor above, this one leaves isFile and parentIdsPath null.
    public FilePathBackModel(Long id, String realPath, String name, String parentPath, Integer safetyType, Boolean isDel) {
        this.id = id;
        this.realPath = realPath;
        this.name = name;
        this.parentPath = parentPath;
        this.safetyType = safetyType;
        this.isDel = isDel;
    }

}
