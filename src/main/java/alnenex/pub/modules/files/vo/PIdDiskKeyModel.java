/*
 * Holds a parent ID and a disk key together, with Lombok generating the accessors and a
 * two-argument constructor.
 */
package alnenex.pub.modules.files.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PIdDiskKeyModel {

    /**
     * 父ID
     */
    private Long parentId;


    /**
     * 磁盘
     */
    private Integer diskKey;
}
