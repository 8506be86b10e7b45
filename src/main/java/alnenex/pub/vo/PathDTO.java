/*
 * Holds three path strings, all set through the generated constructor.
 */
package alnenex.pub.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PathDTO {
    private String filePath;
    private String UploadPathDir;
    private String filePathDir;
}
