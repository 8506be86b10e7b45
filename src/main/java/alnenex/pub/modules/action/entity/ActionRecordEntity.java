/*
 * Maps one row of the action_record table: one user's activity entry, indexed on user, device type
 * and action type together. It can point at another record through refId, carry a range of related
 * record ids in startId/endId, and hold a display mode in mix.
 */
package alnenex.pub.modules.action.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Data
@Table("action_record")
@TableIndexes({@Index(name = "", fields = {"userId", "dtype", "actionType"}, unique = false)})
public class ActionRecordEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @Column("user_id")
    @Comment("用戶id")
    private Long userId;

    @Column("dtype")
    @Comment("设备类型，:0: 未知端 1 android端 2 ios端 3 windows端 4 Mac端")
    private Integer dtype;

    @Column("action_type")
    @Comment("动态类型 动态类型")
    private Integer actionType;

    // For non-share actions the service keeps startId at the first file id seen and moves endId to
    // each later one; share-to-everyone entries store a timestamp here instead.
    @Column("start_id")
    @Comment("动态关联记录开始id")
    private Long startId;

    @Column("end_id")
    @Comment("动态关联记录结束id")
    private Long endId;

    @Column("ref_id")
    @Comment("关联类型id，类似相册id")
    private Long refId;

    @Column("mix")
    @Comment("显示模式，1.全部图片与视频 2.存在非图片与视频")
    private Integer mix;

    @Column("memo")
    @Comment("备注")
    private String memo;
}
