/*
 * Records a face-to-face authorization that expires effectTime seconds after the object is
 * created.
 */
package alnenex.pub.modules.device.vo;

import lombok.Data;

/**
 * 面对面授权记录
 */
@Data
public class FaceToFaceAuthModel {
    private long startTime = System.currentTimeMillis();
    private String uuId;
    private int effectTime = 0;//有效期

    public FaceToFaceAuthModel(String uuId, int effectTime) {
        this.uuId = uuId;
        this.effectTime = effectTime;
    }


    public boolean checkTimeIsSucces() {
        long nowTime = System.currentTimeMillis();
        // Valid while elapsed milliseconds stay below effectTime*1000, so 60 allows under 60000 ms
        // and 0 is never valid.
        return nowTime - this.startTime < this.effectTime * 1000 ? true : false;
    }

}
