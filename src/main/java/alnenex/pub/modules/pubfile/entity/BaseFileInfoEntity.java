/*
 * Describes one stored file or folder record as a Nutz Dao entity mapped to table
 * base_file_info_entity. Column names each field's column, ColDefine sets its width and
 * nullability, and Lombok Data generates the accessors. Subclasses inherit every column and may
 * redeclare fields.
 */
package alnenex.pub.modules.pubfile.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * @description 文件基本信息表基类
 **/
@Data
@Table("base_file_info_entity")
public class BaseFileInfoEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;
    @Column("name")
    @Comment("文件名称(查看名称)")
    @ColDefine(notNull = true, width = 128)
    private String name;
    /**
     * Storage-side name, held apart from the display name kept in name.
     */
    @Column("real_name")
    @Comment("文件名称(实际存储名称)")
    @ColDefine(width = 512)
    private String realName;
    @Column("real_path")
    @Comment("文件实际存储路径")
    @ColDefine(width = 512)
    private String realPath;
    /**
     * A value of 0 marks an item at the root. parentIdsPath, such as /1/23/ for an item in folder
     * 23 inside folder 1, records the whole chain of ancestor ids.
     */
    @Column("parent_id")
    @Comment("父目录id，0-根目录 !=0不是根目录")
    @ColDefine(notNull = true)
    private Long parentId;
    @Column("disk_key")
    @Comment("硬盘串号的hash值")
    private Integer diskKey;
    @Column("disk_status")
    @Comment("硬盘挂载状态")
    private boolean diskStatus;
    @Column("parent_path")
    @Comment("父级目录")
    @ColDefine(width = 512)
    private String parentPath;

    //父级ids路径
    @Column("parent_ids_path")
    @Comment("父级ids路径，如/1/23/")
    @ColDefine(width = 512, notNull = true)
    private String parentIdsPath;
    /**
     * A display string such as 1.2MB, while fileLen holds the length as a number.
     */
    @Column("size")
    @Comment("文件大小(1.2MB)")
    private String size;

    //mine_type
    @Column("mime_type")
    @Comment("文件mime_type类型")
    private String mineType;
    @Column("file_md5")
    @Comment("文件md5")
    private String fileMd5;
    @Column("file_len")
    @Comment("文件长度")
    private Long fileLen;

    //文件类型:1-图片，2-音频，3-视频，4-文档，5-其他
    @Column("file_type")
    @Comment("文件类型（1-pic 2-music 3-video 4-doc 5-other）")
    private Integer fileType;
    @Column("file_doc_type")
    @Comment("文档类型:1-DOC，2-XLS，3-PPT，4-PDF，5-DOC_OTHER，6-ZIP")
    private Integer fileDocType;

    @Column("video_time")
    @Comment("视频时间")
    private Long videoTime;  //视频时长

    @Column("ori_date_time")
    @Comment("文件原始时间（最后修改时间）")
    private Long oriDateTime;

    //来源系统
    @Column("ori_system")
    @Comment("上传来源1、加号上传 2、SD卡导入 3、U盘导入 4、Airkiss上传 5、公众号上传 6、360云盘导入 7、百度云盘导入")
    private Integer oriSystem;
    /**
     * 0 means a folder and 1 a file, so folders and files share this table and one parentId tree.
     */
    @Column("is_file")
    @Comment("是否是文件:0-文件夹 1-文件")
    private Integer isFile;
    @Column("dtype")
    @Comment("客户端类型 1 android端 2 ios端 3 windows端 4 Mac端")
    private Integer dtype;
    /**
     * 动态类型： 0-微信 1-上传 2-共享(相册) 3-相册备份  4-外设复制 5-samba复制 6-智能下载 7-OTG 8-共享复制到个人 9-共享文件 10-创建公共文件群组 11-添加文件到公共文件群组<br/>
     */

    @Column("action_type")
    @Comment("动态类型：0-微信，1-上传 2-共享(相册) 3-相册备份  4-外设复制 5-samba复制 6-智能下载 7-OTG 8-共享复制到个人 9-共享文件 10-创建公共文件群组 11-添加文件到公共文件群组 ")
    private Integer actionType;

    /**
     * Required owner id; the fileCategory field below has no Column annotation, unlike the other
     * fields.
     */
    @Column("user_id")
    @Comment("用户id")
    @ColDefine(notNull = true)
    private Long userId;
    // 文件大类
    private Integer fileCategory;
}
