/*
 * Carries a device cookie and app key with user and device models as JSON; the two-argument
 * constructor leaves both models null.
 */
package alnenex.pub.modules.sys.vo;

import cn.hutool.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class UserCookieVo {

    private String devCookie;

    private String appKey;

    private JSONObject userModel;

    private JSONObject deviceModel;

    public UserCookieVo(String devCookie, String appKey) {
        this.devCookie = devCookie;
        this.appKey = appKey;
    }
}
