/*
 * Wraps any payload with a device id, app id, signature, timestamp and command name; Lombok
 * supplies the all-fields constructor and accessors.
 */
package alnenex.pub.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor
@Data
@ToString
@EqualsAndHashCode
public class ReportVo {

    private Object data;

    private String deviceId;

    private String AppId;

    private String sign;

    private long TimeStamp;

    private String cmdName;

}
