/*
 * Carries one file or folder record (owner, times, type and status codes, path, size, parent and
 * group) as a Lombok data object declared as a BaseVo for FileInfoEntity.
 */
package alnenex.pub.modules.shift.vo;

import alnenex.pub.modules.files.entity.FileInfoEntity;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FileVo implements BaseVo<FileInfoEntity> {
    private Integer disk_key;
    private Long id;
    private String name;
    private String ower;
    //创建
    private Long createTime;
    //修改时间
    private Long updateTime;
    //分享时间
    private Long shareTime;
    private Integer IsOwnLabel;
    //是否被下架
    private Integer downStatus;
    //分享源类型
    private Integer fSource;
    private Integer safetyType;
    //文档 1；视频 2；音频 3；照片 4；压缩包 5；其他 6；
    private Integer fileDocType;
    private Integer fileType;
    private String filePath;
    private Boolean isCollect;
    private Boolean isFile;
    private String mimeType;
    private String mime_type;
    private String fileMd5;
    private String size;
    private Long fileLen;
    private Long videoTime;
    private Long lastModified;
    //0未分析；1敏感；2非敏感
    private Integer isPri;
    private Integer priForCmp;
    private Long parentId;
    private String parentPath;
    private String parent;
    //文件或者文件夹类型
    private Integer dtype;
    private Integer actionType;
    private Boolean isPubGroup;
    private Long groupId;
    @Override
    public FileInfoEntity convert() {
        return null;
    }
}
