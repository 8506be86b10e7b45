/*
 * Streams a plain local file to the output stream, limited to the byte range held in startEndPair.
 * hanlder() checks that a stream is present, then handleCommonOutputFile seeks, copies in 8 KiB
 * chunks and closes both the file and the stream.
 */
package alnenex.pub.handler.file;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;

import alnenex.pub.handler.IFileHandler;
import alnenex.pub.vo.FileModel;

import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.slf4j.LoggerFactory;

/**
 * 路径下载Handler 本地留存普通文件
 */
public class FileReadToResponeHandler extends IFileHandler {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(FileReadToResponeHandler.class);

    public FileReadToResponeHandler(OutputStream outputStream, FileModel fileModel) {
        super(outputStream, fileModel);
    }

    @Override
    public void hanlder() throws Exception {

        if (super.getOutputStream() != null) {

            handleCommonOutputFile(super.getOutputStream());
        }

    }

    public void handleCommonOutputFile(OutputStream out) throws Exception {
        RandomAccessFile raf = null;
        int nRead = 0;
        Long total = 0L;
        try {
            raf = new RandomAccessFile(getFileModel().getFile(), "r");
            if (getStartEndPair().getKey() > 0) {
                //跳到断点起始位置
                raf.seek(getStartEndPair().getKey());
            }
            byte[] buffer = new byte[8192];
            Long start = getStartEndPair().getKey();
            Long end = getStartEndPair().getValue();

            // An end of 0 means read up to the file length. Otherwise end is inclusive and becomes
            // exclusive, so pair (100, 199) gives end 200 and subLength 100.
            if (end == 0) {
                end = getFileModel().getFileLength();
            } else {
                end = end + 1;
            }
            raf.seek(start);
            Long subLength = end - start;
            boolean isFirst = true;
            while ((nRead = raf.read(buffer)) != -1 && total < subLength) {
                total += nRead;
                // Trims the final chunk to the range. With subLength 100 and a first read of 8192
                // bytes, remain = 100 - 0 = 100, so only 100 bytes are written and the loop stops.
                if (total >= subLength) {
                    Long remain = subLength - (total - nRead);
                    buffer = ArrayUtil.sub(buffer, 0, remain.intValue());
                }
                out.write(buffer);
            }
            logger.info("下载完成");
        } catch (Exception e) {
            logger.error("nRead:{},readTotal:{},path:{}", nRead, total, getFileModel().getFilePath());
            throw new Exception(e);
        } finally {
            // The output stream is closed here too, so the caller cannot write to it after
            // hanlder() returns.
            IoUtil.close(out);
            IoUtil.close(raf);

        }

    }


}
