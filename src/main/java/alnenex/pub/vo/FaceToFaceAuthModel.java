/*
 * Holds a user ID and a validity period in seconds, timed from the moment the object is built, to
 * tell whether a face-to-face authorization is still open.
 */
package alnenex.pub.vo;

import lombok.Data;

@Data
public class FaceToFaceAuthModel {

    /**
     * 开始录入面对面授权时的时间戳（毫秒）
     */
    private long startTime = System.currentTimeMillis();

    /**
     * 用户ID
     */
    private String uuId;

    /**
     * 有效期（秒）
     */
    private int effectTime = 0;

    public FaceToFaceAuthModel(String uuId, int effectTime) {
        this.uuId = uuId;
        this.effectTime = effectTime;
    }

    /**
     * 判断当前时间是否还处于面对面授权时间内
     */
    public boolean checkTimeIsSucces() {
        long nowTime = System.currentTimeMillis();
        // Seconds become milliseconds, so effectTime 60 allows 60000 ms after construction, while
        // effectTime 0 fails whenever elapsed time is zero or more.
        return (nowTime - startTime) < effectTime * 1000;
    }
}
