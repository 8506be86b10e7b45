/*
 * Maps a user record to the table sys_user through Nutz annotations, with Lombok @Data generating
 * the accessors, equals, hashCode and toString. A unique index on accessId stops two rows from
 * sharing an access id, and bean validation rejects a null mobile. Most column names are
 * snake_case, but uploadPermission, limitCapacity and fileSum keep camel case, so SQL must use
 * them as written. The schema defaults uploadPermission and fileSum to 0.
 */
package alnenex.pub.modules.sys.entity;

import alnenex.common.base.BaseEntity;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Default;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 用户实体类
 */
@Data
@Table("sys_user")
@TableIndexes({@Index(fields = {"accessId"}, unique = true)})
public class UserEntity extends BaseEntity {

    // This is the serialization version id. Changing it makes deserializing objects written under
    // the old value fail with InvalidClassException.
    private static final long serialVersionUID = 1L;

    // This is the field the table's unique index covers. Saving a second user with an accessId
    // that already exists is therefore refused by the database.
    @Comment("access_id")
    @Column("access_id")
    private String accessId;
    /**
     * 用户账号
     */
    @Column("account")
    @Comment("用户账号(本地账号)")
    private String account;
    /**
     * 密码
     */
    @Column("pwd")
    @Comment("密码")
    private String pwd;
    /**
     * 用户名
     */
    @Column("user_name")
    @Comment("用户名")
    private String userName;
    /**
     * 头像
     */
    @Column("avatar")
    @Comment("头像")
    @ColDefine(width = 256)
    private String avatar;
    /**
     * 微信id
     */
    @Column("wechat_id")
    @Comment("微信id")
    private String wechatId;

    /**
     * 是否是拥有者
     */
    @Column("is_owner")
    @Comment("是否是拥有者")
    private Boolean isOwner;
    /**
     * 是否授权
     */
    @Column("is_auth")
    @Comment("是否授权")
    private Boolean isAuth;
    /**
     * 是否可以访问外设
     */
    @Column("exteral_device")
    @Comment("是否可以访问外设")
    private Boolean exteralDevice;
    /**
     * 关联账号的ID
     */
    @Column("relate_id")
    @Comment("关联账号的ID")
    private Integer relateId;
    /**
     * 账户个数
     */
    @Column("account_num")
    @Comment("账户个数")
    private Integer accountNum;
    /**
     * 保险柜密码
     */
    @Column("safety_box")
    @Comment("保险柜密码")
    private String safetyBox;


    /**
     * 邮箱
     */
    @Column("email")
    @Comment("邮箱")
    private String email;

    // The @NotNull check applies only when a javax.validation validator examines this object. It
    // then reports the given message for a null mobile, while an empty string still passes.
    @Column("mobile")
    @Comment("手机号码(扫码绑定设备的accessId需要通过手机号码关联从后台添加的用户)")
    @NotNull(message = "手机号码不能为空")
    private String mobile;

    /**
     * 姓名
     */
    @Column("real_name")
    @Comment("姓名")
    private String realName;

    /**
     * 性别（0=未知 1=女 2=男）
     */
    @Column("gender")
    @Comment("性别 0-未知 1-女 2-男")
    private Integer gender;

    /**
     * 冻结时间
     */
    @Column("frozen_date")
    @Comment("冻结时间")
    private Long frozenDate;

    /**
     * 外网访问过期时间
     */
    @Column("external_expire_date")
    @Comment("外网访问过期时间")
    private Long externalExpireDate;


    /**
     * 文件上传权限
     */
    @Column("uploadPermission")
    @Default("0")
    @Comment("上传权限 0-无限制 1-限制容量 2-限制上传到个人")
    private Integer uploadPermission;

    /**
     * 限制容量大小
     */
    @Column("limitCapacity")
    @Comment("限制容量大小")
    private Long limitCapacity;

    /**
     * 文件总大小
     */
    @Column("fileSum")
    @Default("0")
    @Comment("文件总大小")
    private Long fileSum;
}
