/*
 * Reply payload for a USB file download. newInstance fixes the path, and the byte range stays at
 * start 0 and length 0 until its setters are called.
 */
package alnenex.p2p.model;

/**
 * USB 文件下载的返回数据
 */
public class USBFileResponseData {

    private String filePath;

    private long fileStart;

    private long fileLength;

    public static USBFileResponseData newInstance(String filePath) {
        USBFileResponseData data = new USBFileResponseData();
        data.filePath = filePath;
        return data;
    }

    public void setFileStart(long fileStart) {
        this.fileStart = fileStart;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
