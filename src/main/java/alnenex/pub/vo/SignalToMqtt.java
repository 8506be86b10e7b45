/*
 * Builds a MsgModel, held in msgModel, from either a SecretReq request or a received JSON
 * envelope. For the envelope, the From, To and UniqueID keys are copied into fields and the
 * Content string is parsed into the model. Lombok's @Data supplies accessors, so callers read both
 * the envelope values and the model after construction.
 */
package alnenex.pub.vo;

import com.google.gson.Gson;

import io.dcsgo.model.SecretReq;

import lombok.Data;

import org.json.JSONObject;

/**
 * #VO 转换
 *
 */

@Data
public class SignalToMqtt {

    private String conent;

    private long uniqueID;

    private String to;

    private String from;

    private JSONObject jsonData;

    MsgModel msgModel;


    /**
     * The envelope fields are never assigned on this path, so the model gets from and to as null
     * and uniqueID as 0. The request's data must be a String, or the cast throws
     * ClassCastException.
     */
    public SignalToMqtt(SecretReq<Object> secretReq) {
        msgModel = new MsgModel();
        msgModel.setAccessId(secretReq.getAccessId());
        msgModel.setDeviceId(secretReq.getDeviceId());
        msgModel.setCmdName(secretReq.getCmdName());
        msgModel.setReqType(secretReq.getReqType());
        msgModel.setMessageId(secretReq.getSign());
        msgModel.setUserId(secretReq.getUserId());
        msgModel.setRecData((String) secretReq.getData());
        msgModel.setFrom(from);
        msgModel.setDtype(secretReq.getDtype());
        msgModel.setTo(to);
        msgModel.setUniqueID(uniqueID);
        msgModel.setNear(false);
    }

    public SignalToMqtt(JSONObject receiveData) {
        this.conent = receiveData.optString("Content");
        this.uniqueID = receiveData.optLong("UniqueID");
        this.to = receiveData.optString("To");
        this.from = receiveData.optString("From");
        this.msgModel = new Gson().fromJson(conent, MsgModel.class);
        // Empty Content gives no model; the caller then leaves the message unanswered.
        if (this.msgModel == null) {
            return;
        }

        // A missing or empty message id falls back to the envelope id, so UniqueID 42 gives
        // messageId "42".
        if (null == this.msgModel.getMessageId() || this.msgModel.getMessageId().length() == 0) {
            this.msgModel.setMessageId(this.uniqueID + "");
        }

        try{
            // Content is parsed a second time as a plain JSONObject so a nested data object can be
            // kept as JSON text in recData. A data value that is absent or not an object leaves
            // recData as Gson set it, and jsonData becomes an empty object.
            JSONObject json  = new JSONObject(this.conent);
            this.jsonData = json.optJSONObject("data");
            if (this.jsonData != null) {
                this.msgModel.setRecData(this.jsonData.toString());
            }else{
                this.jsonData = new JSONObject();
            }

        }catch (Throwable t){
            t.printStackTrace();
        }
        this.msgModel.setFrom(this.from);
        this.msgModel.setTo(this.to);
        this.msgModel.setUniqueID(this.uniqueID);
    }
}
