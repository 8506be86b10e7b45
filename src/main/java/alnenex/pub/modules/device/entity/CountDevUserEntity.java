package alnenex.pub.modules.device.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * 用户文件统计数据
 */
@Table("dev_count_user")
@Data
@ToString
@EqualsAndHashCode(callSuper = false)
public class CountDevUserEntity extends BaseEntity {

    /**
     * accessId
     */
    @Column("access_id")
    @Comment("用户ID")
    @ColDefine(width = 256)
    private String accessId;

    /**
     * 总数
     */
    @Column("total_num")
    @Comment("文件总数")
    private long total = 1;

    /**
     * 总容量
     */
    @Column("capacity")
    @Comment("使用容量")
    private long capacity;

    /**
     * 日期
     */
    @Column("cal_date")
    @Comment("日期，该日期之前的数据")
    @ColDefine(width = 256)
    private String date;

    /**
     * 照片数量
     */
    @Column("pic_num")
    @Comment("照片数量")
    private long picN;

    /**
     * 视频数量
     */
    @Column("video_num")
    @Comment("视频数量")
    private long videoN;

    /**
     * 音乐数量
     */
    @Column("music_num")
    @Comment("音乐数量")
    private long musicN;

    /**
     * 文档数量
     */
    @Column("doc_num")
    @Comment("文档数量")
    private long docN;

    /**
     * 是否已经上报
     */
    @Column("is_upload")
    @Comment("是否已经上报")
    private boolean isUpload;

    /**
     * 近场浏览数量
     */
    @Column("near_num")
    @Comment("近场浏览数量")
    private long nearN;

    /**
     * 远场浏览数量
     */
    @Column("net_num")
    @Comment("远场浏览数量")
    private long netN;
}
