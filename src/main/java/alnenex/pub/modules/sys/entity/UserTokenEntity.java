/*
 * Maps sys_user_token, one device login of a user: the cookie a device presents, its expiry, the
 * appKey used to sign requests, and a separate near-field token with its own expiry. The indexes
 * serve lookups by user and device type and by cookie value, and neither of them is unique.
 */
package alnenex.pub.modules.sys.entity;

import alnenex.common.base.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 用户设备登录凭证(cookie)与签名用的appKey
 */
@Data
@NoArgsConstructor
@Table("sys_user_token")
@TableIndexes({@Index(unique = false, fields = {"userId", "cookieType"}), @Index(unique = false, fields = {"cookie"})})
public class UserTokenEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column("user_id")
    @Comment("用户id")
    private Long userId;

    @Column("app_key")
    @Comment("签名appKey")
    private String appKey;

    @Column("cookie_type")
    @Comment("cookie类型: 1-手机 2-电脑 3-其他")
    private Integer cookieType;

    @Column("cookie")
    @Comment("设备cookie")
    private String cookie;

    @Column("expire_time")
    @Comment("cookie过期时间(毫秒)")
    private Long expireTime;

    @Column("near_token")
    @Comment("近场token")
    private String nearToken;

    @Column("near_expire_date")
    @Comment("近场token过期时间(毫秒)")
    private Long nearExpireDate;

    // Creates a login row with its cookie and expiry; nearToken and nearExpireDate stay null until
    // they are set separately.
    public UserTokenEntity(Long userId, String appKey, Integer cookieType, String cookie, Long expireTime) {
        this.userId = userId;
        this.appKey = appKey;
        this.cookieType = cookieType;
        this.cookie = cookie;
        this.expireTime = expireTime;
    }
}
