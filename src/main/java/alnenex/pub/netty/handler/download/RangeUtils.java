/*
 * Turns an HTTP Range header into an inclusive start and end pair, clamped to the file length and
 * carried in a RangeModel.
 */
package alnenex.pub.netty.handler.download;

import cn.hutool.core.util.StrUtil;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: Range工具类
 */
public class RangeUtils {

    private static final Logger log = LoggerFactory.getLogger(RangeUtils.class);

    /**
     * 读取 Range 头获取要传输的 字节段
     *
     * 例子：Request Headers:
     * User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.76 Safari/537.36
     * Range: bytes=2560-5119
     *
     * Response Headers:
     * Accept-Ranges: bytes
     * Content-Length: 2560   该段字节的长度
     * Content-Range: bytes 2560-5119/5120   前一个是开始字节,中间是结束字节,后面是总的字节
     */
    public static RangeModel getStartEndPair(String range, long fileLength) {
        // Stays null when the start lies at or beyond the end of the file, for example bytes=6000-
        // on a 5120-byte file.
        RangeModel pair = null;
        long startFrom = 0;
        long endAt = -1;

        // No header means the whole file, from 0 to fileLength-1.
        if (StrUtil.isBlank(range)) {
            return new RangeModel(0, fileLength-1, fileLength);
        }
        if (range.startsWith("bytes=")) {
            range = range.substring("bytes=".length());
            int minus = range.indexOf('-');
            try {
                // minus must be above zero, so a suffix form such as bytes=-500, a missing bytes=
                // prefix or an unparsable start all give the whole file; if only the end fails to
                // parse, the range runs to the end of the file.
                if (minus > 0) {
                    startFrom = Long.parseLong(range.substring(0, minus));
                    if(!"".equals(range.substring(minus + 1)))
                        endAt = Long.parseLong(range.substring(minus + 1));
                }
            } catch (NumberFormatException nfe) {
                log.error("读取字节数据异常错误"+nfe);
            }
        }
        if (startFrom >= 0 && startFrom < fileLength) {
            // An open or oversized end is clamped to the last byte: bytes=2560- on a 5120-byte
            // file gives 2560-5119.
            if (endAt < 0 || endAt >= fileLength) endAt = fileLength - 1;
            pair = new RangeModel(startFrom, endAt, fileLength);
        }

        return pair;
    }

    /**
     * 选中的 文件字节位置的 模型，含起始、结束、原始大小等属性
     */
    @Data
    public static class RangeModel {
        private long start;
        private long end;
        private long fileLength;
        public RangeModel(long start, long end, long fileLength) {
            this.start = start;
            this.end = end;
            this.fileLength = fileLength;
        }
    }
}
