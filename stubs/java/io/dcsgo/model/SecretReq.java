// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo.model;

/**
 * The "content" of a request envelope. JSON keys are the field names; data is the encoded payload
 * (see SecretUtils.decodeData) and holds the decoded JSON text after PeerUtils.formatRequest.
 */
public class SecretReq<T> {
    private String accessId;
    private String deviceId;
    private String cmdName;
    private String userId;
    private String sign;
    private int reqType;
    private Integer dtype;
    private long timeStamp;
    private T data;

    public String getAccessId() {
        return accessId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCmdName() {
        return cmdName;
    }

    public String getUserId() {
        return userId;
    }

    public String getSign() {
        return sign;
    }

    public int getReqType() {
        return reqType;
    }

    public Integer getDtype() {
        return dtype;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
