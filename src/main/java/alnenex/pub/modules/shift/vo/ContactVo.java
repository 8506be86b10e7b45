/*
 * Unlike the sibling migration VOs, this class does not implement BaseVo and has no convert
 * method.
 */
package alnenex.pub.modules.shift.vo;

import lombok.Data;

/**
 * 迁移通讯录备份时读取的记录；name为备份文件名，owner为用户accessId
 */
@Data
public class ContactVo {
    private Long id;
    private String name;
    private String fileMd5;
    private String owner;
    private Integer num;
    private Long createTime;
}
