/*
 * Maps a file_share_relation row that records an owner sharing a file or folder with one chosen
 * user, so each recipient of the same item gets its own row.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Table("file_share_relation")
@Data
@TableIndexes({
  @Index(unique = false, fields = "fileId"),
  @Index(unique = false, fields = "userId"),
  @Index(unique = false, fields = "sharedUserId"),
})
public class ShareRelationEntity extends BaseEntity {
  private static final long serialVersionUID = 1L;

  @Column("user_id")
  @Comment("拥有者用户id")
  private Long userId;

  @Column("file_id")
  @Comment("分享文件id")
  private Long fileId;

  @Column("shared_user_id")
  @Comment("所选择分享用户id")
  private Long sharedUserId;

  // A boxed Boolean, so it can be null, and Lombok names its accessors getIsFile and setIsFile.
  @Column("is_file")
  @Comment("是否是文件: 0-文件夹 1-文件")
  private Boolean isFile;
}
