/*
 * Abstract base for handlers that copy a stored file, or a byte range of it, into an output
 * stream. A subclass is built with the stream and file model, given its range through
 * withStartEndPair, then run with hanlder(). Lombok @Data supplies the getters that subclasses
 * use.
 */
package alnenex.pub.handler;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.lang.Pair;

import alnenex.pub.vo.FileModel;

import java.io.OutputStream;

import lombok.Data;

import org.slf4j.LoggerFactory;

/**
 * 统一各业务文件传输的规则，处理结果写入输出流
 */
@Data
public abstract class IFileHandler {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(IFileHandler.class);

    /**
     * 待传输的文件信息
     */
    private FileModel fileModel;

    /**
     * 缓存区间
     */
    private int bufferSize = 128 << 10;


    /**
     * 断点信息
     */
    private Pair<Long, Long> startEndPair;

    private OutputStream outputStream;

    public IFileHandler(OutputStream outputStream, FileModel fileModel) {
        this.outputStream = outputStream;
        this.fileModel = fileModel;

    }

    /**
     * Returns this, so the range can be set in the same expression that creates the handler.
     */
    public IFileHandler withStartEndPair(Pair<Long, Long> startEndPair) {
        this.startEndPair = startEndPair;
        return this;
    }


    public abstract void hanlder() throws Exception;


}
