/*
 * Maps one row of sys_log_operation, recording who ran an operation, from where and with what
 * parameters, how long it took and how it ended.
 */
package alnenex.pub.modules.sys.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * 操作日志
 */
@Data
@Table("sys_log_operation")
public class LogOperationEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("user_id")
    @Comment("操作用户id")
    private Long userId;

    @Column("operation")
    @Comment("操作内容")
    private String operation;

    @Column("request_type")
    @Comment("请求类型")
    private String requestType;

    @Column("log_from")
    @Comment("日志来源")
    private String logFrom;

    @Column("ip")
    @Comment("请求ip")
    private String ip;

    /**
     * The column is declared 2048 wide, so longer parameter text does not fit the column as
     * declared.
     */
    @Column("request_params")
    @Comment("请求参数")
    @ColDefine(width = 2048)
    private String requestParams;

    @Column("request_time")
    @Comment("请求耗时(毫秒)")
    private Long requestTime;

    @Column("status")
    @Comment("执行状态")
    private Integer status;
}
