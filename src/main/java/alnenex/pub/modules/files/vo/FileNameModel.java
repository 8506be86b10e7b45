/*
 * Plain holder built through the all-arguments constructor, whose parameters follow field order:
 * showName first, then realName.
 */
package alnenex.pub.modules.files.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 生成的文件名：展示名与存储(真实)名
 */
@Data
@AllArgsConstructor
public class FileNameModel {

    private String showName;

    private String realName;
}
