package alnenex.pub.modules.shift.vo;

import lombok.Data;

/**
 * 授权请求/响应接收的VO
 */
@Data
public class UserAlbumVo {
    /** 系统账号ID */
    private String passiveUserId;
    /** 影集ID */
    private Long   albumId;
    /** 授权打开时间 */
    private Long   openTime;
}
