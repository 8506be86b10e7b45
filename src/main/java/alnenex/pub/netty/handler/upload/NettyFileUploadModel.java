/*
 * Upload state for a single file transfer: the task it belongs to, its temporary file and
 * directory, and a helper, added to the shared parsing fields.
 */
package alnenex.pub.netty.handler.upload;

import alnenex.pub.modules.files.entity.FileUploadTaskEntity;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import java.io.File;

@Data
@Slf4j
public class NettyFileUploadModel extends NettyUploadBaseModel {
    private Long timeStamp;
    private String tmpFilePath;
    private String taskId;
    private File tmpFile;
    /**
     * Starts as null until a task entity is attached.
     */
    private FileUploadTaskEntity uploadTask = null;
    private String tmpTaskDir;
    private NettyUploadHelper nettyUploadHelper;


}
