/*
 * Builds the JSON messages the device exchanges with the p2p server: a connect acknowledgement,
 * the report of authorized users, a share push notice, a configuration result and a plain task
 * envelope. Signing comes in two forms. pushShareMsg signs a few fixed fields through SignUtils.
 * addSign2_5 Base64-encodes the data object, gathers every top-level value plus version and
 * timestamp, and hands them to getSign2_5. getSign2_5 joins the values in sorted key order,
 * appends a fixed suffix, strips some characters and takes the MD5 hex. The static methods get
 * UserDao from IocBeanManager rather than from the injected fields.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.codec.Base64Encoder;
import cn.hutool.crypto.digest.MD5;

import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.SignUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.entity.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 描述： p2p服务端http通信参数,json拼接
 * </p>
 */
@IocBean
public class HttpJsonData {



    /**
     * 从配置文件读取或定义的key值
     */
    public interface KeyName {
        // ---------------------------------------------------------------------------------------------------------------

        //appid
        String AppId = "AppId";
        //时间戳
        String TimeStamp = "TimeStamp";
        /**
         * 用户id
         **/
        String accessId = "accessId";
        // 消息类型
        String cmdName = "cmdName";
        //设备ID
        String deviceId = "deviceId";
        //分享类型
        String reqType = "reqType";
        //用户ID
        String userId = "userId";
        //设备SN码
        String deviceSn = "deviceSn";
        /**
         * Key of the version field that addSign2_5 both signs and writes, with the value "2.6".
         */
        String v = "v";
        String data = "data";
        /**
         * Key under which pushShareMsg and addSign2_5 put the computed signature.
         */
        String sign = "sign";
        // ---------------------------------------------------------------------------------------------------------------

    }

