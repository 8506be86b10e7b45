/*
 * Carries one storage location as both a relative and an absolute path string, with
 * Lombok-generated accessors and constructor.
 */
package alnenex.pub.modules.files.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StoragePathModel {
    /**
     * 相对路径
     */
    private String relativePath;

    /**
     * 绝对路径
     */
    private String absolutePath;
}
