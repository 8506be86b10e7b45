/*
 * Maps a file or folder belonging to a group onto table pub_file_info, adding a required groupId
 * to the inherited columns. Its indexes cover lookups by parent, by owner, and by disk key
 * combined with owner and folder. It redeclares dtype, actionType and fileCategory, and defaults
 * fileCategory to 1.
 */
package alnenex.pub.modules.pubfile.entity;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Data
@Table("pub_file_info")
@TableIndexes({
        @Index(fields = {"parentPath"}, unique = false),
        @Index(fields = {"parentIdsPath"}, unique = false),
        @Index(fields = {"parentId"}, unique = false),
        @Index(fields = {"userId"}, unique = false),
        @Index(fields = {"userId", "parentId"}, unique = false),
        @Index(fields = {"diskKey", "userId", "parentId", "isFile", "parentPath"}, unique = false),
        @Index(fields = {"diskKey", "userId", "isFile", "parentPath"}, unique = false),
})
public class PubFileInfoEntity extends BaseFileInfoEntity {

    private static final long serialVersionUID = 1L;

    @Column("group_id")
    @Comment("群组id")
    @ColDefine(notNull = true)
    private Long groupId;

    // Redeclared on the same column as the base class. Lombok then generates getDtype and setDtype
    // here, overriding the base ones, so the base class's own dtype field is no longer reached
    // through them.
    @Column("dtype")
    @Comment("客户端类型 1 android端 2 ios端 3 windows端 4 Mac端")
    private Integer dtype;
    /**
     * 动态类型： 0-微信 1-上传 2-共享(相册) 3-相册备份  4-外设复制 5-samba复制 6-智能下载 7-OTG 8-共享复制到个人 9-共享文件 10-创建公共文件群组 11-添加文件到公共文件群组<br/>
     */
    @Column("action_type")
    @Comment("动态类型：0-微信，1-上传 2-共享(相册) 3-相册备份  4-外设复制 5-samba复制 6-智能下载 7-OTG 8-共享复制到个人 9-共享文件 10-创建公共文件群组 11-添加文件到公共文件群组 ")
    private Integer actionType;

    // 文件大类，默认 1
    private Integer fileCategory = 1;

}
