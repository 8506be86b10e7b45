/*
 * Per-connection parsing state shared by the upload models, tracking header detection, content
 * position and the open output targets.
 */
package alnenex.pub.netty.handler.upload;

import lombok.Data;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;

@Data
public class NettyUploadBaseModel {
    private AtomicBoolean isHead;
    /**
     * Count of file-content bytes consumed so far, compared against fileLength to know where
     * content ends.
     */
    private long readIdx = 0;
    private long fileLength;
    private boolean headHasSubPre = false;
    private byte[] headerByte;
    private int startIdx = 0;//contentChunk 中第一组 \r\n\r\n 之后的下标，即 content 开始的index
    private FileChannel fileChannel;
    private FileOutputStream os;
}
