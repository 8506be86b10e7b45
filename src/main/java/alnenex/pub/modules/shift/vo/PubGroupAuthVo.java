package alnenex.pub.modules.shift.vo;

import lombok.Data;

/**
 * 迁移时发送的公共盘群组成员权限；memberUserId为成员accessId
 */
@Data
public class PubGroupAuthVo {
    private Long id;
    private Boolean isOwner;
    private Integer memberAuthority;
    private Long createTime;
    private String memberUserId;
}
