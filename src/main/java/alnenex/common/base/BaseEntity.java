/*
 * Common superclass for Nutz table entities, giving each one a database id plus create and update
 * timestamps in epoch milliseconds.
 */
package alnenex.common.base;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 实体基类：自增id与创建/更新时间(毫秒)，插入时未设置的时间取当前时间
 */
@Data
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Comment("记录id")
    private Long id;

    @Column("create_date")
    @Comment("创建时间")
    @PrevInsert(now = true, nullEffective = true)
    private Long createDate;

    /**
     * Only an insert hook is declared, so nothing here refreshes updateDate when a row is updated.
     */
    @Column("update_date")
    @Comment("更新时间")
    @PrevInsert(now = true, nullEffective = true)
    private Long updateDate;
}
