/*
 * Maps a flow_info row that records an amount of traffic for one user along with a kind code;
 * Lombok adds accessors, an empty constructor and one taking userId, flowType and flowLen in that
 * order.
 */
package alnenex.pub.modules.files.entity;

import alnenex.common.base.BaseEntity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("flow_info")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FlowInfoEntity extends BaseEntity {

  /**
   * Declared NOT NULL, so every traffic row must name a user.
   */
  @Column("user_id")
  @Comment("用户id")
  @ColDefine(notNull = true)
  private Long userId;

  @Column("flow_type")
  @Comment("流量类型：1、上传流量 2、下载流量 3、指令流量")
  private Integer flowType;

  @Column("flow_len")
  @Comment("流量长度")
  private Long flowLen;
}
