package alnenex.pub.modules.device.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 统计数据
 */
@Table("dev_count_data")
@Data
@ToString
@EqualsAndHashCode(callSuper = false)
@TableIndexes({@Index(name = "count_data_unique", fields = {"date",})})
public class CountDataEntity extends BaseEntity {

    /**
     * 操作类型
     */
    @Column("operate_type")
    @Comment("操作类型")
    private int operateType = 1;

    /**
     * 总数
     */
    @Column("total_num")
    @Comment("总数")
    private int totalnum = 0;

    /**
     * 具体日期
     */
    @Column("cal_date")
    @Comment("具体日期")
    @ColDefine(width = 256)
    private String date;

    /**
     * http近场总数
     */
    @Column("http_near")
    @Comment("http近场总数")
    private int httpnear;

    /**
     * http远场总数
     */
    @Column("http_remote")
    @Comment("http远场总数")
    private int httpremote;

    /**
     * usb http近场总数
     */
    @Column("usb")
    @Comment("usb http近场总数")
    private int usb;

    /**
     * sd http近场总数
     */
    @Column("sd")
    @Comment("sd http近场总数")
    private int sd;

    /**
     * publicnum http近场总数
     */
    @Column("public_num")
    @Comment("publicnum http近场总数")
    private int publicnum;

    /**
     * airnear http近场总数
     */
    @Column("air_near")
    @Comment("airnear http近场总数")
    private int airnear;

    /**
     * airremote http近场总数
     */
    @Column("airremote")
    @Comment("airremote http近场总数")
    private int airremote;

    /**
     * yp360 http近场总数
     */
    @Column("yp360")
    @Comment("yp360 http近场总数")
    private int yp360;

    /**
     * ypbaidu http近场总数
     */
    @Column("ypbaidu")
    @Comment("ypbaidu http近场总数")
    private int ypbaidu;

    /**
     * 近场浏览数量
     */
    @Column("near_num")
    @Comment("近场浏览数量")
    private long nearN;

    /**
     * 远端浏览数量
     */
    @Column("net_num")
    @Comment("远端浏览数量")
    private long netN;

    /**
     * 使用总容量
     */
    @Column("userd_capacity")
    @Comment("总使用容量")
    private long userdCapacity;
}
