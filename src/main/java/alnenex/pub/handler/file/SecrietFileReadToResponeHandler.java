/*
 * Streams a protected file over a requested byte range, putting back its original first four bytes
 * from the tail model when one is present. The range is worked out as in the plain handler: an end
 * of 0 means the file length, otherwise the inclusive end plus one. Only the first chunk is
 * patched, and only when the range starts before offset 4. Both the file and the output stream are
 * closed at the end.
 */
package alnenex.pub.handler.file;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;

import alnenex.pub.decoder.model.TailModel;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.handler.IFileHandler;
import alnenex.pub.vo.FileModel;

import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.slf4j.LoggerFactory;

/**
 * 保密文件下载：还原文件头，回写原文件结构，支持断点续传
 */
public class SecrietFileReadToResponeHandler extends IFileHandler {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(SecrietFileReadToResponeHandler.class);

    public SecrietFileReadToResponeHandler(OutputStream outputStream, FileModel fileModel) {
        super(outputStream, fileModel);
    }

    @Override
    public void hanlder() throws Exception {

        if (super.getOutputStream() != null) {

            handleScrietOutputFile(super.getOutputStream());
        }

    }

    /**
     * 用于保密文件下载：用尾部模型中保存的前4个字节还原文件头，回写原文件结构
     */
    public void handleScrietOutputFile(OutputStream out) throws Exception {
        RandomAccessFile raf = null;
        int nRead = 0;
        Long total = 0L;
        try {
            raf = new RandomAccessFile(getFileModel().getFile(), "r");
            if (getStartEndPair().getKey() > 0) {
                //跳到断点起始位置
                raf.seek(getStartEndPair().getKey());
            }
            byte[] buffer = new byte[8192];//每次最多读8k
            Long start = getStartEndPair().getKey();
            Long end = getStartEndPair().getValue();

            if (end == 0) {
                end = getFileModel().getFileLength();
            } else {
                end = end + 1;
            }
            TailModel model = null;
            // Without a tail model the stored bytes are sent unchanged.
            boolean existsTail = TailModelService.existsTailModel(raf);
            if (existsTail) {
                model = TailModelService.getExistsTailModelInfo(raf);
            }
            // The tail lookups use the same file handle, so the position is set back to start here
            // before copying.
            raf.seek(start);
            Long subLength = end - start;
            boolean isFirst = true;
            while ((nRead = raf.read(buffer)) != -1 && total < subLength) {
                total += nRead;
                // Swaps the stored bytes before offset 4 for the saved head while keeping the
                // chunk length. With start 2, pre is head4[2..4), two bytes, and subf is
                // buffer[2..nRead), because buffer index 2 is file offset 4. Together they make
                // nRead bytes. isFirst limits this to the first chunk.
                if (model != null && start < 4 && isFirst) {
                    byte[] pre = ArrayUtil.sub(model.getHead4(), start.intValue(), 4);
                    byte[] subf = ArrayUtil.sub(buffer, 4 - start.intValue(), nRead);
                    buffer = ArrayUtil.addAll(pre, subf);
                    isFirst = false;
                }
                if (total >= subLength) {
                    //最后一次写入，截掉超出区间的部分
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
            IoUtil.close(out);
            IoUtil.close(raf);

        }

    }
}
