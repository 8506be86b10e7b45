/*
 * Maps a file_label_relation row that links one label to one file, so labels and files form a
 * many-to-many relation through this table.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Table("file_label_relation")
@Data
@NoArgsConstructor
@TableIndexes({@Index(unique = true, fields = {"labelId", "fileId"})})
public class LabelRelationEntity extends BaseEntity {
  private static final long serialVersionUID = 1L;

  @Column("label_id")
  @Comment("标签id")
  private Long labelId;

  @Column("file_id")
  @Comment("文件id")
  private Long fileId;

  // Declaring this constructor removes Java's implicit default constructor, so @NoArgsConstructor
  // puts the empty one back.
  public LabelRelationEntity(Long labelId, Long fileId) {
    this.labelId = labelId;
    this.fileId = fileId;
  }
}
