/*
 * Describes a file to be sent: the File itself, its absolute path captured at construction, an
 * optional id set through the chained withFileId, and a length that callers fill in.
 */
package alnenex.pub.vo;

import java.io.File;

import lombok.Data;

/**
 * 待传输的文件
 */
@Data
public class FileModel {

    private File file;

    private String filePath;

    private Long fileId;

    private Long fileLength;

    public FileModel(File file) {
        this.file = file;
        this.filePath = file.getAbsolutePath();
    }

    public FileModel withFileId(Long fileId) {
        this.fileId = fileId;
        return this;
    }
}
