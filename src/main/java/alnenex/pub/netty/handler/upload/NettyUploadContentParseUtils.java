/*
 * Splits the first chunks of an upload stream into header and file content. parseContentPre looks
 * for the header's blank line, stores where content begins on the model, and buffers chunks
 * without one into headerByte. subContentInFirstChunk then cuts content from startIdx, capped by
 * the file bytes still due, and advances readIdx.
 */
package alnenex.pub.netty.handler.upload;

import cn.hutool.core.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyUploadContentParseUtils {
    private static final Logger log = LoggerFactory.getLogger(NettyUploadContentParseUtils.class);

    public static void parseContentPre(NettyUploadBaseModel taskModel, byte[] bytesArr) {
        int suffixLen = 0;//第一组 \r\n 的下标 + 6，不为 0 即表示已找到 \r\n
        int startIndex = 0;//contentChunk 中第一组 \r\n\r\n 之后的下标，即 content 开始的index
        // The bound i <= length-2 keeps i+1 in range for the \r\n test; the break below keeps i+3
        // in range for the four-byte test.
        for (int i = 0; i < bytesArr.length && i <= bytesArr.length - 2; i++) {
            if (suffixLen == 0 && (char) bytesArr[i] == '\r' && (char) bytesArr[i + 1] == '\n') {
                suffixLen = i + 6;
                log.info("suffixLen:" + suffixLen);
            }
            if (i > bytesArr.length - 4) {
                break;
            }
            if ((char) bytesArr[i] == '\r' && (char) bytesArr[i + 1] == '\n'
                    && (char) bytesArr[i + 2] == '\r' && (char) bytesArr[i + 3] == '\n') {
                // Any \r\n\r\n holds a \r\n, so suffixLen is already set here and the loop stops
                // at the first blank line; startIndex is then at least 4, so 0 means not found.
                startIndex = i + 4;
                log.info("startIndex:" + startIndex);
            }
            //\r\n 和 \r\n\r\n 都已找到时，说明头部已解析完
            if (suffixLen != 0 && startIndex != 0) {
                taskModel.setHeadHasSubPre(true);
                break;
            }
        }
        taskModel.setStartIdx(startIndex);
        // A chunk with no blank line is appended to headerByte; startIdx is still set, to 0, and
        // always refers to the current chunk alone.
        if (!(taskModel.isHeadHasSubPre())) {
            if (taskModel.getHeaderByte() == null) {
                taskModel.setHeaderByte(bytesArr);
            } else {
                taskModel.setHeaderByte(ArrayUtil.addAll(taskModel.getHeaderByte(), bytesArr));
            }
        }


    }

    @NotNull
    public static byte[] subContentInFirstChunk(byte[] bytesArr, NettyUploadBaseModel taskModel) {
        //截取 \r\n\r\n 之后属于文件内容的部分，最多截到文件长度为止
        int readLength = bytesArr.length;

        int startIndex = taskModel.getStartIdx();
        log.info("method:subContentInFirstChunk(): 合并header start-->startIndex:{}, fileIdx:{},fileLength:{}", startIndex, taskModel.getReadIdx(), taskModel.getFileLength());
        // Example: 100-byte chunk, startIndex 40, readIdx 0. With fileLength 1000 more than the 60
        // bytes available, end is 100 and 60 bytes are taken; with fileLength 50, end is 50-0+40 =
        // 90, so 50 bytes are taken and the last 10 dropped.
        int end = taskModel.getFileLength() > (taskModel.getReadIdx() + (readLength - startIndex)) ? bytesArr.length : (int) (taskModel.getFileLength() - taskModel.getReadIdx() + startIndex);
        byte[] sub = ArrayUtil.sub(bytesArr, startIndex, end);
        taskModel.setReadIdx(taskModel.getReadIdx() + (end - startIndex));
        log.info("method:subContentInFirstChunk(): 合并header end--> startIndex:{}, fileIdx:{},fileLength:{}", startIndex, taskModel.getReadIdx(), taskModel.getFileLength());
        return sub;
    }
}
