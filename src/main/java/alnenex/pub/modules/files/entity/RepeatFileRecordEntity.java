/*
 * Maps a repeat_file_record row that tracks one duplicate-scan run for a user: its scope
 * (directory ids or a disk), the file-type filter, the progress state, the finish time, and the
 * totals found against those deleted.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("repeat_file_record")
@Data
public class RepeatFileRecordEntity extends BaseEntity {

  @Column("user_id")
  private Long userId;

  @Column("complete_time")
  @Comment("完成时间")
  private Date completeTime;

  @Column("state")
  @Comment("状态：0-正在去重 1-完成，未处理 2-处理完成")
  private int state;

  @Column("dirs")
  @Comment("去重目录ids")
  private String dirs;

  @Column("disk_key")
  @Comment("磁盘diskKey")
  private int diskKey;

  @Column("repeat_type")
  @Comment("去重类型,0:目录去重,1:磁盘去重")
  private int repeatType;

  @Column("select_type")
  @Comment("去重文件内容 -1:全部 1-照片 2-mp3 3-视频")
  private int selectType;

  @Column("total_repeat_count")
  @Comment("重复文件数量")
  private int totalRepeatCount;

  /**
   * Total size of the duplicates found, kept as a long like the deleted-space field below.
   */
  @Column("total_repeat_space")
  private long totalRepeatSpace;

  /**
   * Starts at zero, so a fresh record reports nothing deleted until counts are stored.
   */
  @Column("delete_repeat_count")
  @Comment("已删除重复文件数量")
  private int deleteRepeatCount = 0;

  @Column("delete_repeat_space")
  @Comment("已删除文件容量")
  private long deleteRepeatSpace = 0;
}
