/*
 * Maps a repeat_file row that groups, for one user on one disk, the ids of files that share one
 * MD5, with a flag saying whether the group has been handled.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Table("repeat_file")
@Data
@TableIndexes({@Index(unique = false, fields = "userId")})
public class RepeatFileEntity extends BaseEntity {

  @Column("user_id")
  @Comment("用户id")
  private Long userId;

  @Column("file_md5")
  @Comment("文件md5")
  private String fileMd5;

  @Column("disk_key")
  @Comment("磁盘diskKey")
  private int diskKey;

  @Column("fileIds")
  @Comment("文件id多个用英文逗号分隔")
  private String fileIds;

  // For this primitive boolean, Lombok names the accessors isDeal() and setDeal().
  @Column("is_deal")
  @Comment("是否已处理")
  private boolean isDeal;

}
