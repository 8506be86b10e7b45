/*
 * Feeds one byte range of a file to Netty's chunked writing as heap buffers of at most 8 KiB,
 * taking its start and end from a RangeUtils.RangeModel. When TailModelService finds tail
 * information in the file, the first four bytes are served from the tail's saved head instead of
 * from disk. offset and total both count the bytes already emitted, and input ends once they reach
 * the range length or the file is closed.
 */
package alnenex.pub.netty.handler.download;

import cn.hutool.core.util.ArrayUtil;

import alnenex.pub.decoder.model.TailModel;
import alnenex.pub.decoder.service.TailModelService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.stream.ChunkedInput;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DecryptFileChunk implements ChunkedInput<ByteBuf> {
    private long BUF_LENGTH = 8 * 1024;

    private RandomAccessFile raf;

    private long fileLength;
    private long offset;

    int nRead = 0;

    Long start;
    Long end;
    Long total = 0L;
    /**
     * Makes the head substitution happen at most once, on the first chunk.
     */
    boolean isFirst = true;

    Long subLength;

    byte[] byteArr;

    TailModel model;

    public DecryptFileChunk(File file, RangeUtils.RangeModel rangeModel) throws IOException {
        super();
        this.raf = new RandomAccessFile(file.getAbsolutePath(), "r");
        this.fileLength = rangeModel.getFileLength();
        this.start = rangeModel.getStart();
        this.end = rangeModel.getEnd();
        boolean existsTail = TailModelService.existsTailModel(raf);
        if (existsTail) this.model = TailModelService.getExistsTailModelInfo(raf);
        // Seeking after the tail lookups makes reading begin at the range start, wherever those
        // lookups left the file pointer.
        raf.seek(start);
        // Range bounds are inclusive, so bytes=0-99 gives a length of 100.
        subLength = end - start + 1;
        byteArr = new byte[(int) BUF_LENGTH];
        this.offset = 0L;
    }

    @Override
    public boolean isEndOfInput() {
        return (this.offset >= subLength) || !raf.getChannel().isOpen();
    }

    @Override
    public void close() throws Exception {
        raf.close();
    }

    @Override
    @Deprecated
    public ByteBuf readChunk(ChannelHandlerContext ctx) throws Exception {
        return readChunk(ctx.alloc());
    }

    @Override
    public ByteBuf readChunk(ByteBufAllocator allocator) throws Exception {
        long offset = this.offset;
        if (offset >= subLength) {
            return null;
        } else {
            if ((nRead = raf.read(byteArr)) != -1 && total < subLength) {
                // 文件前4个字节由尾部信息中的原始头替换
                if (model != null && start < 4 && isFirst) {
                    byte[] pre = ArrayUtil.sub(model.getHead4(), start.intValue(), 4);
                    byte[] subf = ArrayUtil.sub(byteArr, 4 - start.intValue(), nRead);
                    byteArr = ArrayUtil.addAll(pre, subf);
                    isFirst = false;
                }
                // The last read can overrun the range: for a 10000-byte range, the second
                // 8192-byte read is cut to the 1808 bytes still owed.
                if ((total + byteArr.length) > subLength) {
                    Long remain = subLength - total;
                    byteArr = ArrayUtil.sub(byteArr, 0, remain.intValue());
                }
                total += byteArr.length;
                int chunkSize = byteArr.length;
                ByteBuf buf = allocator.heapBuffer(chunkSize);
                boolean release = true;
                try {
                    buf.writeBytes(byteArr);
                    this.offset = total;
                    // Clearing the flag hands the buffer to the caller; the finally block frees it
                    // only if writeBytes threw.
                    release = false;
                    return buf;
                } finally {
                    if (release) {
                        buf.release();
                    }
                }
            } else return null;
        }
    }

    @Override
    public long length() {
        return this.subLength;
    }

    @Override
    public long progress() {
        return this.offset;
    }
}
