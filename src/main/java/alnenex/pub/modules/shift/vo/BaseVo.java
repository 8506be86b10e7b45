/*
 * Serializable view objects that can build a matching entity via convert.
 */
package alnenex.pub.modules.shift.vo;

import java.io.Serializable;

public interface BaseVo<T> extends Serializable {

    T convert();
}