    /**
     * The cast needs logback to be the SLF4J binding; any other binding makes class loading fail
     * with ClassCastException.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(HttpJsonData.class);
    @Inject
    private UserDao userDao;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private DirInfoDao dirInfoDao;
    /**
     * 获取连接成功消息
     *
     * @return
     */
    public static JSONObject getJsonConnetMsg() {
        JSONObject json = new JSONObject();
        try {
            // Code 1 with "成功" is the fixed success acknowledgement; nothing here depends on
            // input.
            json.put("code" , 1);
            json.put("info" , "成功");
        } catch (JSONException e) {
            logger.error("异常出错",e);
        }
        return json;
    }
    /**
     * 获取通知用户设备信息
     *
     * @return
     */
    public static JSONObject getJsonNotifyMsg() {
        JSONObject json = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // The method is static, so the @Inject fields are not reachable and the DAO is taken
            // from the IoC container instead.
            UserDao userDao = IocBeanManager.ioc.get(UserDao.class);
            // Only users with is_auth = 1 are reported, each as accessId plus permission taken
            // from isOwner.
            List<UserEntity> userList = userDao.query(Cnd.where("is_auth", "=", 1));
            for(UserEntity userModel:userList){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("accessId", userModel.getAccessId());
                jsonObject.put("permission", userModel.getIsOwner());
                jsonArray.put(jsonObject) ;
            }
            dataJson.put("authInfo",jsonArray);
            json.put("data" , dataJson);
            json.put("deviceId" , PropertyHelper.deviceId);
            json.put("cmdName" , "reportDeviceInfo");
        } catch (JSONException e) {
            logger.error("异常出错",e);
        }
        return json;
    }

    /**
     * 获取推送消息
     * @param accessId
     * @return
     */
    public static JSONObject pushShareMsg(String accessId ,JSONArray accessIds, int fileNum) {
        JSONObject json = new JSONObject();
        JSONObject dataJson = new JSONObject();
        long time = System.currentTimeMillis();
        // A TreeMap keeps keys sorted for SignUtils; only AppId, accessId and TimeStamp are
        // signed, not the data payload.
        TreeMap<String, Object> jsonKeyValue = new TreeMap<String, Object>();
        // 推送消息appid固定写死
        jsonKeyValue.put(HttpJsonData.KeyName.AppId, "YOUR_APP_ID");
        jsonKeyValue.put(HttpJsonData.KeyName.accessId, accessId);
        jsonKeyValue.put(HttpJsonData.KeyName.TimeStamp, time);
        try {
                String sign = SignUtils.getSign(jsonKeyValue);
                dataJson.put("deviceId" , PropertyHelper.deviceId);
                dataJson.put("accessIds" , accessIds);
                dataJson.put("fileNum" , fileNum);
                dataJson.put("msgType" , 6);
                json.put("data" , dataJson);
                json.put("accessId" , accessId);
                json.put(HttpJsonData.KeyName.AppId, "YOUR_APP_ID");
                json.put(HttpJsonData.KeyName.sign, sign);
                // The same time value is both signed and sent, so the TimeStamp in the message
                // matches the signed one.
                json.put(KeyName.TimeStamp, time);
        } catch (JSONException e) {
            logger.error("异常出错",e);
        }
        logger.info("推送消息："+ json);
        return json;
    }

    /**
     * 获取通知消息
     * @param cmdName
     * @param accessId
     * @return
     */
    public static JSONObject setAirkissResult(String cmdName,String accessId,int type,int errorCode,Integer id){
        JSONObject json = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("errorCode",errorCode);
            dataJson.put("type",type);
            // id is sent only for type 3; other types carry just errorCode and type.
            if(type==3) {
                dataJson.put("id", id);
            }
            json.put("data" , dataJson);
            json.put("accessId" , accessId);
            json.put("deviceId" , PropertyHelper.deviceId);
            json.put("cmdName" , cmdName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * http请求json结构 signtype =2.5
     * @return
     */
    public static JSONObject addSign2_5(JSONObject strReturn ){
        long time = System.currentTimeMillis();
        try {
            HashMap<String,Object> keyValues = new HashMap<String, Object>(16);
            // A missing or non-object data value is signed as "{}"; otherwise the object's JSON
            // text is Base64-encoded and replaces the object in strReturn.
            JSONObject data = strReturn.optJSONObject(KeyName.data);
            String strData;
            if(data == null)
            {
                strData= "{}";
            }else {
                strData = data.toString();
            }
            String strB64Data = Base64Encoder.encode(strData.getBytes());
            strReturn.put(KeyName.data , strB64Data);
            keyValues.put(KeyName.data, strB64Data);
            // The loop always runs at least once, since data was just put. It reads only keys
            // present before TimeStamp, v and sign are added, but v and TimeStamp go into
            // keyValues inside the loop, so they are still signed. Values are stringified with
            // optString.
            Iterator<String> keys = strReturn.keys();
            while (keys.hasNext()) {
                keyValues.put(KeyName.v , "2.6");
                keyValues.put(KeyName.TimeStamp , time);
                String key = keys.next();
                keyValues.put(key, strReturn.optString(key));
            }
            // sign is added after the digest, so it is never part of what it signs; the object
            // passed in is changed in place and returned.
            strReturn.put(KeyName.TimeStamp , time);
            strReturn.put(KeyName.v , "2.6");
            strReturn.put(KeyName.sign , getSign2_5(keyValues));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return strReturn;
    }
    /**
     * 数组排序 v=2.5
     * @param wxjBaseJsonKeyValue
     *            加密需要的 key
     * @return
     */
    public static String getSign2_5(HashMap<String,Object> wxjBaseJsonKeyValue) {
        // Example: {b:"2", a:"1"} sorts to a, b, giving "12" plus the suffix before stripping and
        // hashing; a null value adds the text "null".
        ArrayList<String> soryKeyName = new ArrayList<String>(wxjBaseJsonKeyValue.keySet());
        Collections.sort(soryKeyName);
        String sign="";
        for(int i=0;i<soryKeyName.size();i++){
            sign = sign +wxjBaseJsonKeyValue.get(soryKeyName.get(i));
        }
        sign = sign +"YOUR_SIGN_SECRET";
        // Stripping runs on the whole joined string, including the Base64 data and the suffix, so
        // the digest covers the stripped text.
        sign =sign.replace("\n", "");
        sign =sign.replace("\r", "");
        sign =sign.replace("+", "");
        sign =sign.replace("\\", "");
        sign =sign.replace(" ", "");
        // The result is the MD5 digest as a hex string.
        sign = MD5.create().digestHex(sign);
        return sign;
    }
    public static JSONObject getTaskJson(String accessId,String deviceId,JSONObject data,String cmdName){

        // Unlike the output of addSign2_5, data stays a nested JSON object here, unsigned and not
        // encoded.
        JSONObject json = new JSONObject();
        json.put(KeyName.deviceId,deviceId);
        json.put(KeyName.cmdName,cmdName);
        json.put(KeyName.accessId,accessId);
        json.put(KeyName.data,data);
        return json;

    }
}
