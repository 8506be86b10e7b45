/*
 * Upload state for a contact backup, holding its backup count, owner, timestamp, path and MD5 on
 * top of the shared parsing fields.
 */
package alnenex.pub.netty.handler.upload;

import lombok.Data;

@Data
public class NettyContactUploadModel extends NettyUploadBaseModel {
    private int backupNum;
    private long timeStamp;
    private long userId;
    private String filePath;
    private String fileMd5;
}
